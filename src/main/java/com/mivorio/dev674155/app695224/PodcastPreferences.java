/*
 * Gives the chosen player type, and STREAM when nothing is stored.
 */
package com.mivorio.dev674155.app695224;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the player preferences from the default shared preferences.
 */
public class PodcastPreferences {

    static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
