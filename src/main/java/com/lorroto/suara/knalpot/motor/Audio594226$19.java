package com.lorroto.suara.knalpot.motor;

import android.widget.Toast;

final class Audio594226$19 implements Runnable {

	final Audio594226 this$0;

	Audio594226$19(Audio594226 audio594226) {
		this$0 = audio594226;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG; dialog 3 is removed first.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
