package com.lorroto.suara.knalpot.motor;

final class Audio594226$18 implements Runnable {

	final Audio594226 this$0;
	final AudioItem val$item;

	Audio594226$18(Audio594226 audio594226, AudioItem audioitem) {
		this$0 = audio594226;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio594226.access$5300(this$0);
		Audio594226.access$5500(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio594226.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
