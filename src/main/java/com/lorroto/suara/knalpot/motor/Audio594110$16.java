package com.lorroto.suara.knalpot.motor;

final class Audio594110_16
implements MetadataTask.ItemCallback {
	
    private final Audio594110 activity;
    private final AudioItem item;

    Audio594110_16(Audio594110 activity, AudioItem item) {
    	this.activity = activity;
    	this.item = item;
    }

	@Override
	public final void onError(String returnHtml, int responseCode) {
		// Only response codes -3 and -1 keep the returned HTML; all other errors are ignored.
		if ((responseCode != -3) && (responseCode != -1)) {
			return;
		}
		activity.lastBadHtml = returnHtml;
	}

	@Override
	public final void onItemInfo(ItemInfo trackInfo) {
		Audio594110.showTrackInfo(activity, item, trackInfo);
	}

}
