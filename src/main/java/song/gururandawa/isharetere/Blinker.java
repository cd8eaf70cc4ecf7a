/*
 * Runs action on the main looper every 500 ms until stop: tick runs it, then reposts itself.
 */
package song.gururandawa.isharetere;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable every half second on the main thread between start and stop.
 */
final class Blinker {
    private static final long INTERVAL_MILLIS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            action.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    Blinker(Runnable action) {
        this.action = action;
    }

    void start() {
        // Clearing first means a repeated start never leaves two ticks queued; the first run comes
        // one interval later.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
