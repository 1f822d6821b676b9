package com.lorroto.suara.knalpot.motor;

final class Audio594242_StreamInfoCallback implements MetadataTask.ItemCallback {
    final Audio594242 outer;
    final AudioItem item;

    Audio594242_StreamInfoCallback(Audio594242 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onItemInfo(ItemInfo info) {
        // Passes along the item captured when this callback was created, not any item current at
        // the time of the call.
        Audio594242.showTrackInfo(this.outer, this.item, info);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only error codes -3 and -1 keep the stream's uri in failedStreamUri. All other codes are dropped.
        switch (code) {
            case -3:
            case -1:
                this.outer.failedStreamUri = uri;
                return;
            default:
                return;
        }
    }
}
