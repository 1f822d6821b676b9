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
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
