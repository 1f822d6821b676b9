package com.lorroto.suara.knalpot.motor;

final class Audio594226$17 implements ResultCallback {

	final Audio594226 this$0;
	final AudioItem val$item;

	Audio594226$17(Audio594226 audio594226, AudioItem audioitem) {
		this$0 = audio594226;
		val$item = audioitem;
	}

	@Override
	public final void onResult(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		Audio594226.access$5300(this$0);
		this$0.trackInfoTitle = val$item.title;
		// A null result blanks artist, album and year so values from a previously shown item do
		// not remain.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Cleared on every result, whatever trackinfo holds.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio594226.access$5100(this$0);
		this$0.showingTrackInfo = true;
		Audio594226.access$5500(this$0);
		this$0.showDialog(2);
	}
}
