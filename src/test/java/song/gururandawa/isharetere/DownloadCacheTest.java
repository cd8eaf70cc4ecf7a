/*
 * Checks the download cache service, the FileDownloader service and the screen's download entries
 * against a local HttpServer whose reply depends on the requested path. setUp marks external
 * storage mounted, clears the stored cache map and starts the server; start() saves a playlist of
 * server URLs and opens the screen, and the tests pick context menu entries and wait on the
 * cache's per-item statuses. The release latch holds every "slow" reply after its first 1000
 * bytes, so a download can be cancelled, queued behind or redirected while it runs. tearDown
 * releases the latch before stopping the server, so no handler thread is left waiting.
 */
package song.gururandawa.isharetere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The screen's download cache and FileDownloader, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {
    /**
     * Prefix shared by the extras that the cache service and FileDownloader read and send.
     */
    private static final String X = "song.gururandawa.isharetere.extra.";
    /**
     * Counted down once, it lets every held slow reply finish; a second countDown does nothing, so
     * tearDown can always call it.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private AppHost host;
    private AudioCacheService cache;
    private ActivityController<Audio366904> screen;
    /**
     * Filled by the receivers that listen() registers, in the order the broadcasts arrive.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The map is static, so one left by an earlier test would be reused; start() waits until
        // the screen's flow stores a map here again.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // "missing" answers 404, "page" is text/html, "slow" sends 1000 of 3 MiB and waits for release.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", (HttpExchange ex) -> {
            String path = ex.getRequestURI().getPath();
            try (OutputStream out = ex.getResponseBody()) {
                if (path.contains("missing")) {
                    // Length -1 sends the 404 with no body.
                    ex.sendResponseHeaders(404, -1);
                    return;
                }
                ex.getResponseHeaders().set("Content-Type", path.contains("page") ? "text/html" : "audio/wav");
                // 3 << 20 is 3145728 bytes for "slow" and 1000 for the rest, but only the first
                // 1000 go out before the wait, so a slow file stays partly written.
                byte[] body = new byte[path.contains("slow") ? 3 << 20 : 1000];
                ex.sendResponseHeaders(200, body.length);
                out.write(body, 0, 1000);
                out.flush();
                if (path.contains("slow")) {
                    // The wait is capped at 10 s, after which the rest is sent even if nobody
                    // released it.
                    release.await(10, TimeUnit.SECONDS);
                }
                // For 1000-byte bodies this writes nothing more.
                out.write(body, 1000, body.length - 1000);
            } catch (Exception e) {
                // the client went away
            }
        });
        // A thread pool lets other requests be answered while a slow reply is held.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        host = new AppHost();
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Audio366904 start(String... names) throws Exception {
        String[] urls = new String[names.length];
        String[] types = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            urls[i] = url(names[i]);
            types[i] = "remote";
        }
        // Every track is remote, and the playlist takes the screen's file name, so the screen
        // loads it at start.
        host.savePlaylist(Audio366904.class, "Audio366904_playlist.json", "Audio366904", urls, types);
        screen = Robolectric.buildActivity(Audio366904.class).setup();
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        // The menu picks need both the listed rows and the cache map, so the wait covers both.
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == names.length
                && AudioCacheService.getCacheMap("audio_cache.dat") != null);
        return screen.get();
    }

    private void waitForStatus(String url, CacheItem.Status status) throws Exception {
        host.waitFor(() -> cache.getCacheItem(url).status == status);
    }

    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        // A filter rejects any intent with a category it lacks, so this lets broadcasts that carry
        // CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @Test
    public void contextMenuDownloadsKeepsResetsAndDeletes() throws Exception {
        start("song.wav", "two.mp3");
        String song = url("song.wav");
        AppHost.pick(screen.get(), 0, "Download");
        AppHost.pick(screen.get(), 1, "Download and play");
        // Both downloads are 1000-byte bodies and finish without the release latch.
        waitForStatus(song, CacheItem.Status.DOWNLOADED);
        waitForStatus(url("two.mp3"), CacheItem.Status.DOWNLOADED);
        File file = new File(cache.getCachePath(song));
        // The cached file keeps the URL's extension and all 1000 bytes of the body.
        assertTrue(cache.hasCached(song) && file.getPath().endsWith(".wav") && file.length() == 1000);
        assertEquals(new File(cache.cacheMap.getDirectory()), file.getParentFile());
        boolean autoplay = false;
        // Drains Robolectric's queue of started intents, looking for the PLAY with TRACK_INDEX 1
        // that "Download and play" sends for row 1.
        for (Intent i = shadowOf(host.app).getNextStartedService(); i != null; i = shadowOf(host.app).getNextStartedService()) {
            autoplay |= "song.gururandawa.isharetere.audio.action.PLAY".equals(i.getAction())
                    && i.getIntExtra(X + "TRACK_INDEX", -1) == 1;
        }
        assertTrue(autoplay);
        // Both downloads are released; a DOWNLOAD for the cached file downloads nothing and keeps
        // the service out of the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
        host.app.startService(new Intent("song.gururandawa.isharetere.AudioCache.action.DOWNLOAD", null,
                host.app, AudioCacheService.class).putExtra(X + "FROM_URI", song));
        host.runStartedServices();
        assertTrue(shadowOf(cache).isForegroundStopped());
        // A restarted screen reconciles the cache and keeps the flag of a file that is there.
        screen.pause().stop().start().resume();
        Field task = Audio366904.class.getDeclaredField("cacheSyncTask");
        task.setAccessible(true);
        host.waitFor(() -> task.get(screen.get()) != null
                && ((AsyncTask<?, ?, ?>) task.get(screen.get())).getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(cache.hasCached(song));
        // Progress set to 5000 must be reset to 0 by the menu's restart of the track.
        cache.updateProgress(song, 5000);
        AppHost.pick(screen.get(), 0, "Play from the start");
        assertEquals(0, cache.getCacheItem(song).progress);
        AppHost.pick(screen.get(), 0, "Delete download");
        // The screen stops and the service goes before the delete ends; its map still records it.
        screen.pause().stop();
        // The map is held before onDestroy, so the wait checks the object that the finishing
        // delete updates.
        AudioCacheMap map = cache.cacheMap;
        cache.onDestroy();
        host.waitFor(() -> !map.isCached(song));
        assertFalse(file.exists());
    }

    @Test
    public void cancelStopsOnlyTheRunningDownloadAndHtmlIsAnError() throws Exception {
        start("page.wav", "slow.wav", "song.wav");
        String slow = url("slow.wav");
        AppHost.pick(screen.get(), 0, "Download");
        // The page reply is text/html, which the cache treats as an error rather than a download.
        waitForStatus(url("page.wav"), CacheItem.Status.ERROR);
        AppHost.pick(screen.get(), 1, "Download");
        // The path the cache uses for the slow URL; a partial file should appear there once its
        // first 1000 bytes arrive.
        File file = new File(cache.cacheMap.createPath(slow));
        host.waitFor(() -> cache.getCacheItem(slow).status == CacheItem.Status.DOWNLOADING && file.exists());
        // song.wav is queued behind the running slow download.
        AppHost.pick(screen.get(), 2, "Download");
        AppHost.pick(screen.get(), 1, "Cancel download");
        waitForStatus(slow, CacheItem.Status.CANCELLED);
        // Released only after the cancel, so the slow reply ends on a download that has already
        // stopped; song.wav must still follow it.
        release.countDown();
        waitForStatus(url("song.wav"), CacheItem.Status.DOWNLOADED);
        // The cancelled download's partial file is removed.
        host.waitFor(() -> !file.exists());
    }

    @Test
    public void cancellingAQueuedDownloadSkipsItWithoutAnError() throws Exception {
        start("slow.wav", "song.wav");
        String song = url("song.wav");
        listen("song.gururandawa.isharetere.FileDownloader.broadcast.ERROR");
        AppHost.pick(screen.get(), 0, "Download");
        waitForStatus(url("slow.wav"), CacheItem.Status.DOWNLOADING);
        AppHost.pick(screen.get(), 1, "Download");
        // song.wav is still waiting behind slow.wav, so the cancel reaches a queued request, not
        // the running one.
        AppHost.pick(screen.get(), 1, "Cancel download");
        // Delivers the queued intents now, so the CANCEL is handled before the slow download ends.
        host.runStartedServices();
        release.countDown();
        waitForStatus(url("slow.wav"), CacheItem.Status.DOWNLOADED);
        waitForStatus(song, CacheItem.Status.CANCELLED);
        assertFalse(new File(cache.cacheMap.createPath(song)).exists());
        // The row offers a download again; it runs after the CANCEL intent, which sent no error.
        AppHost.pick(screen.get(), 1, "Download");
        waitForStatus(song, CacheItem.Status.DOWNLOADED);
        // No ERROR broadcast came, neither for the skipped request nor for the second download.
        assertTrue(received.isEmpty());
    }

    @Test
    public void cacheFilesSaveLoadAndMergeTheLegacyFile() throws Exception {
        String legacy = "Audio366904_cache.dat";
        String old = url("old.mp3");
        // A map written in the older per-screen file, with the old URL cached at "/old.mp3".
        AudioCacheMap map = new AudioCacheMap(null);
        map.setCached(old, true);
        map.setPath(old, "/old.mp3");
        AudioCacheService.putCacheMap(legacy, map);
        // AudioCacheSaver writes the static map under the legacy name to the app's files; the wait
        // ends once the file exists.
        host.app.startService(new Intent(host.app, AudioCacheSaver.class).putExtra(X + "FILENAME", legacy));
        host.waitFor(() -> host.app.getFileStreamPath(legacy).exists());
        // Cleared so the data can only come back from the file on disk.
        AudioCacheService.putCacheMap(legacy, null);
        start("song.wav");
        // Starting the screen must merge the legacy file's entry into the current map and then
        // delete the legacy file.
        host.waitFor(() -> cache.isTracked(old) && !host.app.getFileStreamPath(legacy).exists());
        host.app.startService(new Intent("song.gururandawa.isharetere.AudioCache.action.SAVE_CACHE", null,
                host.app, AudioCacheService.class));
        host.waitFor(() -> host.app.getFileStreamPath("audio_cache.dat").exists());
        // Loaded back, the file's record stays over the one changed since.
        cache.setItemCached(old, false);
        AudioCacheMap before = cache.cacheMap;
        // Cleared so LOAD_CACHE reads the file instead of reusing the static map.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        host.app.startService(new Intent("song.gururandawa.isharetere.AudioCache.action.LOAD_CACHE", null,
                host.app, AudioCacheService.class));
        // The load replaces cacheMap with a new object, so the wait ends on the reference
        // changing.
        host.waitFor(() -> cache.cacheMap != before);
        assertTrue(cache.hasCached(old));
        assertEquals("/old.mp3", cache.getCachePath(old));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        start("slow.wav");
        String slow = url("slow.wav");
        listen("song.gururandawa.isharetere.AudioCache.broadcast.DOWNLOADED");
        AppHost.pick(screen.get(), 0, "Download");
        waitForStatus(slow, CacheItem.Status.DOWNLOADING);
        // The download started while "audio_cache.dat" was current; switching files mid-download
        // checks where the finished record goes.
        cache.setCurrentFile("other.dat");
        release.countDown();
        host.waitFor(() -> !received.isEmpty());
        // Read from disk, the original file holds the finished download, and its path equals the
        // TO_PATH the broadcast reported.
        AudioCacheMap saved = AudioCacheMap.load(host.app, "audio_cache.dat");
        assertTrue(saved.isCached(slow) && saved.getStatus(slow) == CacheItem.Status.DOWNLOADED);
        assertEquals(saved.getPath(slow), received.get(0).getStringExtra(X + "TO_PATH"));
        assertFalse(cache.isTracked(slow));
        // An error for a download tagged with the previous file still ends the foreground.
        cache.downloadFile(url("page.wav"));
        cache.setCurrentFile("third.dat");
        host.waitFor(() -> shadowOf(cache).isForegroundStopped());
    }

    private Intent got(String action, String name) {
        for (Intent intent : received) {
            // Returns the first received intent whose action ends with the given name and whose
            // FROM_URI is that server file, or null if none came.
            if (intent.getAction().endsWith(action) && url(name).equals(intent.getStringExtra(X + "FROM_URI"))) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void fileDownloaderReportsProgressAndErrorsAndIgnoresAStaleCancel() throws Exception {
        String broadcast = "song.gururandawa.isharetere.FileDownloader.broadcast.";
        listen(broadcast + "PROGRESS", broadcast + "DOWNLOADED", broadcast + "CANCELLED", broadcast + "ERROR");
        File dir = host.app.getFilesDir();
        // All three requests carry timestamp 1000; song.wav's target is a folder, the others are
        // full file paths.
        for (String name : new String[]{"song.wav", "missing.wav", "slow.wav"}) {
            host.app.startService(new Intent(host.app, FileDownloader.class).putExtra(X + "FROM_URI", url(name))
                    .putExtra(X + "TO_PATH", name.equals("song.wav") ? dir.getPath() : dir + "/" + name)
                    .putExtra(X + "TIMESTAMP", 1000L));
        }
        // Waits until three broadcasts have come and the slow file has its first bytes on disk.
        host.waitFor(() -> received.size() == 3 && new File(dir, "slow.wav").exists());
        // With a 1000-byte body, the reported progress and total are both 1000.
        assertEquals(1000L, got("PROGRESS", "song.wav").getLongExtra(X + "PROGRESS_BYTES", 0));
        assertEquals(1000L, got("PROGRESS", "song.wav").getLongExtra(X + "TOTAL_BYTES", 0));
        // A folder as the target takes the file name from the URI.
        assertEquals(dir + "/song.wav", got("DOWNLOADED", "song.wav").getStringExtra(X + "TO_PATH"));
        assertTrue(got("ERROR", "missing.wav").getStringExtra(X + "ERROR_MESSAGE").contains("404"));
        // A cancel older than the running request is ignored.
        host.app.startService(new Intent("song.gururandawa.isharetere.FileDownloader.action.CANCEL", null,
                host.app, FileDownloader.class).putExtra(X + "FROM_URI", url("slow.wav")).putExtra(X + "TIMESTAMP", 900L));
        host.runStartedServices();
        release.countDown();
        host.waitFor(() -> got("DOWNLOADED", "slow.wav") != null);
        assertNull(got("CANCELLED", "slow.wav"));
        // The ignored cancel lets the slow file reach its full 3 << 20 bytes.
        assertEquals(3 << 20, new File(dir, "slow.wav").length());
    }
}
