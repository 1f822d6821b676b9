/*
 * Does its work on the IntentService worker thread, one intent at a time. onHandleIntent reads the
 * item, asset folder and type extras and picks the public directory for the type. It builds media
 * store values that flag only that type, opens the source through open, and copies the source with
 * copy. The copy is written either through the media store or to a file that is then inserted.
 * Once the copy is registered, its uri becomes the default for the type, and a local broadcast
 * reports the outcome.
 */
package com.lorroto.suara.knalpot.motor;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default sound of one RingtoneManager type (TYPE_RINGTONE, TYPE_NOTIFICATION or
 * TYPE_ALARM): copies it to the public folder of that type, adds the copy to the media store and
 * sets it as the default. Answers with a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extra keys: a parcelable AudioItem, an optional asset folder, and the RingtoneManager type,
     * which defaults to TYPE_RINGTONE. RINGTONE_SET and ERROR are the actions of the answering
     * broadcast.
     */
    public static final String AUDIO_ITEM = "com.lorroto.suara.knalpot.motor.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.lorroto.suara.knalpot.motor.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.lorroto.suara.knalpot.motor.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.lorroto.suara.knalpot.motor.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.lorroto.suara.knalpot.motor.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Any type other than alarm or notification, for example TYPE_ALL, falls through to the
        // ringtones folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        // The copy keeps the source's file name, e.g. "sounds/horn.wav" becomes "horn.wav".
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // For the three named types exactly one of these flags is true.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        ContentResolver resolver = this.getContentResolver();
        // Starts as ERROR and becomes RINGTONE_SET only after the default is set, so a caught
        // failure at any step sends ERROR.
        String result = ERROR;
        try (InputStream in = this.open(item, folder)) {
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the media store makes the file in the public folder itself.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // The insert comes first so the store creates the entry, and the bytes are then
                // written into it.
                copy(in, resolver.openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs is ignored; if the folder is missing, FileOutputStream
                // throws an IOException and the answer is ERROR.
                dir.mkdirs();
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                // Before Android 10, DATA tells the store where the copy is; the insert comes
                // after the copy so the entry points to a complete file.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            // Writing a system default needs permission to change settings; a SecurityException
            // lands in the catch and sends ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = RINGTONE_SET;
        } catch (IOException | SecurityException e) {
            Log.w("SetRingtoneService", "Unable to set " + item.uri, e);
        }

        Intent answer = new Intent(result);
        // With this category added, a receiver's filter must list CATEGORY_DEFAULT to match the
        // broadcast.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /**
     * A bundled file is read from the assets (under folder when one is set), a local file from its
     * path, anything else from its URL.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // For example, folder "sounds" and uri "horn.wav" open the asset "sounds/horn.wav".
            return this.getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        }
        // An existing local file is read directly; otherwise the uri is taken as a URL, and a
        // malformed one throws an IOException.
        return new File(item.uri).isFile() ? new FileInputStream(item.uri) : new URL(item.uri).openStream();
    }

    private static void copy(InputStream in, OutputStream target) throws IOException {
        try (OutputStream out = target) {
            // Copies 8 KB at a time until read returns -1, writing only the n bytes actually read.
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
