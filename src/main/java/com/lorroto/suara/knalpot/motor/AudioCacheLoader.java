package com.lorroto.suara.knalpot.motor;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Reads the app's cache file named by extra.FILENAME, registers the map it holds under that name,
 * and replies LOADED, FILE_NOT_FOUND or ERROR with the extras it was given.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lorroto.suara.knalpot.motor.extra.FILENAME");
        String result = "FILE_NOT_FOUND";
        if (getFileStreamPath(filename).exists()) {
            try {
                AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename));
                result = "LOADED";
            } catch (Exception e) {
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                AudioCacheSaver.reply("com.lorroto.suara.knalpot.motor.AudioCacheLoader.broadcast." + result, intent));
    }
}
