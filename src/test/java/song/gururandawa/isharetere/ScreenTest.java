/*
 * Drives the Audio366904 screen under Robolectric through an AppHost to check its launch state,
 * how shuffle and repeat are stored, sharing, row artwork sizing and Glide setup. Before each
 * test, startScreen launches the activity the way the launcher does. It then waits until the
 * recycler holds four rows and lays it out, so child views and their measured sizes exist when a
 * test reads them. One test serves a PNG from a local HTTP server to check artwork that loads over
 * the network.
 */
package song.gururandawa.isharetere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Set again in startScreen before each test, so no state carries over between tests.
     */
    private AppHost host;
    private Audio366904 activity;
    private RecyclerView list;

    @Before
    public void startScreen() throws Exception {
        host = new AppHost();
        // An ACTION_MAIN intent with the LAUNCHER category, as a tap on the home-screen icon would
        // send.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(host.app, Audio366904.class);
        activity = Robolectric.buildActivity(Audio366904.class, launcher).setup().get();
        list = activity.findViewById(R.id.recycler);
        // The adapter fills asynchronously, so this waits for exactly four rows before any test
        // reads children by index.
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        // Measures and lays out the list so getChildAt returns row views with real sizes.
        AppHost.layOut(list);
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView.
     */
    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithTitlePlaylistAndIdleControls() {
        assertEquals("Songs", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Tone A", text(list.getChildAt(0), R.id.title));
        assertEquals("A lower tone", text(list.getChildAt(1), R.id.description));
        // The fourth row's expected title is its file name, tone_d.wav, and not a display title.
        assertEquals("tone_d.wav", text(list.getChildAt(3), R.id.title));
        assertEquals("No track", text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        // With no track loaded, the seek bar stays disabled.
        assertFalse(activity.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void shuffleAndRepeatAreStoredAndShown() {
        // The mode keys sit in a preferences file named after AudioActivity, not after this
        // screen; the test reads that file directly.
        SharedPreferences prefs = activity.getSharedPreferences(
                "song.gururandawa.isharetere.AudioActivity", Context.MODE_PRIVATE);
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // From the start state, three clicks give ONE_TRACK, ALL_TRACKS, then OFF, so the cycle
        // wraps back to off.
        String[] cycle = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (String mode : cycle) {
            activity.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(mode, prefs.getString("REPEAT_MODE", null));
        }
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        // The menu items set a mode directly instead of stepping through the cycle.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        // Checks that the running AudioService got the new repeat mode as well as the preferences.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());
    }

    @Test
    public void sharesTheTrackOrTheApp() {
        // No track is chosen yet, so the menu share sends the app's name.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Isharetere", shared.getStringExtra(Intent.EXTRA_TEXT));
        // Sharing from row 0 joins the track title and its file name in the shared text.
        AppHost.pick(activity, 0, "Share");
        assertEquals("Listening to Tone A tone_a.wav",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rowArtworkKeepsItsRatioAndTheListDropsItsAdapterWhenDetached() {
        View artwork = list.getChildAt(0).findViewById(R.id.artwork);
        // The placeholder is 64 x 48 and the view 64 x 64: it fits the width and keeps 4:3.
        assertEquals(64, artwork.getMeasuredWidth());
        assertEquals(48, artwork.getMeasuredHeight());
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void rowArtworkKeepsTheRatioOfItsFirstNetworkLoad() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 200 x 100 image has a 2:1 ratio, unlike the 4:3 placeholder.
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system pick a free port, which is read back from server.getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/art.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            // The screen started above saves its expanded playlist; this one is saved after it.
            host.waitFor(() -> Audio366904_PlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED);
            // Writes a one-track playlist with the asset type and an empty folder; the artwork URL
            // is added next and the playlist saved again.
            Playlist playlist = host.savePlaylist(Audio366904.class, "Audio366904_playlist.json", "",
                    new String[]{"tone_a.wav"}, new String[]{"asset"});
            playlist.artwork = "http://127.0.0.1:" + server.getAddress().getPort() + "/art.png";
            new Playlist.PlaylistLoader(playlist).save(host.app, "Audio366904_playlist.json");
            RecyclerView rows = TrackInfoTest.open(host, 1).findViewById(R.id.recycler);
            // The image arrives after the first layout, so each poll lays the rows out again until
            // the height moves off the placeholder's 48.
            host.waitFor(() -> {
                AppHost.layOut(rows);
                return rows.getChildAt(0).findViewById(R.id.artwork).getMeasuredHeight() != 48;
            });
            View artwork = rows.getChildAt(0).findViewById(R.id.artwork);
            assertEquals(64, artwork.getMeasuredWidth());
            // Fitting 200 x 100 to a width of 64 gives a height of 64 * 100 / 200 = 32.
            assertEquals(32, artwork.getMeasuredHeight());
        } finally {
            // Runs in finally so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void glideDecodesWithTheAppsModule() throws Exception {
        // Glide keeps the decode format private, so reflection reads it; the test expects
        // PREFER_ARGB_8888 from the app's Glide module.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(activity)));
    }
}
