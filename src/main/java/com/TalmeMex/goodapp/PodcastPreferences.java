/*
 * Reads the stored player choice from the app's default preferences and returns STREAM when
 * nothing has been saved.
 */
package com.TalmeMex.goodapp;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player preference, stored as a PlayerType name in the default SharedPreferences.
 */
public final class PodcastPreferences {
    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, null);
        // Enum.valueOf throws IllegalArgumentException when the stored name matches no PlayerType
        // constant.
        return name == null ? PlayerType.STREAM : PlayerType.valueOf(name);
    }
}
