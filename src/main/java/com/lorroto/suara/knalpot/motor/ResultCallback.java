package com.lorroto.suara.knalpot.motor;

/**
 * Receives the tags of a bundled file read by AssetInfoTask, on the main thread: null when the
 * file has none or cannot be read.
 */
interface ResultCallback {
    void onResult(TrackInfo info);
}
