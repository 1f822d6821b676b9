/*
 * Opens dialog 2 with only the item's title and description, blanking artist, album, year and
 * shoutcast, after closing dialog 3 and clearing the track-info task.
 */
package com.lorroto.suara.knalpot.motor;

final class Audio594110_ShowBasicInfo
implements Runnable {
	
    private final Audio594110 activity;
    private final AudioItem item;

    Audio594110_ShowBasicInfo(Audio594110 activity, AudioItem item) {
    	this.activity = activity;
    	this.item = item;
    }

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio594110.clearTrackInfoTask(activity);
		// This scroll runs before showingTrackInfo is set to true below, the reverse of the order
		// in Audio594110_AssetInfoCallback.
		Audio594110.scrollTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio594110.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
	}

}
