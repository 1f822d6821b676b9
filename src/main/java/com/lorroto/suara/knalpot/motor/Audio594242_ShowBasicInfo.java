/*
 * Runnable that shows dialog 2 for one AudioItem with only its title and description, setting
 * artist, album, year and the shoutcast field to empty strings.
 */
package com.lorroto.suara.knalpot.motor;

final class Audio594242_ShowBasicInfo implements Runnable {
    final Audio594242 outer;
    final AudioItem item;

    Audio594242_ShowBasicInfo(Audio594242 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio594242.clearTrackInfoTask(this.outer);
        // Unlike the asset callback, scrollTrackInfo runs here before the fields are filled and
        // before the scroll reset.
        Audio594242.scrollTrackInfo(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio594242.resetTrackInfoScroll(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
