package com.renromex.buyuangstudio;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's playback settings.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The player type chosen in the settings, STREAM by default. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
