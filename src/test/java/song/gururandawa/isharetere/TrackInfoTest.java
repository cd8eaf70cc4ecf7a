/*
 * Tests the track info dialog of Audio366904 for asset, remote and live-stream rows, plus the
 * stats-page parsing rules. Other tests use the static open() and TONE_A to start the screen on a
 * saved playlist and wait for its row count. Metadata comes from Robolectric's metadata shadow,
 * keyed by data source. Live streams go to a local HTTP server, a closed port or a silent socket
 * to reach the stats, error and cancel paths.
 */
package song.gururandawa.isharetere;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Path of the first tone asset; the part before the last slash is its playlist folder.
     */
    static final String TONE_A = "Audio366904/playlist_833904_679314_366904/tone_a.wav";
    private final AppHost host = new AppHost();

    /**
     * Waits until the adapter shows exactly rows items, so callers pass the size of the playlist
     * they saved.
     */
    static Audio366904 open(AppHost host, int rows) throws Exception {
        Audio366904 activity = Robolectric.buildActivity(Audio366904.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
        return activity;
    }

    private static String text(int id) {
        // Always reads from the most recently shown dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void assetAndRemoteTracksShowTheirMetadata() throws Exception {
        // The shadow keys a file descriptor source by the descriptor and offset; the offset names the asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        String asset;
        try (AssetFileDescriptor descriptor = host.app.getAssets().openFd(TONE_A)) {
            // Built the same way as the transform above, so it matches the key the shadow will
            // look up.
            asset = "asset at " + descriptor.getStartOffset();
        }
        String remote = "http://127.0.0.1:1/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "2019");
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_ARTIST, "Bob");
        // The folder is TONE_A up to its last slash, and the tracks are named relative to it.
        host.savePlaylist(Audio366904.class, "Audio366904_playlist.json", TONE_A.substring(0, TONE_A.lastIndexOf('/')),
                new String[]{"tone_a.wav", remote}, new String[]{"asset", "remote"});
        ActivityController<Audio366904> first = Robolectric.buildActivity(Audio366904.class).setup();
        RecyclerView firstList = first.get().findViewById(R.id.recycler);
        host.waitFor(() -> firstList.getAdapter() != null && firstList.getAdapter().getItemCount() == 2);
        AppHost.pick(first.get(), 0, "Track info");
        // The screen is recreated while its progress dialog (3) shows, as Android saves it, and
        // prepares the dialog again before the manager has loaded the playlist.
        Bundle state = new Bundle();
        first.saveInstanceState(state);
        Bundle dialogs = new Bundle();
        // Mirrors how Activity saves managed dialogs: the list of ids, plus one bundle per id
        // under "android:dialog_<id>".
        dialogs.putIntArray("android:savedDialogIds", new int[]{3});
        dialogs.putBundle("android:dialog_3", shadowOf(first.get()).getDialogById(3).onSaveInstanceState());
        state.putBundle("android:savedDialogs", dialogs);
        first.pause().stop().destroy();
        // Recreates the screen from the saved bundle, so the progress dialog is restored with it.
        Audio366904 activity = Robolectric.buildActivity(Audio366904.class).setup(state).get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        host.waitFor(() -> activity.showingTrackInfo && list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // The asset has no title metadata, so its file name appears as the title.
        assertEquals("tone_a.wav Ann Tones 2019", text(R.id.title_text) + " " + text(R.id.artist_text) + " "
                + text(R.id.album_text) + " " + text(R.id.year_text));
        // Cleared so the next wait sees the second dialog and not the first.
        activity.showingTrackInfo = false;
        // Robolectric prepares a managed dialog only when it creates it.
        activity.removeDialog(2);
        AppHost.pick(activity, 1, "Track info");
        host.waitFor(() -> activity.showingTrackInfo);
        assertEquals(remote + " Bob", text(R.id.title_text) + " " + text(R.id.artist_text));
    }

    @Test
    public void liveStreamShowsItsStatsOrTheErrorOnceRefused() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The test reads fields 1, 5 and 6 as listeners, unique listeners and bitrate, and
            // everything after the sixth comma, commas included, as the song title.
            byte[] page = "<HTML><body>12,1,30,100,9,128,Band, The - Song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        // Opening and then closing a socket leaves a port where nothing listens, so connecting to
        // it is refused.
        ServerSocket socket = new ServerSocket(0);
        String dead = "http://127.0.0.1:" + socket.getLocalPort() + "/stream";
        socket.close();
        try {
            host.savePlaylist(Audio366904.class, "Audio366904_playlist.json", "", new String[]{
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/stream", dead}, new String[]{"live", "live"});
            Audio366904 activity = open(host, 2);
            AppHost.pick(activity, 0, "Track info");
            host.waitFor(() -> activity.showingTrackInfo);
            assertTrue(text(R.id.title_text).endsWith("Band, The - Song"));
            String stats = text(R.id.shoutcast_text);
            assertTrue(stats, stats.contains("Listeners: 12 (9 unique)") && stats.contains("Bitrate: 128 kbps"));
            ShadowDialog.getLatestDialog().dismiss();

            AppHost.pick(activity, 1, "Track info");
            // The screen stores the failure text before it shows anything, so this waits for that
            // first.
            host.waitFor(() -> activity.fetchErrorMessage != null);
            // Robolectric's removeDialog only forgets the dialog (it does not dismiss it).
            assertNotNull(shadowOf(activity).getDialogById(3));
            // Advancing the clock by one second runs the delayed work that shows the toast and
            // removes the dialog.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getDialogById(3));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cancelledLiveStreamInfoShowsNoError() throws Exception {
        // The socket listens but never answers, so the request stays pending until it is
        // cancelled.
        ServerSocket silent = new ServerSocket(0);
        try {
            host.savePlaylist(Audio366904.class, "Audio366904_playlist.json", "",
                    new String[]{"http://127.0.0.1:" + silent.getLocalPort() + "/stream"}, new String[]{"live"});
            Audio366904 activity = open(host, 1);
            AppHost.pick(activity, 0, "Track info");
            shadowOf(activity).getDialogById(3).cancel();
            // Moves the clock 21 seconds so any delayed work from the request runs; after the
            // cancel, no toast may appear.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
            assertNull(ShadowToast.getTextOfLatestToast());
        } finally {
            silent.close();
        }
    }

    @Test
    public void statsPageRules() {
        // A page with no comma-separated data gives null.
        assertNull(ItemInfo.parse("<html><body>Stream not found</body></html>"));
        // Five fields are too few to parse.
        assertNull(ItemInfo.parse("<html><body>5,0,7,50,4</body></html>"));
        // The fields without the HTML body wrapper are not accepted either.
        assertNull(ItemInfo.parse("5,0,7,50,4,64,no page"));
        // The stats URL keeps the scheme, host and port, and swaps the path, ";stream.mp3" and the
        // query for "/7.html".
        assertEquals("http://h:8000/7.html", ResolveTask.statsPageUrl("http://h:8000/;stream.mp3?type=.mp3"));
    }
}
