package song.gururandawa.isharetere;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN: the app's ad service is not rebuilt here. This stand-in loads and shows no ads; the
 * ad container stays empty.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void loadInto(Activity activity, LinearLayout container) {
    }

    static void resume() {
    }
}
