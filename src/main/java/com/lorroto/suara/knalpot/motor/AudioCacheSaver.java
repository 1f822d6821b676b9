package com.lorroto.suara.knalpot.motor;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under extra.FILENAME to the app's file of that name, and replies
 * SAVED or ERROR with the extras it was given.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lorroto.suara.knalpot.motor.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        try {
            if (cache != null) {
                cache.save(this, filename);
                result = "SAVED";
            }
        } catch (IOException e) {
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                reply("com.lorroto.suara.knalpot.motor.AudioCacheSaver.broadcast." + result, intent));
    }

    /**
     * A reply to a request: the action, in category DEFAULT, with the request's extras.
     */
    static Intent reply(String action, Intent request) {
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        return reply;
    }

    /**
     * For a service started with startForegroundService: shows a small notification on the
     * download channel of AudioCacheService and puts the service in the foreground.
     */
    static void startInForeground(Service service) {
        String channelName = service.getString(R.string.audio_manager_notification_channel);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("audio_cache", channelName,
                    NotificationManager.IMPORTANCE_LOW));
        }
        service.startForeground(service.getClass().getName().hashCode(),
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setContentTitle(channelName)
                        .build());
    }
}
