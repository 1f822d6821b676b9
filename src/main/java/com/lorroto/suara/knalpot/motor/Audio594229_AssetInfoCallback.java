/*
 * Takes the TrackInfo fetched for one AudioItem, copies its artist, album and year onto the
 * Audio594229 activity's track-info fields, and fills title and description from the item itself;
 * then it swaps dialog 3 for dialog 2.
 */
package com.lorroto.suara.knalpot.motor;

final class Audio594229_AssetInfoCallback implements ResultCallback {
    final Audio594229 audio;

    final AudioItem item;

    Audio594229_AssetInfoCallback(final Audio594229 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackInfo info) {
        this.audio.removeDialog(3);
        Audio594229.clearTrackInfoTask(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with empty strings for artist, album and year.
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio594229.resetTrackInfoScroll(this.audio);
        this.audio.showingTrackInfo = true;
        Audio594229.scrollTrackInfo(this.audio);
        this.audio.showDialog(2);
    }
}
