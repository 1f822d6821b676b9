/*
 * Declares the cache operations the screens use, each keyed by the track uri; changes are reported
 * to a StatusListener with the uri and its new state.
 */
package com.lorroto.suara.knalpot.motor;

import android.app.PendingIntent;
import android.support.annotation.NonNull;

/**
 * What the screens ask of the download cache, keyed by the track's uri.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState newState);
    }

    boolean isTracked(String fromUri);

    boolean isCached(String fromUri);

    /**
     * Annotated non-null, so callers are not expected to check for null, even for a uri that is
     * not tracked.
     */
    @NonNull
    CacheItem getItem(String fromUri);

    @NonNull
    String getFilePath(String fromUri);

    void setStatus(String fromUri, CacheItem.CacheState status);

    void markDownloaded(String fromUri, boolean downloaded);

    void setPosition(String fromUri, int progress);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String fromUri);

    boolean download(String fromUri);

    boolean deleteFile(String fromUri);
}
