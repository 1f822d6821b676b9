package com.lorroto.suara.knalpot.motor;

final class Audio594226$16 implements MetadataTask.ItemCallback {

	final Audio594226 this$0;
	final AudioItem val$item;

	Audio594226$16(Audio594226 audio594226, AudioItem audioitem) {
		this$0 = audio594226;
		val$item = audioitem;
	}

	@Override
	public final void onItemInfo(ItemInfo iteminfo) {
		Audio594226.access$3300(this$0, val$item, iteminfo);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep the message in lastBadHtml; other codes are ignored.
		switch (i) {
		case -3: 
		case -1: 
			this$0.lastBadHtml = s;
			break;
		}
	}
}
