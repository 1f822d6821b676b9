package com.lorroto.suara.knalpot.motor;

/**
 * What a track-info lookup found: a live stream's status (its song title as the name) or a file's
 * bitrate in kbps. empty() is the one instance that stands for "nothing looked up".
 */
final class ItemInfo {
    private static final ItemInfo EMPTY = new ItemInfo();

    /** Non-zero when the stream is up (a readable file counts as up). */
    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String name = "";

    static ItemInfo empty() {
        return EMPTY;
    }

    String getName() {
        return name;
    }
}
