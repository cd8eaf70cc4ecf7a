package song.gururandawa.isharetere;

import android.content.Context;

/**
 * The app's accent: its colour from the theme and the name it goes by.
 */
final class AccentHelper {
    private AccentHelper() {
    }

    static int getAccentColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    /** The name shown for the accent: the app's own name, whatever its colour. */
    static String getAccentName(Context context, int accentColor) {
        return context.getString(R.string.app_name);
    }
}
