/*
 * Covers the two playlist manager services, the screen's playlist flow and Playlist's track
 * advance rules. The managers are driven by intents built by intent() and started through the app;
 * listen() turns each manager broadcast into a "NAME STATUS" string in seen, and run() clears
 * seen, starts an intent and returns what arrived once n records are there. cancel() builds a
 * manager whose file and asset reads block on two latches, so a CANCEL lands while the job is
 * running. Manager state is read back through the classes' static getters and readStatus.
 */
package song.gururandawa.isharetere;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static song.gururandawa.isharetere.Playlist.AdvanceType.AUTOMATIC;
import static song.gururandawa.isharetere.Playlist.AdvanceType.MANUAL;
import static song.gururandawa.isharetere.Playlist.RepeatMode.ALL_TRACKS;
import static song.gururandawa.isharetere.Playlist.RepeatMode.OFF;
import static song.gururandawa.isharetere.Playlist.RepeatMode.ONE_TRACK;
import static song.gururandawa.isharetere.PlaylistStatus.*;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.IntFunction;

/** The playlist managers' intents, broadcasts and statuses, the screen's list, and Playlist's rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Prefix of the managers' extras, and of the STATUS extra that listen() reads.
     */
    private static final String X = "song.gururandawa.isharetere.PlaylistManager.extra.";
    /**
     * Expected "title@location" text as tracks() builds it; the last two tones carry their file
     * names as titles.
     */
    private static final String TONES = "Tone A@tone_a.wav, Tone B@tone_b.wav, tone_c.wav@tone_c.wav, tone_d.wav@tone_d.wav";
    private AppHost host;
    private final List<String> seen = new ArrayList<>();
    /**
     * Set by the test thread and read in hold() by the thread running the job; volatile makes the
     * new latches visible there.
     */
    private volatile CountDownLatch entered, go;

    @Test
    public void eachManagerLoadsExpandsSavesAndCancels() throws Exception {
        host = new AppHost();
        // m = 0 checks Audio366904's manager and m = 1 Audio366900's, with the same steps.
        for (int m = 0; m < 2; m++) {
            boolean a = m == 0;
            String screen = a ? "Audio366904" : "Audio366900";
            String prefix = a ? Audio366904_PlaylistManager.getActionPrefix() : Audio366900_PlaylistManager.getPrefix();
            Class<?> type = a ? Audio366904_PlaylistManager.class : Audio366900_PlaylistManager.class;
            listen(prefix);
            // No file of that name exists yet, so LOAD reports PLAYLIST_NOT_LOADED with NOT_FOUND.
            assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(intent(type, prefix, "LOAD", screen + ".json"), 1));
            assertEquals(NOT_FOUND, status(a));

            // The screen hands the manager a playlist without tracks, then asks it to expand and save.
            Playlist.Builder builder = new Playlist.Builder(host.app);
            builder.id = screen;
            builder.sourcePath = a ? "Audio366904/playlist_833904_679314_366904" : "Audio366900/playlist_833900_679314_366900";
            if (a) Audio366904_PlaylistManager.setCurrentPlaylist(builder.build());
            else Audio366900_PlaylistManager.setCurrentPlaylist(builder.build());
            Intent expand = intent(type, prefix, "EXPAND", screen + ".json").putExtra(X + "SAVE_AFTER_EXPANDING", true);
            // Builds resource names such as "Audio366904_track_titles"; "TRACK_TYPES" loses
            // "TRACK_" and gives "Audio366904_track_types".
            for (String k : new String[]{"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
                expand.putExtra(X + k + "_RES_ID", host.app.getResources().getIdentifier(
                        screen + "_track_" + k.replace("TRACK_", "").toLowerCase(), "array", host.app.getPackageName()));
            }
            // SAVE_AFTER_EXPANDING makes one intent broadcast EXPANDED and then SAVED.
            assertEquals(asList("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), run(expand, 2));
            assertEquals(SAVED, status(a));
            Playlist expanded = current(a);
            assertEquals(a ? TONES : "Chime@chime.wav, chime_b.wav@chime_b.wav, chime_c.wav@chime_c.wav",
                    tracks(expanded.size(), expanded::itemAt));

            // Saved under a second name and loaded back, the playlist is a new object with the
            // same tracks, and the status is FRESH.
            assertEquals(asList("PLAYLIST_SAVED null"), run(intent(type, prefix, "SAVE", screen + "q.json"), 1));
            assertEquals(asList("PLAYLIST_LOADED null"), run(intent(type, prefix, "LOAD", screen + "q.json"), 1));
            assertEquals(FRESH, status(a));
            Playlist loaded = current(a);
            assertNotSame(expanded, loaded);
            assertTrue(loaded.isSimilarTo(expanded));
            assertEquals(tracks(expanded.size(), expanded::itemAt), tracks(loaded.size(), loaded::itemAt));

            // CANCEL carries a null file name; it only needs to reach the running job.
            Intent cancel = intent(type, prefix, "CANCEL", null);
            // Cancelled during a load, the manager sends ERROR with CANCELLED_LOADING; the same
            // check follows for an expand.
            assertEquals(asList("ERROR CANCELLED_LOADING"), cancel(a, intent(type, prefix, "LOAD", screen + "q.json"), cancel));
            assertEquals(CANCELLED_LOADING, status(a));
            assertEquals(asList("ERROR CANCELLED_EXPANDING"), cancel(a, expand, cancel));
            assertEquals(CANCELLED_EXPANDING, status(a));
        }
    }

    @Test
    public void loadingRejectsOldFutureAndBadFiles() throws Exception {
        host = new AppHost();
        String prefix = Audio366904_PlaylistManager.getActionPrefix();
        listen(prefix);
        Playlist playlist = new Playlist.Builder(host.app).fromResources(host.app, R.array.Audio366904_track_files,
                R.array.Audio366904_track_titles, R.array.Audio366904_track_descriptions, R.array.Audio366904_track_types).build();
        new Playlist.PlaylistLoader(playlist).save(host.app, "p.json");
        Path path = new File(host.app.getFilesDir(), "p.json").toPath();
        // The saved JSON is read back so its "saved" time can be rewritten.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(path), "UTF-8"));
        // 25 h old against the 24 h default, then saved a minute in the future.
        for (long age : new long[]{90000000L, -60000L}) {
            // Subtracting 90000000 ms places the save 25 h in the past; subtracting -60000 places
            // it one minute ahead.
            Files.write(path, json.put("saved", System.currentTimeMillis() - age).toString().getBytes("UTF-8"));
            assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), run(intent(Audio366904_PlaylistManager.class, prefix, "LOAD", "p.json"), 1));
            assertEquals(STALE, Audio366904_PlaylistManager.readStatus(host.app));
        }
        // The autoplay reload intent turns the age check off.
        assertEquals(asList("PLAYLIST_LOADED null"), run(Audio366904_PlaylistManager.createLoadIntent(host.app, "p.json"), 1));
        // Content that is not JSON turns into ERROR_LOADING, not NOT_FOUND.
        Files.write(path, "not json".getBytes("UTF-8"));
        assertEquals(asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(intent(Audio366904_PlaylistManager.class, prefix, "LOAD", "p.json"), 1));
    }

    @Test
    public void screenExpandsItsPlaylistThenLoadsItAndRefreshes() throws Exception {
        host = new AppHost();
        listen(Audio366904_PlaylistManager.getActionPrefix());
        ActivityController<Audio366904> first = Robolectric.buildActivity(Audio366904.class).setup();
        // With no saved file, the first screen's flow is NOT_FOUND, then expand, then save, in
        // that order.
        host.waitFor(() -> seen.contains("PLAYLIST_SAVED null"));
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), seen);
        assertEquals(SAVED, Audio366904_PlaylistManager.readStatus(host.app));
        assertEquals(TONES, rows(first.get()));
        assertFalse(refresh(first.get()).isActionViewExpanded());
        first.pause().stop().destroy();

        seen.clear();
        ActivityController<Audio366904> controller = Robolectric.buildActivity(Audio366904.class).setup();
        Audio366904 second = controller.get();
        // The second screen finds the file saved by the first and loads it, so the status is
        // FRESH.
        host.waitFor(() -> seen.contains("PLAYLIST_LOADED null"));
        assertEquals(FRESH, Audio366904_PlaylistManager.readStatus(host.app));
        assertEquals(TONES, rows(second));

        MenuItem refresh = refresh(second);
        seen.clear();
        // While refresh expands again, the menu item shows a ProgressBar as its expanded action
        // view, which collapses once EXPANDED arrives.
        second.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.waitFor(() -> seen.contains("PLAYLIST_EXPANDED null"));
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(TONES, rows(second));
        controller.pause().stop().destroy();
    }

    @Test
    public void advanceFollowsRepeatAndShuffle() {
        host = new AppHost();
        Playlist p = new Playlist.Builder(host.app).fromResources(host.app, R.array.Audio366904_track_files,
                R.array.Audio366904_track_titles, R.array.Audio366904_track_descriptions, R.array.Audio366904_track_types).build();
        p.setCurrentIndex(2);
        assertEquals(-1, p.advance(AUTOMATIC));
        p.repeatMode = ALL_TRACKS;
        assertEquals(0, p.advance(AUTOMATIC));
        assertEquals(2, p.previous());
        p.repeatMode = ONE_TRACK;
        p.setCurrentIndex(0);
        assertEquals(0, p.advance(AUTOMATIC));
        assertEquals(1, p.advance(MANUAL));

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = OFF;
        p.shuffle();
        // Under shuffle with repeat OFF, index 1 and the next two manual advances must all differ,
        // and a third advance returns -1.
        assertEquals(3, new HashSet<>(asList(1, p.advance(MANUAL), p.advance(MANUAL))).size());
        assertEquals(-1, p.advance(MANUAL));
        p.repeatMode = ALL_TRACKS;
        // With ALL_TRACKS, three more manual advances still give three different indices.
        assertEquals(3, new HashSet<>(asList(p.advance(MANUAL), p.advance(MANUAL), p.advance(MANUAL))).size());
    }

    /** Records each broadcast of a manager as "NAME STATUS", the status being null when it carries none. */
    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String name : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // "broadcast." is 10 characters, so "<prefix>broadcast.PLAYLIST_SAVED" becomes
                // "PLAYLIST_SAVED"; a missing STATUS extra appends "null".
                seen.add(intent.getAction().substring(prefix.length() + 10) + " " + intent.getStringExtra(X + "STATUS"));
            }
        }, filter);
    }

    private Intent intent(Class<?> type, String prefix, String action, String file) {
        // The file name may be null, as for CANCEL.
        return new Intent(prefix + "action." + action, null, host.app, type).putExtra(X + "FILENAME", file);
    }

    /** Starts the intent as the app does; the broadcasts once n have come. */
    private List<String> run(Intent intent, int n) throws Exception {
        seen.clear();
        host.app.startService(intent);
        // At least n are awaited, so later broadcasts already in seen are returned too; the copy
        // stays fixed while seen keeps changing.
        host.waitFor(() -> seen.size() >= n);
        return new ArrayList<>(seen);
    }

    /** CANCEL reaches the job while it runs: the job's file or asset read waits for it. */
    private List<String> cancel(boolean a, Intent job, Intent cancel) throws Exception {
        // Both subclasses route file and asset reads through hold(), so whichever a job uses for
        // its read stops it there.
        Service manager = a ? new Audio366904_PlaylistManager() {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                hold();
                return super.openFileInput(name);
            }

            @Override
            public AssetManager getAssets() {
                hold();
                return super.getAssets();
            }
        } : new Audio366900_PlaylistManager() {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                hold();
                return super.openFileInput(name);
            }

            @Override
            public AssetManager getAssets() {
                hold();
                return super.getAssets();
            }
        };
        // create() runs the manager's onCreate on a controller; the null intent is never
        // delivered.
        ServiceController<Service> controller = ServiceController.of(manager, null).create();
        entered = new CountDownLatch(1);
        go = new CountDownLatch(1);
        seen.clear();
        // Started directly; the call has to return while the job waits in hold(), so entered.await
        // below confirms the job reached its read.
        manager.onStartCommand(job, 0, 1);
        assertTrue(entered.await(10, TimeUnit.SECONDS));
        // Start id 2 follows the job's id 1; the manager is destroyed before go is released, so
        // cancel and destroy both happen while the read is held.
        manager.onStartCommand(cancel, 0, 2);
        controller.destroy();
        go.countDown();
        host.waitFor(() -> !seen.isEmpty());
        return new ArrayList<>(seen);
    }

    private void hold() {
        // go is null until the first cancel() sets it, so reads made before then pass straight
        // through.
        if (go != null) {
            entered.countDown();
            try {
                // Once go has been counted down, later reads return at once, as await on a zero
                // count does not block.
                go.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of letting the read go on.
                throw new AssertionError(e);
            }
        }
    }

    private PlaylistStatus status(boolean a) {
        return a ? Audio366904_PlaylistManager.readStatus(host.app) : Audio366900_PlaylistManager.readStatus(host.app);
    }

    private static Playlist current(boolean a) {
        return a ? Audio366904_PlaylistManager.getCurrentPlaylist() : Audio366900_PlaylistManager.getCurrentPlaylist();
    }

    private static String rows(Audio366904 screen) {
        // The screen's adapter, read back as the rows it lists.
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        return tracks(adapter.getItemCount(), adapter::getItem);
    }

    private static MenuItem refresh(Audio366904 screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private static String tracks(int count, IntFunction<AudioItem> item) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < count; i++) {
            text.append(i > 0 ? ", " : "").append(item.apply(i).title).append('@').append(item.apply(i).location);
        }
        return text.toString();
    }
}
