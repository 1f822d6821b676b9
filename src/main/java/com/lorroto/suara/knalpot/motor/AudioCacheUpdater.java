package com.lorroto.suara.knalpot.motor;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Records a finished download in a cache file that is not the current one: marks extra.KEY
 * downloaded at extra.PATH in the map of extra.AUDIO_CACHE_FILENAME (the registered one, else the
 * one in the file), saves that file and replies SAVED or ERROR with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.lorroto.suara.knalpot.motor.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String filename = intent.getStringExtra("com.lorroto.suara.knalpot.motor.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lorroto.suara.knalpot.motor.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = getFileStreamPath(filename).exists() ? AudioCacheMap.load(this, filename) : new AudioCacheMap(null);
            }
            cache.setPath(key, intent.getStringExtra("com.lorroto.suara.knalpot.motor.extra.PATH"));
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            cache.save(this, filename);
            result = "SAVED";
        } catch (Exception e) {
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                AudioCacheSaver.reply("com.lorroto.suara.knalpot.motor.AudioCacheUpdater.broadcast." + result, intent));
    }
}
