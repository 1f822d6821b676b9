package com.lorroto.suara.knalpot.motor;

/**
 * Forwards metadata for one item to showTrackInfo and keeps the stream's uri for error codes -3
 * and -1.
 */
final class Audio594229_StreamInfoCallback implements MetadataTask.ItemCallback {
    final Audio594229 audio;

    final AudioItem item;

    Audio594229_StreamInfoCallback(final Audio594229 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onItemInfo(final ItemInfo info) {
        this.audio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(final String uri, final int code) {
        // -3 falls through to -1, and both store the uri. Every other code is ignored.
        switch (code) {
            case -3:
            case -1: {
                this.audio.failedStreamUri = uri;
            }
        }
    }
}
