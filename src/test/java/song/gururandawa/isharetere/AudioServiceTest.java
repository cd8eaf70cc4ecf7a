/*
 * Drives the audio service through the screen, through start intents sent straight to
 * onStartCommand, and through autoplay PendingIntents, with Robolectric's ShadowMediaPlayer in
 * place of real decoding. setUp registers a duration or a failure for each bundled tone and for
 * the remote URL, so each track the service prepares behaves in a known way. Each test then acts
 * and calls host.waitFor, which delivers started intents and runs the main looper until the
 * service or the screen shows the expected state. The host, the one service instance that it
 * binds, and the shadow's static media registry are shared by every step of a test.
 */
package song.gururandawa.isharetere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Asset folder that holds the tones; savePlaylist also uses it as the playlist folder, so
     * asset tracks resolve inside it.
     */
    private static final String FOLDER = "Audio366904/playlist_833904_679314_366904";
    /**
     * Remote track location; setUp gives its data source a 7000 ms duration, so the shadow player
     * can prepare it.
     */
    private static final String URL = "http://127.0.0.1/track.mp3";
    private AppHost host;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // Taken from the host, so the instance the screen binds to and the instance the assertions
        // read are the same object.
        service = host.service(AudioService.class);
        // The service opens each asset anew, so an asset's data source is keyed by its offset in
        // the app's package instead of by its descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String[] tones = {"tone_a.wav", "tone_b.wav", "tone_c.wav", "tone_d.wav"};
        for (int i = 0; i < tones.length; i++) {
            // Each tone is opened here only to learn its offset in the package; the descriptor is
            // closed once its data source is built.
            AssetFileDescriptor fd = host.app.getAssets().openFd(FOLDER + "/" + tones[i]);
            DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();
            // The tones last 1, 2 and 3 s; tone_d can't be read.
            if (i < 3) {
                // MediaInfo takes a duration and a preparation delay; delay 0 lets prepare finish
                // at once, and i = 1 gives tone_b 2000 ms.
                ShadowMediaPlayer.addMediaInfo(source, new MediaInfo(1000 * (i + 1), 0));
            } else {
                // With an exception registered, setting this source as the player's data source
                // throws, which is how the service meets an unreadable track.
                ShadowMediaPlayer.addException(source, new IOException("unreadable"));
            }
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new MediaInfo(7000, 0));
    }

    @Test
    public void screenPlaysTracksWithItsButtons() throws Exception {
        // setup() takes the activity through create, start, resume and visible, so it binds the
        // service and asks for its playlist.
        Audio366904 activity = Robolectric.buildActivity(Audio366904.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The adapter appears only once the screen has its playlist; four rows means all four
        // tones are listed.
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        // Row 1 is tone_b, titled "Tone B" and registered at 2000 ms, so shows() also expects the
        // seek bar's maximum to be 2000.
        activity.onItemClick(1);
        host.waitFor(() -> shows(activity, "Tone B", 2000));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Tone B", notification.extras.getString(Notification.EXTRA_TITLE));
        // Moves the main looper's clock 700 ms into the track, so that after pause and play the
        // position proves playback resumed where it stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        tap(activity, R.id.pause);
        host.waitFor(() -> service.isPaused() && activity.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        tap(activity, R.id.play);
        host.waitFor(() -> shows(activity, "Tone B", 2000));
        assertTrue(service.getPosition() >= 700);
        // Picking this menu entry must restart the track, so the position falls back under the 700
        // ms it had reached.
        AppHost.pick(activity, 1, "Play from the start");
        host.waitFor(() -> service.getPosition() < 700);
        // Next moves from index 1 to tone_c, whose title is its file name and whose registered
        // duration is 3000 ms.
        tap(activity, R.id.next);
        host.waitFor(() -> shows(activity, "tone_c.wav", 3000));
        tap(activity, R.id.prev);
        host.waitFor(() -> shows(activity, "Tone B", 2000));
        // The stop action has to leave the Stopped state, take the service out of the foreground
        // and clear the title, all before the wait ends.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.waitFor(() -> service.getState() == AudioService.PlaybackState.Stopped
                && shadowOf(service).isForegroundStopped() && title(activity).isEmpty());
        assertEquals(-1, service.getDuration());
        // Row 3 is the tone registered to throw, so the screen reports the failure and the service
        // stays Stopped.
        activity.onItemClick(3);
        host.waitFor(() -> title(activity).equals("Unable to play tone_d.wav"));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void trackEndsFollowTheRepeatMode() throws Exception {
        // Two tones: tone_a lasts 1000 ms and tone_b 2000 ms.
        Playlist playlist = host.savePlaylist(Audio366904.class, "p.json", FOLDER,
                new String[]{"tone_a.wav", "tone_b.wav"}, new String[]{"asset", "asset"});
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // TRACK_INDEX 1 starts tone_b; sent directly, the intent reaches onStartCommand without
        // the started-service queue.
        send(new Intent(service.getPlayAction()).putExtra("song.gururandawa.isharetere.extra.TRACK_INDEX", 1));
        host.waitFor(service::isPlaying);
        // Under ONE_TRACK the end of tone_b starts it again, so playback goes on at index 1.
        endTrack(2000);
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.currentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Under ALL_TRACKS the end of the last track wraps around to index 0.
        endTrack(2000);
        assertEquals(0, playlist.currentIndex());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Next moves from tone_a to tone_b, so the track that then ends under OFF is the last one
        // and playback stops.
        send(new Intent(service.getNextAction()));
        host.waitFor(service::isPlaying);
        endTrack(2000);
        host.waitFor(() -> !service.hasTrack());
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void autoplayIntentLoadsItsPlaylistThenPlays() throws Exception {
        // Saved under the screen's playlist file name, with tone_a at index 0 and the remote URL
        // at index 1.
        Playlist saved = savePlaylist();
        // The service has no playlist yet, so it must load the saved one before it can play index
        // 1, the remote URL.
        autoplay(saved.id, 1).send();
        host.waitFor(service::isPlaying);
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals(URL, service.getCurrentItem().location);
        assertTrue(service.isStreaming());
    }

    @Test
    public void waitingAutoplayPlaysFromThePlaylistTheScreenExpands() throws Exception {
        // No playlist file exists, so the manager's status turns NOT_FOUND; the screen started
        // next expands the playlist, and the waiting request then plays index 2, tone_c.
        autoplay(Audio366904.class.getName(), 2).send();
        host.waitFor(() -> Audio366904_PlaylistManager.readStatus(host.app) == PlaylistStatus.NOT_FOUND);
        Robolectric.buildActivity(Audio366904.class).setup();
        host.waitFor(service::isPlaying);
        assertEquals("tone_c.wav", service.getCurrentItem().location);
        assertEquals(4, service.getPlaylist().size());
    }

    @Test
    public void aHeldPlaylistPlaysAtOnce() throws Exception {
        Playlist saved = savePlaylist();
        service.setPlaylist(saved);
        // The service already holds a playlist with this id, and assertSame shows it plays from
        // that object instead of loading a new one.
        autoplay(saved.id, 1).send();
        host.waitFor(service::isPlaying);
        assertSame(saved, service.getPlaylist());
    }

    @Test
    public void cachedRemoteTrackPlaysFromItsFileWhereItStopped() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        String path = host.app.getFilesDir() + "/track.mp3";
        // Records the URL as cached at a local path with 3000 ms of progress, so playback should
        // come from the file and start at that point.
        cache.cacheMap.setPath(URL, path);
        cache.setItemCached(URL, true);
        cache.updateProgress(URL, 3000);
        // Gives the local file its own duration, because the player is now handed the path instead
        // of the URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new MediaInfo(7000, 0));
        service.setPlaylist(savePlaylist());
        send(new Intent(service.getPlayAction()).putExtra("song.gururandawa.isharetere.extra.TRACK_INDEX", 1));
        host.waitFor(service::isPlaying);
        assertFalse(service.isStreaming());
        assertTrue(service.getPosition() >= 3000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After 500 more ms a pause must write the position back as the item's progress, which is
        // then at least 3000 + 500.
        send(new Intent(service.getPauseAction()));
        host.waitFor(service::isPaused);
        assertEquals(service.getPosition(), cache.getCacheItem(URL).progress);
        assertTrue(service.getPosition() >= 3500);
    }

    private Playlist savePlaylist() throws Exception {
        return host.savePlaylist(Audio366904.class, "Audio366904_playlist.json", FOLDER,
                new String[]{"tone_a.wav", URL}, new String[]{"asset", "remote"});
    }

    /** The PLAY intent of Audio366904's "download and play", as its PendingIntent sends it. */
    private PendingIntent autoplay(String playlistId, int index) {
        // An explicit component, so the PendingIntent starts AudioService itself, as a
        // notification's intent would.
        Intent intent = new Intent(service.getPlayAction(), null, host.app, AudioService.class);
        intent.putExtra("song.gururandawa.isharetere.extra.TRACK_INDEX", index);
        intent.putExtra("song.gururandawa.isharetere.extra.PLAYER_TYPE", 0);
        intent.putExtra("song.gururandawa.isharetere.extra.PLAYLIST_ID", playlistId);
        intent.putExtra("song.gururandawa.isharetere.extra.PLAYLIST_MANAGER_PREFIX",
                Audio366904_PlaylistManager.getActionPrefix());
        intent.putExtra("song.gururandawa.isharetere.extra.TITLE", URL);
        // Request codes 1 and 2 keep the play and load PendingIntents apart; the load intent reads
        // the same playlist file that savePlaylist writes.
        intent.putExtra("song.gururandawa.isharetere.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 2,
                Audio366904_PlaylistManager.createLoadIntent(host.app, "Audio366904_playlist.json"), 0));
        return PendingIntent.getService(host.app, 1, intent, 0);
    }

    private void send(Intent intent) {
        // Start id 1 and flags 0; whatever the call queues is drained later by host.waitFor.
        service.onStartCommand(intent, 0, 1);
    }

    private void endTrack(int duration) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(duration));
        // The wait ends once playback has stopped or the position has fallen under half the track;
        // for 2000 that is under 1000, which only a restarted or next track reaches so soon.
        host.waitFor(() -> !service.isActive() || service.getPosition() < duration / 2);
    }

    private void tap(Audio366904 activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static String title(Audio366904 activity) {
        return ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
    }

    private boolean shows(Audio366904 activity, String title, int duration) {
        // The seek bar's maximum shows the screen has the prepared track's duration, not just its
        // title.
        return service.isPlaying() && title(activity).equals(title)
                && ((SeekBar) activity.findViewById(R.id.seekbar)).getMax() == duration;
    }
}
