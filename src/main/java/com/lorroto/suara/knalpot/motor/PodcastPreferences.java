package com.lorroto.suara.knalpot.motor;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's playback settings, kept in the default shared preferences. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
