package com.lorroto.suara.knalpot.motor;

final class Audio594110_17
implements ResultCallback {
	
    private final Audio594110 activity;
    private final AudioItem item;

	Audio594110_17(Audio594110 activity, AudioItem item) {
    	this.activity = activity;
    	this.item = item;
    }

	@Override
	public final void onResult(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio594110.clearTrackInfoCache(activity);
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio594110.bindTrackInfoViews(activity);
        // Set before updateTrackInfoLayout so the layout reflects the shown state.
        activity.showingTrackInfo = true;
        Audio594110.updateTrackInfoLayout(activity);
        activity.showDialog(2);
	}

}
