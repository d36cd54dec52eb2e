package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player settings kept in the app's default SharedPreferences. */
public class PodcastPreferences {
    static final String PLAYER_TYPE = "player_type";

    /** The stored PlayerType by name; STREAM when none (or an unknown one) is stored. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, null);
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
