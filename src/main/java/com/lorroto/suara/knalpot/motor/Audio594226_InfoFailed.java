package com.lorroto.suara.knalpot.motor;

import android.widget.Toast;

final class Audio594226_InfoFailed implements Runnable {

	final Audio594226 activity;

	Audio594226_InfoFailed(Audio594226 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
