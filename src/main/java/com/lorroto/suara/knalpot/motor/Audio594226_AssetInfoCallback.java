package com.lorroto.suara.knalpot.motor;

final class Audio594226_AssetInfoCallback implements ResultCallback {

	final Audio594226 activity;
	final AudioItem item;

	Audio594226_AssetInfoCallback(Audio594226 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo info) {
		activity.removeDialog(3);
		Audio594226.clearTrackInfoTask(activity);
		activity.trackInfoTitle = item.title;
		// A null result blanks artist, album and year so values from a previously shown item do
		// not remain.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Cleared on every result, whatever info holds.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio594226.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		Audio594226.scrollTrackInfo(activity);
		activity.showDialog(2);
	}
}
