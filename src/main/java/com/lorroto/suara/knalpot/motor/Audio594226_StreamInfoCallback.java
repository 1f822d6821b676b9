package com.lorroto.suara.knalpot.motor;

final class Audio594226_StreamInfoCallback implements MetadataTask.ItemCallback {

	final Audio594226 activity;
	final AudioItem item;

	Audio594226_StreamInfoCallback(Audio594226 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onItemInfo(ItemInfo info) {
		Audio594226.showTrackInfo(activity, item, info);
	}

	@Override
	public final void onError(String uri, int code) {
		// Only codes -3 and -1 keep the stream's uri in failedStreamUri; other codes are ignored.
		switch (code) {
		case -3: 
		case -1: 
			activity.failedStreamUri = uri;
			break;
		}
	}
}
