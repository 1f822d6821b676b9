/*
 * Fills the activity's track-info fields when a track-info lookup returns, taking title and
 * description from the item and artist, album and year from the result, then closes dialog 3 and
 * opens dialog 2.
 */
package com.lorroto.suara.knalpot.motor;

final class Audio594110_AssetInfoCallback
implements ResultCallback {
	
    private final Audio594110 activity;
    private final AudioItem item;

	Audio594110_AssetInfoCallback(Audio594110 activity, AudioItem item) {
    	this.activity = activity;
    	this.item = item;
    }

	@Override
	public final void onResult(TrackInfo info) {
        activity.removeDialog(3);
        Audio594110.clearTrackInfoTask(activity);
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // so no values from an earlier track remain.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio594110.resetTrackInfoScroll(activity);
        // Set first, as scrollTrackInfo scrolls only a shown dialog.
        activity.showingTrackInfo = true;
        Audio594110.scrollTrackInfo(activity);
        activity.showDialog(2);
	}

}
