package com.lorroto.suara.knalpot.motor;

/**
 * The download cache settings. The app has no settings screen for them, so they keep these values:
 * caching on, downloads kept from one run to the next, and downloads left queued resumed.
 */
public class CachePrefs {

    public static boolean getEnabled() {
        return true;
    }

    public static boolean isKeepDownloads() {
        return true;
    }

    public static boolean isAutoDownload() {
        return true;
    }
}
