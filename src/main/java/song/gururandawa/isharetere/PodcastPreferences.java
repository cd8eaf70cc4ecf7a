/*
 * Reads the chosen player type from default preferences, falling back to STREAM when unset.
 */
package song.gururandawa.isharetere;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the app's default preferences.
 */
final class PodcastPreferences {
    static final String PLAYER_TYPE_KEY = "player_type";

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE_KEY, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
