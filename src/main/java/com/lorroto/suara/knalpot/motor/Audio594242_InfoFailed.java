/*
 * Closes dialog 3 and shows a long toast on the given activity saying the track info could not be
 * fetched.
 */
package com.lorroto.suara.knalpot.motor;

import android.widget.Toast;

final class Audio594242_InfoFailed implements Runnable {
    final Audio594242 outer;

    Audio594242_InfoFailed(Audio594242 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
