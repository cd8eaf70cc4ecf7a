/*
 * Checks that the Audio366900 screen keeps a playlist file separate from Audio366904's, saves it
 * on stop and loads it on the next start, then plays its first track and shows its metadata. A
 * local broadcast receiver adds the last segment of each playlist manager action to broadcasts.
 * start() depends on that list: it waits for two entries beyond those already there, so the
 * receiver must be registered before start() runs.
 */
package song.gururandawa.isharetere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SecondScreenTest {
    private final AppHost host = new AppHost();

    /**
     * Filled by the receiver and read by start() and the assertions; its order is the order in
     * which the broadcasts arrived.
     */
    private final List<String> broadcasts = new ArrayList<>();

    /** Starts the screen and waits until its playlist, loaded or expanded, is shown and saved. */
    private ActivityController<Audio366900> start() throws Exception {
        ActivityController<Audio366900> controller = Robolectric.buildActivity(Audio366900.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // Takes the count before waiting, so the two-entry wait counts only this start's load or
        // expand and its save.
        int seen = broadcasts.size();
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3
                && broadcasts.size() == seen + 2);
        return controller;
    }

    @Test
    public void secondScreenKeepsItsOwnPlaylistPlaysAndShowsInfo() throws Exception {
        IntentFilter filter = new IntentFilter();
        // An intent matches only if the filter holds every category the intent carries, so DEFAULT
        // is listed here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction(Audio366900_PlaylistManager.getPrefix() + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot, e.g. "PLAYLIST_SAVED".
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        ActivityController<Audio366900> controller = start();
        Audio366900 first = controller.get();
        assertEquals("More Songs", first.getSupportActionBar().getTitle().toString());
        assertTrue(first.getFileStreamPath("Audio366900_playlist.json").exists());
        // Both checks show that this screen touched neither the other screen's playlist file nor
        // its manager's stored status.
        assertFalse(first.getFileStreamPath("Audio366904_playlist.json").exists());
        assertFalse(first.getSharedPreferences("song.gururandawa.isharetere.Audio366904.PlaylistManager",
                Context.MODE_PRIVATE).contains("STATUS"));
        // Stopping saves the playlist once more; the next start loads it.
        controller.pause().stop().destroy();
        // The third broadcast is the save made when the first screen stops.
        host.waitFor(() -> broadcasts.size() == 3);
        Audio366900 screen = start().get();
        // First start expands and saves, stop saves, second start loads and saves.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_SAVED", "PLAYLIST_LOADED",
                "PLAYLIST_SAVED"), broadcasts);

        // Keys descriptor sources as "asset at <offset>", so the media info and metadata below can
        // be found for the chime asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        String chime;
        try (AssetFileDescriptor fd = host.app.getAssets().openFd("Audio366900/playlist_833900_679314_366900/chime.wav")) {
            chime = "asset at " + fd.getStartOffset();
            // MediaInfo(1500, 0) gives the asset a 1500 ms duration and no preparation delay in
            // the shadow player.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                    fd.getLength()), new ShadowMediaPlayer.MediaInfo(1500, 0));
        }
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell");
        // Clicking row 0 starts playback; the wait needs both the service playing and the title
        // "Chime" shown.
        screen.onItemClick(0);
        AudioService service = host.service(AudioService.class);
        host.waitFor(() -> service.isPlaying()
                && ((TextView) screen.findViewById(R.id.track_title)).getText().toString().equals("Chime"));

        AppHost.pick(screen, 0, "Track info");
        // The screen sets showingTrackInfo once its info dialog is up, so the dialog can be read
        // after this.
        host.waitFor(() -> screen.showingTrackInfo);
        assertEquals("Bell", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());
    }
}
