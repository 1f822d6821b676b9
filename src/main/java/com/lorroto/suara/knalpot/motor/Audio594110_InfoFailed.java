/*
 * Run when track info cannot be fetched: closes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string, leaving the track-info fields unchanged.
 */
package com.lorroto.suara.knalpot.motor;

import android.widget.Toast;

final class Audio594110_InfoFailed
implements Runnable {
	
	private final Audio594110 activity;

	Audio594110_InfoFailed(Audio594110 activity) {
    	this.activity = activity;
    }

	@Override
	public final void run() {
		activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
	}

}
