/*
 * Runs playlist requests as an IntentService, so load, expand and save intents are handled one at
 * a time on a worker thread, and each result is announced through local broadcasts. Every step
 * records a PlaylistStatus in a volatile field and also commits it to private shared preferences,
 * which is what the static readStatus and is* helpers query from other components. The static
 * currentPlaylist carries state between requests: a successful load sets it, expand reads it and
 * replaces it with the expanded copy, and save writes it to a file. Cancel intents are intercepted
 * in onStartCommand on the main thread, where they set flags that the worker checks after a load
 * or expand returns.
 */
package song.gururandawa.isharetere;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio366904_PlaylistManager extends IntentService {
    /**
     * Set by a cancel intent on the main thread and read on the worker thread, hence volatile;
     * nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Last value passed to setStatus; error and not-loaded broadcasts send its name, so it must be
     * set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it is shared by every instance of the service in the process and survives between
     * requests; it is not volatile.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the loader of the latest load or save so onStartCommand and onDestroy can mark it
     * cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Holds the expander of the latest expand request so it can be cancelled from onStartCommand
     * or onDestroy.
     */
    private volatile Playlist.PlaylistExpander builder;
    private LocalBroadcastManager broadcaster;

    public Audio366904_PlaylistManager() {
        super("Audio366904_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when the
     * age limit is positive.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio366904_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the same text as ACTION_PREFIX, so callers can build or match the action and
     * broadcast names.
     */
    public static String getActionPrefix() {
        return "song.gururandawa.isharetere.Audio366904.PlaylistManager.";
    }

    /**
     * Returns the loaded playlist, or null when the load was cancelled, failed, was stale or
     * threw; each of these outcomes except cancellation sets its own status, and a cancelled load
     * keeps LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(String filename, long max_age_milliseconds) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        PlaylistStatus newStatus = null;

        if(loader != null) {
            try {
                // Age is measured from the start of this load rather than its end, so a slow load
                // does not make the file look older.
                long starttime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: timestamp 1000 and start 5000 give an age of 4000, which is stale
                    // for a limit of 3000; a timestamp later than the start gives a negative age,
                    // which also counts as stale.
                    long age = starttime - loader.timestamp;
                    if (max_age_milliseconds > 0 &&
                            (age < 0 || age > max_age_milliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                } else {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Only a loaded, in-date playlist reaches this point; AudioService is told about
                // it before the caller broadcasts it.
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(newStatus);
        }

        return playlist;
    }

    /**
     * Reads the same preferences file and key that setStatus writes, and returns UNKNOWN when no
     * status has been stored yet; valueOf throws IllegalArgumentException if the stored text is
     * not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        String statusStr = PlaylistStatus.UNKNOWN.name();
        SharedPreferences prefs =
                context.getSharedPreferences(
                        "song.gururandawa.isharetere.Audio366904.PlaylistManager",
                        Context.MODE_PRIVATE);

        if(prefs != null && prefs.contains(SHARED_PREFS_STATUS_KEY)) {
            statusStr = prefs.getString(SHARED_PREFS_STATUS_KEY, statusStr);
            status = PlaylistStatus.valueOf(statusStr);
        }

        return status;
    }

    /**
     * Sends the current status field, so callers set the error status first; filename and playlist
     * id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if(filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if(playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all lead to ERROR_SAVING and an
     * error broadcast; only a successful save returns early with SAVED and a saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field first, then persists the value; commit writes synchronously on this
     * thread, so readStatus in other components sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences(
                        "song.gururandawa.isharetere.Audio366904.PlaylistManager",
                        Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(
                        SHARED_PREFS_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return  (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here as well as in isExpanding.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return  (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return  (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is left alone while SAVING so that a save in progress is not cut short, but a
     * pending or running expander is cancelled either way.
     */
    @Override
    public void onDestroy() {
        //Signal the builder or loader to stop work ASAP
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(builder != null) {
            if (builder.isPending() || builder.isRunning())
                builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 24 hours when the extra is absent; createLoadIntent always passes
                // 0, which disables the check.
                final long MAX_AGE_MILLISECS =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS);//Initialize to default
                                            //of 24 hours

                if(filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, MAX_AGE_MILLISECS);

                    // Cancellation is checked before the null result, so a cancelled load is
                    // reported as CANCELLED_LOADING through the error broadcast and not as
                    // not-loaded.
                    if(cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else if(playlist != null) {
                        //Broadcast that the current playlist is fresh and ready
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only when a load succeeds; a failed load keeps
                        // the previous one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expands the current playlist with tracks read from four string-array resources,
                // whose ids come from extras and default to 0 when absent.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = Audio366904_PlaylistManager.currentPlaylist;
                Playlist newPlaylist = null;
                String currentPlaylistId = null;

                if(playlistToExpand != null) {
                    currentPlaylistId = playlistToExpand.id;
                    int FILES_RES_ID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int TITLES_RES_ID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int DESCRIPTIONS_RES_ID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int TRACK_TYPES_RES_ID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces no save; a null filename still takes the extra's
                    // value, and savePlaylist then reports ERROR_SAVING.
                    final boolean SAVE_AFTER_EXPANDING =
                            "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before building starts ends the request here with
                    // CANCELLED_EXPANDING.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if(playlistToExpand != null) {
                        Resources resources = null;

                        if((resources = getResources()) != null) {
                            // The new playlist keeps the id and name of the one being expanded,
                            // and the lines below copy its other metadata.
                            builder = new Playlist.PlaylistExpander(
                                    playlistToExpand.id,
                                    playlistToExpand.name);
                            if (builder != null) {
                                String[] files = resources.getStringArray(FILES_RES_ID);
                                String[] titles = resources.getStringArray(TITLES_RES_ID);
                                String[] descriptions = resources.getStringArray(DESCRIPTIONS_RES_ID);
                                String[] trackTypes = resources.getStringArray(TRACK_TYPES_RES_ID);

                                builder.author = playlistToExpand.author;
                                builder.artwork = playlistToExpand.artwork;
                                builder.description = playlistToExpand.description;
                                builder.language = playlistToExpand.language;
                                builder.folder = playlistToExpand.folder;
                                builder.assets = getAssets();
                                // The four arrays are passed to addTracks in the same order they
                                // were read, and build produces the expanded playlist.
                                newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled expander takes precedence over any playlist it may have built,
                    // so the result is dropped and currentPlaylist is not replaced.
                    if(builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is notified before the broadcast goes out and before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if(newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs after the expanded broadcast, so the status goes from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if(SAVE_AFTER_EXPANDING) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }

                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this point to the filename extra; a null
                // playlist or filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach a loader or
     * expander while the worker is still running it; the cancel intent is then still passed to
     * super, and onHandleIntent has no branch for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private static final String ACTION_PREFIX = "song.gururandawa.isharetere.Audio366904.PlaylistManager.";

    /**
     * Actions supported
     */
    public static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    /**
     * Extra parameter keys
     */
    public static final String EXTRA_STATUS =
            "song.gururandawa.isharetere.PlaylistManager.extra.STATUS";
    /**
     * Extra keys use a shorter prefix than the action names. This value is in milliseconds; 0 or
     * less disables the staleness check, and when it is absent the limit is one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "song.gururandawa.isharetere.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME =
            "song.gururandawa.isharetere.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "song.gururandawa.isharetere.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID =
            "song.gururandawa.isharetere.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "song.gururandawa.isharetere.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "song.gururandawa.isharetere.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "song.gururandawa.isharetere.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "song.gururandawa.isharetere.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast actions
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Carries the status set by loadPlaylist and the filename that was requested.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Carries the status and, when known, the filename or the playlist id.
     */
    public static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Shared preference key for status
     */
    public static final String SHARED_PREFS_STATUS_KEY =
            "STATUS";

}
