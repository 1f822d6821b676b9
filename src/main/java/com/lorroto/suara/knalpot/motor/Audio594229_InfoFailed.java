/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.lorroto.suara.knalpot.motor;

import android.widget.Toast;

final class Audio594229_InfoFailed implements Runnable {
    final Audio594229 audio;

    Audio594229_InfoFailed(final Audio594229 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
