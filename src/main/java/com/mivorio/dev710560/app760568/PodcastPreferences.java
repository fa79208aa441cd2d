/*
 * Turns the stored player-type preference into a PlayerType, reading the preferences again on
 * every call.
 */
package com.mivorio.dev710560.app760568;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the player preferences from the app's default preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The "player_type" preference holds a PlayerType name; STREAM when it is unset.
     */
    public static PlayerType getPlayerType(Context context) {
        // valueOf needs an exact constant name, so a stored string that matches no PlayerType
        // throws IllegalArgumentException instead of falling back to STREAM.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
