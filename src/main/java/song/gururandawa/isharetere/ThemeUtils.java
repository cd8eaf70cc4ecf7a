package song.gururandawa.isharetere;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and themes named by theme attributes.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id the attribute points at in the context's theme, or 0 when it is not set. */
    static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context's theme with the given theme applied on top. */
    static Resources.Theme createTheme(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /** The colour of text and icons on the toolbar. */
    static int getToolbarColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, -1);
    }

    /** The toolbar's secondary text colour, or fallback when the theme has none. */
    static int getSecondaryColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour the attribute names in the context's theme, or -1 when it has none. */
    static int resolveColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, -1);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray array = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, fallback);
        } finally {
            array.recycle();
        }
    }
}
