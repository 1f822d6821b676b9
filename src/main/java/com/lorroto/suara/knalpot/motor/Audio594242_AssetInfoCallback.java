/*
 * Fills the outer Audio594242's track-info fields for one AudioItem when a ResultCallback result
 * arrives, then shows dialog 2. The title and description always come from the item, while artist,
 * album and year come from the TrackInfo when one is given.
 */
package com.lorroto.suara.knalpot.motor;

final class Audio594242_AssetInfoCallback implements ResultCallback {
    final Audio594242 outer;
    final AudioItem item;

    Audio594242_AssetInfoCallback(Audio594242 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo info) {
        this.outer.removeDialog(3);
        Audio594242.clearTrackInfoTask(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // A null result stores empty strings for artist, album and year, so values left from an
        // earlier track are not shown.
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio594242.resetTrackInfoScroll(this.outer);
        this.outer.showingTrackInfo = true;
        Audio594242.scrollTrackInfo(this.outer);
        this.outer.showDialog(2);
    }
}
