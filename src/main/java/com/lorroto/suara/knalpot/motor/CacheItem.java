package com.lorroto.suara.knalpot.motor;

/**
 * One entry of a cache file: whether the track is downloaded (local), where its file is, what the
 * cache or the player last did with it, and the playback position kept for it.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean local;
    public String path = "";
    public CacheState state = CacheState.NONE;
    public int progress;

    /**
     * A new entry: not downloaded, no path, state NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.local = local;
        item.path = path;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
