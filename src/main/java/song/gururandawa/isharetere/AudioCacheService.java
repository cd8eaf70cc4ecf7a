/*
 * Keeps the app's audio cache index in memory as an AudioCacheMap and drives the separate loader,
 * saver, downloader and updater services that read, write and fill it. Callers reach it through
 * start intents handled in onStartCommand or through the public methods on a bound instance.
 * Results come back as local broadcasts caught by four inner receivers, which update the map and
 * send AudioCache broadcasts on to the rest of the app. Status changes stamp lastChangeTime and
 * saver replies stamp lastSaveTime, so saveIfChanged writes the index only after a change.
 * Downloads run with the service in the foreground, counted by activeDownloads and
 * pendingDownloads; the last one to end saves the index and removes the notification.
 */
package song.gururandawa.isharetere;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheEventSink {

    /**
     * Used both for the channel created in onCreate and for the notification builder, so download
     * notifications land on that low-importance channel.
     */
    protected static final String DOWNLOAD_CHANNEL_ID = "audio_cache";
    /**
     * Private preferences file that holds the notfound_ flags written by markNotFound and read by
     * isNotFound.
     */
    protected static final String PREFS_FILE_NAME = "AudioCacheService";
    /**
     * Receives each status change after the STATUS_CHANGE broadcast has been sent; null means no
     * one is called.
     */
    private CacheEventSink.Listener externalListener;
    /**
     * Installed on every map that becomes current (in onCreate, setCurrentCache and
     * merge-and-delete loads), so any status change in the current index marks it unsaved, goes
     * out as a STATUS_CHANGE broadcast and then reaches externalListener.
     */
    private Listener statusListener = new Listener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            // Stamped before broadcasting, so anything the broadcast triggers already sees the
            // index as changed.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(key, status);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Process-wide registry from cache file name to map, created lazily by putCacheMap as a
     * ConcurrentHashMap so it can be read and written from several threads. Null and empty names
     * are never used as keys.
     */
    private static Map<String, AudioCacheMap> audioCaches;
    /**
     * Name the loader was last started for, or empty. startLoader skips a repeat request for this
     * name, and loader cancel and error replies for any other name are ignored.
     */
    private String loadingFilename;
    /**
     * Name a saver is currently running for, or empty. startSaver skips a second save of this
     * name, and saver replies for any other name are ignored.
     */
    private String savingFilename;
    /**
     * Cache file to load once the running save ends; the saver receiver starts its loader and
     * clears it, and startLoader clears it when it loads that name itself. Empty means none.
     */
    private String pendingFilename = "";
    /**
     * Name the current cacheMap belongs to. It is empty until setCurrentFile is first called, and
     * it serves as the save target, the default for SAVE_CACHE and LOAD_CACHE, and the tag put on
     * downloads.
     */
    private String currentFilename = "";
    /**
     * Keys with a download started here or reported as downloading and not yet finished. Created
     * lazily and set back to null whenever it empties, so null and empty both mean none.
     */
    private Set<String> pendingDownloads;
    /**
     * Downloads started by download() and not yet released. It is raised once per start and
     * clamped at zero on release; reaching zero saves the index and ends the foreground state.
     */
    private int activeDownloads;
    /**
     * Given to every map made current, so file deletions the map performs on its own are reported
     * as DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteListener deleteListener =
            new AudioCacheMap.DeleteListener() {

                @Override
                public void onDeleted(String key, String path, boolean success) {
                    // A failed delete produces an ERROR broadcast carrying the key and a message
                    // naming the path, not a DELETED one.
                    if (success) {
                        broadcastDeleted(key, path);
                    } else {
                        broadcastErrorMessage(key,
                                getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * The index in use. It is replaced on file switches and merges and set to null in onDestroy,
     * which is why every public accessor checks it first.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    private NotificationManager notificationManager;
    LocalBroadcastManager broadcastManager;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Wall-clock milliseconds of the last status change, load or merge. Example: a change at 1000
     * and a save reply at 900 give 1000 > 900, so saveIfChanged starts a save.
     */
    private long lastChangeTime;
    /**
     * Stamped when a saver reports SAVED for the name being saved. It starts at 0, so any change
     * before the first save counts as unsaved.
     */
    private long lastSaveTime;

    /**
     * Adds or replaces the registry entry for a name, or removes it when cache is null; a null or
     * empty name does nothing. The registry is created here on first use.
     */
    public static void putCacheMap(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (audioCaches == null) {
                audioCaches = new ConcurrentHashMap<>();
            }
            if (audioCaches != null) {
                if (cache != null) {
                    audioCaches.put(filename, cache);
                } else {
                    audioCaches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null when the name is null or empty, when nothing was ever registered, or when the
     * name has no entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0) {
            if (audioCaches != null) {
                cache = audioCaches.get(filename);
            }
        }
        return cache;
    }

    /**
     * Records in private preferences that a cache file is gone or already merged, so that
     * mergeAndDelete skips it from then on. The flag outlives the process, and nothing in this
     * class clears it.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs =
                    context.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Each bind gets a new ServiceBinder built around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Maps start-intent actions onto the same methods bound clients call. SAVE_CACHE and
     * LOAD_CACHE fall back to currentFilename when the FILENAME extra is missing or empty.
     * START_NOT_STICKY means the system does not recreate the service to redeliver these commands
     * after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("song.gururandawa.isharetere.AudioCache.action.START")) {
        } else if (action.equals("song.gururandawa.isharetere.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("song.gururandawa.isharetere.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Example: with ONLY_IF_CHANGED false the save always starts; with it true,
            // lastChangeTime 1000 and lastSaveTime 2000, the save is skipped.
            if (!intent.getBooleanExtra("song.gururandawa.isharetere.extra.ONLY_IF_CHANGED", false)
                    || isChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("song.gururandawa.isharetere.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("song.gururandawa.isharetere.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals("song.gururandawa.isharetere.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("song.gururandawa.isharetere.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("song.gururandawa.isharetere.extra.FROM_URI");
            boolean overwrite =
                    intent.getBooleanExtra("song.gururandawa.isharetere.extra.OVERWRITE", false);
            boolean autoplay =
                    intent.getBooleanExtra("song.gururandawa.isharetere.extra.AUTOPLAY", false);
            // The AUTOPLAY_INTENT extra may be absent; the resulting null is passed on, and
            // download then leaves it off the downloader intent.
            PendingIntent autoplayIntent = intent.getParcelableExtra("song.gururandawa.isharetere.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("song.gururandawa.isharetere.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("song.gururandawa.isharetere.extra.FROM_URI");
            // The boolean result of deleteCached is not used for start commands; the outcome is
            // reported only through broadcasts.
            deleteCached(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sets up the notification channel, makes sure a usable map is current, and registers the four
     * receivers on the local broadcast manager. Local broadcasts sent while no receiver is
     * registered are dropped, so the receivers must exist before any loader, saver or download
     * reports back.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; older versions use the channel id
        // only as a builder argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(DOWNLOAD_CHANNEL_ID, getString(
                            R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Download progress is hidden on the lock screen and raises no badge, light or
            // vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer already built a map. It is rebuilt here only if it was cleared or
        // is the shared EMPTY instance, so the statusListener assignment below never goes onto
        // that shared object.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // Set here because the field initializer passes only deleteListener to the map.
        cacheMap.statusListener = statusListener;
        // Each receiver is created only if absent, and onDestroy unregisters and nulls them all,
        // so a later onCreate registers fresh ones.
        if (downloaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("song.gururandawa.isharetere.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("song.gururandawa.isharetere.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("song.gururandawa.isharetere.FileDownloader.broadcast.PROGRESS");
            filter.addAction("song.gururandawa.isharetere.FileDownloader.broadcast.CANCELLED");
            filter.addAction("song.gururandawa.isharetere.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("song.gururandawa.isharetere.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("song.gururandawa.isharetere.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("song.gururandawa.isharetere.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("song.gururandawa.isharetere.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("song.gururandawa.isharetere.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("song.gururandawa.isharetere.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("song.gururandawa.isharetere.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("song.gururandawa.isharetere.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("song.gururandawa.isharetere.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("song.gururandawa.isharetere.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * The receivers are removed first, then a final save is started if anything changed, and then
     * the map's listeners are detached. The map can stay in the static registry after this service
     * is gone, and the detach keeps its callbacks from reaching a destroyed service. With the
     * receivers gone, this instance does not see the saver's reply.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // Public methods treat a null map as empty, so calls that arrive after this point get
        // default results.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Asks the loader to read another cache file in MERGE_AND_DELETE mode;
     * AudioCacheLoaderReceiver then merges it into the current map and deletes the file. Nothing
     * happens for an empty name, the current file or a file already flagged not found. newFilename
     * must be non-null. Because loadingFilename is not set, this load neither blocks a normal load
     * nor is blocked by one.
     */
    public void mergeAndDelete(String newFilename) {
        if (newFilename.length() > 0) {
            if (!isNotFound(newFilename)) {
                if (!newFilename.equals(currentFilename)) {
                    // Start loader to merge the file into the current cache
                    // and delete it
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("song.gururandawa.isharetere.extra.FILENAME",
                            newFilename);
                    intent.putExtra("song.gururandawa.isharetere.extra.MERGE_AND_DELETE",
                            true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Forwards a progress value to the current map; it is ignored once onDestroy has cleared the
     * map.
     */
    public void updateProgress(String itemId, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(itemId, progress);
        }
    }

    /**
     * Switches the current index to another cache file, and must be given a non-null name; an
     * empty or unchanged name does nothing. With a current name, the current map is registered and
     * saved under it, then the new file becomes current without merging. With no current name yet,
     * entries gathered before any file was chosen are merged into the new file's map. Example:
     * current "" then "a" merges; current "a" then "b" saves "a" and switches to "b".
     */
    public void setCurrentFile(String newFilename) {
        if (newFilename.length() > 0) {
            if (cacheMap != null) {
                if (newFilename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename != null && currentFilename.length() > 0) {
                    // Save the current cache under its file name
                    putCacheMap(currentFilename, cacheMap);
                    // putCacheMap runs first so the map stays reachable under the old name even
                    // when a save of that name is already running and startSaver returns early.
                    startSaver(currentFilename, cacheMap);
                } else {
                    // Switch to the new cache, merging the current cache
                    // into it.
                    setCurrentCache(newFilename, true);
                    return;
                }
            }
            // Switch to the new cache without merging
            setCurrentCache(newFilename, false);
        }
    }

    /**
     * False when there is no map or the map does not know the key.
     */
    public boolean isTracked(String key) {
        boolean tracked = false;
        if (cacheMap != null) {
            tracked = cacheMap.contains(key);
        }
        return tracked;
    }

    /**
     * CacheItem.empty() is returned only when there is no map; otherwise the result comes from
     * getItem unchanged.
     */
    public CacheItem getCacheItem(String key) {
        CacheItem item = null;
        if (cacheMap != null) {
            item = cacheMap.getItem(key);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    public void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public void setItemCached(String key, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(key, cached);
        }
    }

    /**
     * False when there is no map; otherwise the map's cached flag for the key.
     */
    public boolean hasCached(String key) {
        boolean cached = false;
        if (cacheMap != null) {
            cached = cacheMap.isCached(key);
        }
        return cached;
    }

    /**
     * Empty when there is no map; otherwise the map's stored path, which download fills in before
     * the transfer starts.
     */
    public String getCachePath(String key) {
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getPath(key);
        }
        return path;
    }

    /**
     * Plain download: no overwrite, no autoplay and no autoplay intent.
     */
    public boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the key is already being downloaded, when a cached copy is still on disk
     * (reported as ALREADY_IN_CACHE), or when a new download was started. Returns false when there
     * is no map, the URI is null or empty, or CachePrefs reports the cache as not writable. A
     * cached entry whose file has vanished falls through and is downloaded again.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoplay,
                            PendingIntent autoplayIntent) {
        boolean downloadStarted = false;
        // A second request for a key still in pendingDownloads starts nothing and does not raise
        // activeDownloads.
        if (isPending(fromUri)) {
            downloadStarted = true;
        } else {
            if (cacheMap != null) {
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath;
                    // overwrite decides only whether an existing cached copy can short-circuit the
                    // request; the downloader itself is always sent OVERWRITE false below.
                    if (!overwrite && cacheMap.isCached(fromUri)) {
                        toPath = cacheMap.getPath(fromUri);
                        if (new File(toPath).exists()) {
                            cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                            Intent intent = new Intent();
                            intent.setAction("song.gururandawa.isharetere.AudioCache.broadcast.ALREADY_IN_CACHE");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("song.gururandawa.isharetere.extra.FROM_URI", fromUri);
                            intent.putExtra("song.gururandawa.isharetere.extra.TO_PATH", toPath);
                            broadcastManager.sendBroadcast(intent);
                            downloadStarted = true;
                        }
                    }
                    if (!downloadStarted) {
                        if (CachePrefs.isCacheWritable()) {
                            // Status and path go into the map before the downloader starts, so
                            // getCachePath already returns the target path while the transfer
                            // runs.
                            cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                            // The cache directory is created on demand; mkdirs returning false
                            // because it already exists does not stop the download.
                            new File(cacheMap.getDirectory()).mkdirs();
                            toPath = cacheMap.createPath(fromUri);
                            cacheMap.setPath(fromUri, toPath);
                            Intent intent =
                                    new Intent(this, FileDownloader.class);
                            intent.putExtra("song.gururandawa.isharetere.extra.FROM_URI",
                                    fromUri);
                            intent.putExtra("song.gururandawa.isharetere.extra.TO_PATH",
                                    cacheMap.getPath(fromUri));
                            intent.putExtra("song.gururandawa.isharetere.extra.ACCEPT_HEADER",
                                    "audio/*");
                            intent.putExtra("song.gururandawa.isharetere.extra.AUTOPLAY",
                                    autoplay);
                            // The download is tagged with the current file name. If the current
                            // file changes before it ends, FileDownloaderReceiver sees a different
                            // tag and passes the result to AudioCacheUpdater.
                            intent.putExtra("song.gururandawa.isharetere.extra.AUDIO_CACHE_FILENAME",
                                    currentFilename);
                            intent.putExtra("song.gururandawa.isharetere.extra.TIMESTAMP",
                                    System.currentTimeMillis());
                            if (autoplayIntent != null) {
                                intent.putExtra("song.gururandawa.isharetere.extra.AUTOPLAY_INTENT", autoplayIntent);
                            }
                            intent.putExtra("song.gururandawa.isharetere.extra.OVERWRITE",
                                    false);
                            ArrayList<String> unacceptableTypes =
                                    new ArrayList<>();
                            unacceptableTypes.add("text/html");
                            intent.putStringArrayListExtra("song.gururandawa.isharetere.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                            // The shared builder is reused; its content text is blanked because
                            // the file name only arrives with later PROGRESS replies.
                            Notification notification =
                                    getNotificationBuilder()
                                            .setContentText("")
                                            .build();
                            // Counted before the service is started so every release in the
                            // receivers has a matching increment. Example: two downloads give 2;
                            // the first finishing leaves 1 and the notification stays; the second
                            // brings it to 0, saves the index and removes the notification.
                            activeDownloads++;
                            // PROGRESS updates use the same notification id, so they replace this
                            // notification instead of adding new ones.
                            startForeground(R.id.audio_download_notification, notification);
                            startService(intent);
                            // Tracked after the start, so a repeat request for this key now
                            // returns early through isPending.
                            trackDownload(fromUri);
                            downloadStarted = true;
                        }
                    }
                }
            }
        }
        return downloadStarted;
    }

    /**
     * Sends a CANCEL command to the downloader only for keys that are QUEUED or DOWNLOADING in the
     * current map; other states are left alone. The outcome arrives as a CANCELLED broadcast that
     * FileDownloaderReceiver handles, releasing the counter there.
     */
    public void cancelDownload(String fromUri) {
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItem.Status status = cacheMap.getStatus(fromUri);
                if (status == CacheItem.Status.QUEUED ||
                        status == CacheItem.Status.DOWNLOADING) {
                    Intent intent =
                            new Intent("song.gururandawa.isharetere.FileDownloader.action.CANCEL",
                                    null, getApplicationContext(),
                                    FileDownloader.class);
                    intent.putExtra("song.gururandawa.isharetere.extra.FROM_URI", fromUri);
                    intent.putExtra("song.gururandawa.isharetere.extra.TIMESTAMP",
                            System.currentTimeMillis());
                    intent.putExtra("song.gururandawa.isharetere.extra.AUDIO_CACHE_FILENAME",
                            currentFilename);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true when there is no file to remove (empty path), when a background delete was
     * started, or when the file was already gone. Returns false when there is no map, the URI is
     * null or empty, the cache is not writable, or the key is not marked cached. With an empty
     * path the entry is left as it is.
     */
    public boolean deleteCached(final String fromUri) {
        boolean res = false;
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (CachePrefs.isCacheWritable()) {
                    if (cacheMap.isCached(fromUri)) {
                        final String toPath = cacheMap.getPath(fromUri);
                        if (toPath == null || toPath.length() == 0) {
                            res = true;
                        } else {
                            if (new File(toPath).exists()) {
                                // The cached flag is cleared only after the file delete reports
                                // success. A failed delete leaves the flag set and broadcasts an
                                // error. The map is kept for the callback, which may come after
                                // onDestroy has let go of it.
                                final AudioCacheMap map = cacheMap;
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onFinished(boolean success) {
                                        if (success) {
                                            map.setCached(fromUri, false);
                                            map.setStatus(fromUri, CacheItem.Status.READY);
                                            broadcastDeleted(fromUri, toPath);
                                        } else {
                                            broadcastErrorMessage(fromUri,
                                                    getString(R.string.unable_to_delete_file, toPath));
                                        }
                                    }
                                }).execute(toPath);
                                res = true;
                            } else {
                                // The file is already gone, so the entry is only marked uncached
                                // and READY, with no DELETED broadcast.
                                cacheMap.setCached(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                res = true;
                            }
                        }
                    }
                }
            }
        }
        return res;
    }

    /**
     * Saves under the given name even when nothing changed; used by SAVE_CACHE.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Saves under currentFilename only when a change is newer than the last save. With no current
     * file it does nothing, because startSaver rejects an empty name.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSaver(currentFilename, cacheMap);
        }
    }


    /**
     * Makes the map registered for a name current. If none is registered, an empty map is created,
     * registered and made current at once, and the loader is started to fill it; merge is ignored
     * then. If one exists, it gets this service's listeners and, when merge is set, takes in the
     * previous current map. currentFilename is updated in both cases.
     */
    private void setCurrentCache(String newFilename,
                                 boolean merge) {
        AudioCacheMap newMap = getCacheMap(newFilename);
        if (newMap == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            // Registering the placeholder before loading lets getCacheMap find a map for this name
            // while the load runs.
            putCacheMap(newFilename, cacheMap);
            startLoader(newFilename);
        } else {
            newMap.deleteListener = deleteListener;
            newMap.statusListener = statusListener;
            if (merge) {
                if (cacheMap != null) {
                    if (newMap != cacheMap) {
                        newMap.merge(cacheMap);
                    }
                }
            }
            cacheMap = newMap;
        }
        currentFilename = newFilename;
    }

    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Reads the flag set by markNotFound; an empty name is never flagged. filename must be
     * non-null.
     */
    private boolean isNotFound(String filename) {
        boolean notfound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs =
                    getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
            if (prefs != null) {
                notfound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notfound;
    }

    /**
     * Starts the saver for a name unless that name is already being saved. The map is registered
     * first because the saver intent carries only the name. Example: two saves of "a" before its
     * reply start one saver; a save of "b" while "a" runs starts another, and the later reply for
     * "a" is ignored because savingFilename is now "b".
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(savingFilename)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    putCacheMap(filename, cache);
                    intent.putExtra("song.gururandawa.isharetere.extra.FILENAME", filename);
                    savingFilename = filename;
                    // ContextCompat calls startForegroundService on Android O and up and
                    // startService below it.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * A null or empty name, or the name already loading, does nothing. Loading a name that was
     * pending clears the pending marker, so the saver receiver does not start that load a second
     * time.
     */
    private void startLoader(String newFilename) {
        if (newFilename != null && newFilename.length() > 0) {
            if (!newFilename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("song.gururandawa.isharetere.extra.FILENAME", newFilename);
                loadingFilename = newFilename;
                startService(intent);
                if (newFilename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Built once and reused for the first foreground notification and for every progress update,
     * so settings made on it carry over from one notification to the next.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), DOWNLOAD_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        }
        return notificationBuilder;
    }

    /**
     * A null key or no set means not pending.
     */
    private boolean isPending(String key) {
        boolean pending = false;
        if (pendingDownloads != null && key != null) {
            pending = pendingDownloads.contains(key);
        }
        return pending;
    }

    /**
     * The set keeps one entry per key, so the DOWNLOADING report for a key that download() already
     * tracked adds nothing.
     */
    private void trackDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * The status is sent as its enum name under STATUS and the key under FILE.
     */
    private void broadcastStatusChanged(String key,
                                        CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("song.gururandawa.isharetere.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("song.gururandawa.isharetere.extra.STATUS", status.name());
        intent.putExtra("song.gururandawa.isharetere.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells the app a cache file was loaded or merged; sent after the map change, so receivers
     * already see the result.
     */
    private void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("song.gururandawa.isharetere.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("song.gururandawa.isharetere.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for cancelled loads and saves alike; only the file name tells them apart.
     */
    private void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("song.gururandawa.isharetere.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("song.gururandawa.isharetere.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for every finished download, whether it was recorded in the current map or by the
     * updater.
     */
    private void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("song.gururandawa.isharetere.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("song.gururandawa.isharetere.extra.FROM_URI", key);
        intent.putExtra("song.gururandawa.isharetere.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the key and the path that was removed, both from the map's own deletions and from
     * deleteCached.
     */
    private void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("song.gururandawa.isharetere.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("song.gururandawa.isharetere.extra.FROM_URI", key);
        intent.putExtra("song.gururandawa.isharetere.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as broadcastError but with a message and the affected key or file.
     */
    void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("song.gururandawa.isharetere.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("song.gururandawa.isharetere.extra.ERROR_MESSAGE", message);
        intent.putExtra("song.gururandawa.isharetere.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error: FILE is empty and no ERROR_MESSAGE is set.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("song.gururandawa.isharetere.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("song.gururandawa.isharetere.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles AudioCacheLoader replies for both normal loads started by startLoader and
     * merge-and-delete loads started by mergeAndDelete, told apart by the MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String filename;
            String action = intent.getAction();
            if ("song.gururandawa.isharetere.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("song.gururandawa.isharetere.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent
                            .getBooleanExtra("song.gururandawa.isharetere.extra.MERGE_AND_DELETE",
                                    false)) {
                        AudioCacheMap map = null;
                        if (filename != null && filename.length() > 0) {
                            // The current file is never merged into itself; for it map stays null
                            // and the reply is dropped.
                            if (!filename.equals(currentFilename)) {
                                map = getCacheMap(filename);
                            }
                        }
                        if (map != null) {
                            map.deleteListener = deleteListener;
                            map.statusListener = statusListener;
                            if (map != cacheMap) {
                                if (cacheMap != null) {
                                    // The loaded map absorbs the current map's entries and then
                                    // replaces it as the current map.
                                    map.merge(cacheMap);
                                }
                            }
                            cacheMap = map;
                            // Registered under the current name, so that name's registry entry now
                            // points at the merged map and the next save writes the merged result.
                            putCacheMap(currentFilename, cacheMap);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory; the delete runs in the background and its result is
                            // ignored.
                            File file = getFileStreamPath(filename);
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                new FileDeleteTask(
                                        new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onFinished(boolean success) {
                                                // Nothing to do
                                            }
                                        }
                                ).execute(path);
                            }
                            // Flagged so a later mergeAndDelete for this name is skipped even
                            // though its file is gone.
                            markNotFound(AudioCacheService.this, filename);
                            if (audioCaches != null) {
                                audioCaches.remove(filename);
                            }
                            // Marks the index as changed so saveIfChanged writes the merge out.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A normal load is applied only while its file is still current; a reply
                        // for a file that is no longer current is ignored.
                        if (filename.equals(currentFilename)) {
                            // The merge folds the placeholder made when the load began, with any
                            // changes since, into the map registered for the name; if the
                            // registered map is that same placeholder, nothing is merged.
                            setCurrentCache(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            // Stamped as a change so the loaded and merged index counts as
                            // unsaved.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("song.gururandawa.isharetere.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename =
                        intent.getStringExtra("song.gururandawa.isharetere.extra.FILENAME");
                // Only the load in flight counts; a cancel for any other name is ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("song.gururandawa.isharetere.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename =
                        intent.getStringExtra("song.gururandawa.isharetere.extra.FILENAME");
                if (intent
                        .getBooleanExtra("song.gururandawa.isharetere.extra.MERGE_AND_DELETE",
                                false)) {
                    // A missing merge source is flagged so mergeAndDelete does not ask for it
                    // again; nothing is broadcast.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("song.gururandawa.isharetere.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename =
                        intent.getStringExtra("song.gururandawa.isharetere.extra.FILENAME");
                // Errors from merge-and-delete loads are dropped without a broadcast.
                if (!intent
                        .getBooleanExtra("song.gururandawa.isharetere.extra.MERGE_AND_DELETE",
                                false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Closes the save started by startSaver. Each outcome for the matching name clears
     * savingFilename and starts any pending load, so a load queued behind a save runs once it
     * ends, whatever the result. Only SAVED moves lastSaveTime, so after a cancelled or failed
     * save the index still counts as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String filename;
            String action = intent.getAction();
            if ("song.gururandawa.isharetere.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("song.gururandawa.isharetere.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent resultIntent = new Intent();
                    resultIntent.setAction("song.gururandawa.isharetere.AudioCache.broadcast.SAVED");
                    resultIntent.addCategory(
                            Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra("song.gururandawa.isharetere.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(resultIntent);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("song.gururandawa.isharetere.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("song.gururandawa.isharetere.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("song.gururandawa.isharetere.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("song.gururandawa.isharetere.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads recorded in a cache file other than the
     * current one. Replies for keys still in pendingDownloads release the download counter; a
     * SAVED reply always goes out as DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String key;
            String path;
            String action = intent.getAction();
            if ("song.gururandawa.isharetere.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("song.gururandawa.isharetere.extra.KEY");
                if (key != null && key.length() > 0) {
                    path = intent.getStringExtra("song.gururandawa.isharetere.extra.PATH");
                    if (intent.getBooleanExtra("song.gururandawa.isharetere.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("song.gururandawa.isharetere.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored; the download still counts
                                // as finished.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // If FileDownloaderReceiver already handled the key through the current map,
                    // the key is no longer pending and the counter is not lowered a second time.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("song.gururandawa.isharetere.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("song.gururandawa.isharetere.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Clamped at zero because keys added by the DOWNLOADING handler were never
                        // counted, so a release can find the counter already at 0.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("song.gururandawa.isharetere.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("song.gururandawa.isharetere.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors FileDownloader replies into the current map and the notification. A reply is applied
     * to the current map when its download was tagged with the current file name or the key is
     * already in that map; finished downloads tagged with another file are also passed to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String audioCacheFilename;
            String fromUri;
            String toPath;
            boolean autoplay;
            PendingIntent autoplayIntent;
            boolean releaseService;
            String errorMessage;
            long progressBytes;
            long totalBytes;
            int lastSlash;
            String displayName;
            String action = intent.getAction();
            audioCacheFilename =
                    intent.getStringExtra("song.gururandawa.isharetere.extra.AUDIO_CACHE_FILENAME");
            // True only when the tag equals the current name. Example: a download started under
            // "a" reports after a switch to "b", so this is false.
            boolean currentFile =
                    audioCacheFilename != null
                            && audioCacheFilename.equals(currentFilename);
            if ("song.gururandawa.isharetere.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri =
                        intent.getStringExtra("song.gururandawa.isharetere.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // cacheMap is read without a null check; onDestroy unregisters the receivers
                    // before it clears the map.
                    if (currentFile ||
                            cacheMap.contains(fromUri)) {
                        toPath =
                                intent.getStringExtra("song.gururandawa.isharetere.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Re-adding a key that download() already tracked has no effect.
                        trackDownload(fromUri);
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("song.gururandawa.isharetere.AudioCache.broadcast.DOWNLOADING");
                        resultIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra("song.gururandawa.isharetere.extra.FROM_URI",
                                fromUri);
                        resultIntent.putExtra("song.gururandawa.isharetere.extra.TO_PATH",
                                toPath);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                }
            }
            if ("song.gururandawa.isharetere.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri =
                        intent.getStringExtra("song.gururandawa.isharetere.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile ||
                            cacheMap.contains(fromUri)) {
                        toPath =
                                intent.getStringExtra("song.gururandawa.isharetere.extra.TO_PATH");
                        // The cached flag is set before the status changes, so anything reacting
                        // to the DOWNLOADED status already sees the entry as cached.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        autoplay = intent.getBooleanExtra("song.gururandawa.isharetere.extra.AUTOPLAY", false);
                        if (autoplay) {
                            autoplayIntent = intent.getParcelableExtra("song.gururandawa.isharetere.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the key is removed from pendingDownloads below, because
                        // the removal would make isPending false. Example: a key pending since
                        // download() gives true and lowers the counter; a key that is only in the
                        // map, with another file's tag and not pending, gives false.
                        releaseService =
                                currentFile || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (releaseService) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!currentFile) {
                        // The download belongs to another cache file: let the
                        // updater record it there
                        toPath =
                                intent.getStringExtra("song.gururandawa.isharetere.extra.TO_PATH");
                        // Forwarded only when file name, key and path are all present. The
                        // downloader's extras are copied and KEY and PATH are added. This also
                        // runs when the key was just recorded in the current map above.
                        if (audioCacheFilename != null
                                && audioCacheFilename.length() > 0) {
                            if (fromUri != null && fromUri.length() > 0) {
                                if (toPath != null && toPath.length() > 0) {
                                    Intent updateIntent = new Intent(
                                            "song.gururandawa.isharetere.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null, getApplicationContext(),
                                            AudioCacheUpdater.class
                                    );
                                    if (intent != null) {
                                        updateIntent.putExtras(intent.getExtras());
                                    }
                                    updateIntent.putExtra("song.gururandawa.isharetere.extra.AUDIO_CACHE_FILENAME",
                                            audioCacheFilename);
                                    updateIntent.putExtra("song.gururandawa.isharetere.extra.KEY", fromUri);
                                    updateIntent.putExtra("song.gururandawa.isharetere.extra.PATH", toPath);
                                    // Started through ContextCompat, so Android O and up get
                                    // startForegroundService.
                                    ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                                }
                            }
                        }
                    }
                }
            } else if ("song.gururandawa.isharetere.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri =
                        intent.getStringExtra(
                                "song.gururandawa.isharetere.extra.FROM_URI"
                        );
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || cacheMap.contains(fromUri)) {
                        progressBytes = intent
                                .getLongExtra("song.gururandawa.isharetere.extra.PROGRESS_BYTES",
                                        0
                                );
                        totalBytes = intent
                                .getLongExtra("song.gururandawa.isharetere.extra.TOTAL_BYTES", 0);
                        toPath =
                                intent.getStringExtra("song.gururandawa.isharetere.extra.TO_PATH");
                        // Example: "/x/y/song.mp3" gives "song.mp3"; a path with only backslashes,
                        // such as "a\\b.mp3", gives "b.mp3"; a path with no separator is shown
                        // whole; a null path leaves the text empty.
                        displayName = "";
                        if (toPath != null) {
                            lastSlash = toPath.lastIndexOf('/');
                            if (lastSlash < 0) {
                                lastSlash = toPath.lastIndexOf('\\');
                            }
                            if (lastSlash >= 0) {
                                displayName = toPath.substring(lastSlash + 1);
                            } else {
                                displayName = toPath;
                            }
                        }
                        Notification notification =
                                getNotificationBuilder()
                                        .setContentText(displayName)
                                        .setProgress((int) totalBytes,
                                                (int) progressBytes, false)
                                        .build();
                        // Posted under the foreground notification's id, so it updates that
                        // notification in place.
                        notificationManager.notify(
                                R.id.audio_download_notification, notification
                        );
                    }
                }
            } else if ("song.gururandawa.isharetere.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri =
                        intent.getStringExtra(
                                "song.gururandawa.isharetere.extra.FROM_URI"
                        );
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || cacheMap.contains(fromUri)) {
                        // The status is changed only for keys the current map knows or for
                        // downloads tagged with the current file.
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    }
                    // A cancel releases the download only for the current file or for a key
                    // still pending here, also one tagged with a file that is no longer current.
                    releaseService =
                            currentFile || isPending(fromUri);
                    if (releaseService) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // The last release saves the index if needed and removes the
                            // notification along with the foreground state.
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("song.gururandawa.isharetere.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri =
                        intent.getStringExtra("song.gururandawa.isharetere.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        errorMessage = intent
                                .getStringExtra("song.gururandawa.isharetere.extra.ERROR_MESSAGE");
                        // A downloader message is passed on with the key; without one,
                        // broadcastError is sent, which carries an empty FILE instead of the key.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction("song.gururandawa.isharetere.AudioCache.broadcast.ERROR");
                            resultIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            resultIntent.putExtra("song.gururandawa.isharetere.extra.ERROR_MESSAGE", errorMessage);
                            resultIntent.putExtra("song.gururandawa.isharetere.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(resultIntent);
                        } else {
                            broadcastError();
                        }
                    }
                    // Like a cancel, an error releases a download still pending here, whichever
                    // file it was tagged with.
                    releaseService =
                            currentFile || isPending(fromUri);
                    if (releaseService) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
