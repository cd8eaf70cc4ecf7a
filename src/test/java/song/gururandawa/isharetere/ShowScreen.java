/*
 * Prints the screen's title, each row as a number with title and description, and the current
 * track title. It waits until the rows exist and the playlist status reads SAVED before printing.
 */
package song.gururandawa.isharetere;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: starts one audio screen under Robolectric, as the launcher does, and prints what it
 * shows. mvn -B -q test -Dtest=ShowScreen -Dscreen=Audio366900 (Audio366904 by default).
 */
@RunWith(RobolectricTestRunner.class)
public class ShowScreen {
    @Test
    public void show() throws Exception {
        AppHost host = new AppHost();
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "."
                + System.getProperty("screen", "Audio366904")).asSubclass(Activity.class);
        // The cast fails unless the chosen class is Audio366904 or a subclass of it.
        Audio366904 screen = (Audio366904) Robolectric.buildActivity(type).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Waiting for SAVED means the list printed is the one the screen has settled on.
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                && PlaylistStatus.SAVED == screen.readPlaylistStatus());
        PlaylistAdapter rows = (PlaylistAdapter) list.getAdapter();
        System.out.println("Screen: " + screen.getSupportActionBar().getTitle());
        for (int i = 0; i < rows.getItemCount(); i++) {
            // Rows are numbered from 1 in the output.
            System.out.println("  " + (i + 1) + ". " + rows.getItem(i).title + " - " + rows.getItem(i).description);
        }
        System.out.println("Now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText());
    }
}
