/*
 * Runs SetRingtoneService directly on an asset-backed track and collects the RINGTONE_SET and
 * ERROR local broadcasts it answers with in answers. One test sets each of the three sound types
 * in turn and checks that the system default points at a media row for a copy of the asset in that
 * type's storage folder, with only that type's flag set; the other checks that a missing asset
 * answers ERROR.
 */
package com.lorroto.suara.knalpot.motor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Holds the action of each answer received, in arrival order, and keeps growing across run
     * calls within one test.
     */
    private final List<String> answers = new ArrayList<>();

    private SetRingtoneService run(String uri, int type) {
        // setupService creates the service, so it has a context for the broadcast manager and
        // content resolver.
        SetRingtoneService service = Robolectric.setupService(SetRingtoneService.class);
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // An intent filter matches only when the broadcast's categories are all in the filter, so
        // the default category is added as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(service, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem(uri, "Idle", "", AudioItem.Source.ASSET));
        intent.putExtra(SetRingtoneService.AUDIO_FOLDER, "");
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        // Called on the test thread instead of through a started service; idling the main looper
        // then delivers the posted local broadcasts to the receiver.
        service.onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
        return service;
    }

    @Test
    public void eachTypeLandsInItsFolderAndBecomesItsDefault() {
        // Index i of the three arrays ties a sound type to its storage folder and its media flag
        // column.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            SetRingtoneService service = run("audio/audio593967_1.wav", types[i]);
            assertEquals(SetRingtoneService.RINGTONE_SET, answers.get(i));
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(service, types[i]);
            try (Cursor row = service.getContentResolver().query(sound, null, null, null, null)) {
                assertTrue(row.moveToFirst());
                File file = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
                assertEquals(new File(Environment.getExternalStorageDirectory(), dirs[i]), file.getParentFile());
                assertEquals(new File("src/main/assets/audio/audio593967_1.wav").length(), file.length());
                // Only the flag of the type just set may be 1; the other two must be 0.
                for (int j = 0; j < flags.length; j++) {
                    assertEquals(flags[j], i == j ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(flags[j])));
                }
            }
        }
    }

    @Test
    public void aMissingFileAnswersError() {
        // The asset does not exist, so the copy cannot be made and the service must answer ERROR.
        run("audio/none.wav", RingtoneManager.TYPE_RINGTONE);
        assertEquals(SetRingtoneService.ERROR, answers.get(0));
    }
}
