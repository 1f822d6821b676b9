package com.lorroto.suara.knalpot.motor;

final class Audio594226_ShowBasicInfo implements Runnable {

	final Audio594226 activity;
	final AudioItem item;

	Audio594226_ShowBasicInfo(Audio594226 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio594226.clearTrackInfoTask(activity);
		Audio594226.scrollTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio594226.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
