package com.lorroto.suara.knalpot.motor;

final class Audio594110_StreamInfoCallback
implements MetadataTask.ItemCallback {
	
    private final Audio594110 activity;
    private final AudioItem item;

    Audio594110_StreamInfoCallback(Audio594110 activity, AudioItem item) {
    	this.activity = activity;
    	this.item = item;
    }

	@Override
	public final void onError(String uri, int code) {
		// Only codes -3 and -1 (no status page, page not fetched) mark the stream as failed.
		if ((code != -3) && (code != -1)) {
			return;
		}
		activity.failedStreamUri = uri;
	}

	@Override
	public final void onItemInfo(ItemInfo info) {
		Audio594110.showTrackInfo(activity, item, info);
	}

}
