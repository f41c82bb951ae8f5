package com.almevio.txt;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings.
 */
public final class PodcastPreferences {
    static final String PREF_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The player type stored in the default preferences; STREAM when unset or unknown. */
    public static PlayerType getPlayerType(Context c) {
        String name = PreferenceManager.getDefaultSharedPreferences(c).getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name());
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
