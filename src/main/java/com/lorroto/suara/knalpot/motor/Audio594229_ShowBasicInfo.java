/*
 * Fills the activity's track-info fields from the AudioItem alone, with no fetched metadata, then
 * replaces dialog 3 with dialog 2.
 */
package com.lorroto.suara.knalpot.motor;

final class Audio594229_ShowBasicInfo implements Runnable {
    final Audio594229 audio;

    final AudioItem item;

    Audio594229_ShowBasicInfo(final Audio594229 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio594229.clearTrackInfoTask(this.audio);
        // Unlike the asset callback, scrollTrackInfo runs here before the fields are set and
        // before resetTrackInfoScroll.
        Audio594229.scrollTrackInfo(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // These fields are blanked so values left from an earlier item are not shown.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio594229.resetTrackInfoScroll(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
