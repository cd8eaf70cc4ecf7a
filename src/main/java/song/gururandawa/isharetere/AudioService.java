/*
 * Holds one MediaPlayer at a time and moves it through the PlaybackState steps, driven by start
 * commands and by the player's callbacks. A PLAY whose playlist id differs from the current
 * playlist's is deferred: the id and index are stored and the load PendingIntent is sent, and the
 * playlist managers later reach the running instance through handOver, which posts the playlist to
 * the main thread, where onPlaylistArrived starts it. Every state change is copied into the
 * playlist, broadcast with the player type, and moves the service into or out of the foreground.
 * The position of remote, non-live tracks is saved to and restored from AudioCacheService, which
 * is bound in onCreate.
 */
package song.gururandawa.isharetere;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the screens' playlists with one MediaPlayer: asset tracks from the playlist's folder,
 * remote tracks from the cache's copy when there is one, else streamed by URL. Screens bind it
 * and send it the PLAY, PAUSE, STOP, PREV and NEXT actions; it answers with local broadcasts and
 * keeps a notification in the foreground while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from play until onPrepared, and only Playing and Paused let the player be
     * asked for its position or length.
     */
    public enum PlaybackState {Stopped, Preparing, Playing, Paused}

    private static final String ACTION_PREFIX = "song.gururandawa.isharetere.audio.action.";
    private static final String EXTRA_PREFIX = "song.gururandawa.isharetere.extra.";
    private static final String BROADCAST_PREFIX = "song.gururandawa.isharetere.broadcast.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running instance, which playlist managers hand loaded playlists to. */
    private static volatile AudioService running;

    /** The screens reset it when they hand the service their playlist; see pendingTrackIndex. */
    public int trackIndex;

    /**
     * Set by setPlaylist or by an arriving playlist that matches a pending auto-start, and play
     * and setState write its index and state.
     */
    private Playlist playlist;
    /**
     * Together with pendingPlaylistId it marks a deferred play, and both are cleared when the
     * matching playlist arrives.
     */
    private boolean autoStart;
    private String pendingPlaylistId;
    /** The track a pending auto-start plays once its playlist has arrived. */
    private int pendingTrackIndex;
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * True only when the location goes to the player as a URL, not for assets or cached copies.
     */
    private boolean streaming;
    /**
     * Taken from each PLAY intent and sent with every STATE_CHANGED, and other actions keep the
     * last value.
     */
    private int playerType;
    private PlaybackState state = PlaybackState.Stopped;
    private Handler handler;
    private LocalBroadcastManager broadcaster;
    /**
     * Null until the binding connects and after a disconnect, and each use checks it, so cached
     * copies and saved positions are skipped meanwhile.
     */
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder holding the cache service, and any other binder
            // type throws ClassCastException.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    // Sends the position once a second while playing.
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", getPosition());
            broadcaster.sendBroadcast(intent);
            // Reschedules itself, and setState removes pending runs on every change and posts
            // again only for Playing.
            handler.postDelayed(this, 1000L);
        }
    };

    /**
     * Handled like an expanded playlist: both go through handOver.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** The managers hand on the playlist they expanded, with its tracks. */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /** Managers call from their worker thread; the playlist is taken on the main thread. */
    private static void handOver(final Playlist loaded) {
        // Read once into a local, because onDestroy may clear the volatile field between the check
        // and the post, and with no running service the playlist is dropped.
        final AudioService service = running;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.onPlaylistArrived(loaded);
                }
            });
        }
    }

    private void onPlaylistArrived(Playlist loaded) {
        // Only the playlist a deferred PLAY asked for is taken, and any other arrival, or one
        // after setAutoStart(false), is ignored and leaves playlist as it was.
        if (autoStart && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            autoStart = false;
            pendingPlaylistId = null;
            playlist = loaded;
            // The stored index was clamped to zero or more, and play does nothing when the
            // playlist has no item there.
            play(pendingTrackIndex);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from API 26, and before that the builder's channel id
        // is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // Set last, so handOver only posts to an instance whose handler already exists.
        running = this;
    }

    @Override
    public void onDestroy() {
        // Cleared only when no newer instance has taken the slot.
        if (running == this) {
            running = null;
        }
        // Saves the position before unbinding the cache, which saving needs.
        releasePlayer(true);
        handler.removeCallbacks(positionUpdater);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // Missing extras give player type 0 and index 0, and a negative index becomes 0, so -2
            // gives 0.
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
            int index = Math.max(intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", 0), 0);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // Deferred when an id is given and no playlist or a different one is current, while a
            // PLAY without an id uses the current playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The playlist is loaded first; onPlaylistLoaded lets the auto-start go on.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                autoStart = true;
                // Without this extra nothing is loaded here, and the auto-start waits until a
                // matching playlist arrives or is cancelled.
                PendingIntent load = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                if (load != null) {
                    try {
                        load.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
            } else if (state == PlaybackState.Paused && playlist != null
                    && AudioItem.isSameTrack(playlist.itemAt(index), currentItem)) {
                // Resumes in place only when the requested index holds the paused track, and any
                // other index starts afresh through play.
                player.start();
                setState(PlaybackState.Playing);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // A PAUSE is ignored unless playing, so a track that is still preparing cannot be
            // paused.
            if (state == PlaybackState.Playing) {
                player.pause();
                saveProgress();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            if (playlist != null) {
                // playIfAny ignores a negative index, so such a result from the playlist leaves
                // playback as it is.
                playIfAny(playlist.previous());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                playIfAny(playlist.advance(Playlist.AdvanceType.MANUAL));
            }
        }
        return START_NOT_STICKY;
    }

    private void playIfAny(int index) {
        if (index >= 0) {
            play(index);
        }
    }

    private void play(int index) {
        // With no playlist or no item at the index nothing changes, not even the state.
        AudioItem item = playlist != null ? playlist.itemAt(index) : null;
        if (item == null) {
            return;
        }
        // The old track's position is saved and its player freed before a new one is built, so
        // only one player exists at a time.
        releasePlayer(true);
        // Index and currentItem are set before any broadcast, so receivers of TRACK_CHANGED see
        // the new track.
        playlist.setCurrentIndex(index);
        currentItem = item;
        setState(PlaybackState.Preparing);
        broadcaster.sendBroadcast(broadcast("TRACK_CHANGED"));
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", item.title);
        broadcaster.sendBroadcast(intent);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset locations are relative to the playlist's folder when it has one: folder
                // "a" and location "b.mp3" give "a/b.mp3".
                String path = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + item.location : item.location;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // setDataSource with a FileDescriptor lets the caller close the descriptor once
                // the call returns.
                descriptor.close();
                streaming = false;
            } else if (!item.source.isLive() && cacheService != null && cacheService.hasCached(item.location)) {
                player.setDataSource(cacheService.getCachePath(item.location));
                streaming = false;
            } else {
                player.setDataSource(item.location);
                streaming = true;
            }
            // Preparation ends in onPrepared, or in onError when it fails.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // An IOException while opening an asset or setting the source ends playback through
            // fail.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Resumes a remote, non-live track at the position the cache saved, and 0 starts it from
        // the beginning.
        if (keepsProgress(currentItem) && cacheService != null) {
            int progress = cacheService.getCacheItem(currentItem.location).progress;
            if (progress > 0) {
                mediaPlayer.seekTo(progress);
            }
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A finished track starts from the beginning next time.
        if (keepsProgress(currentItem) && cacheService != null) {
            cacheService.updateProgress(currentItem.location, 0);
        }
        // Released without saving, so the 0 just written stays.
        releasePlayer(false);
        // A negative index, or no playlist, stops the service.
        int next = playlist != null ? playlist.advance(Playlist.AdvanceType.AUTOMATIC) : -1;
        if (next >= 0) {
            play(next);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called as
        // well.
        return true;
    }

    /** The Stopped state goes first, so the screen keeps showing the error that follows. */
    private void fail() {
        // Read before stop clears currentItem, so the message names the failed track.
        String title = getTitle();
        // Released without saving the position, and the release inside stop then finds no player
        // and saves nothing either.
        releasePlayer(false);
        stop();
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_play, title));
        broadcaster.sendBroadcast(intent);
    }

    private void stop() {
        releasePlayer(true);
        currentItem = null;
        setState(PlaybackState.Stopped);
        // The service ends only when no screen is still bound to it.
        stopSelf();
    }

    private void releasePlayer(boolean saveProgress) {
        if (player != null) {
            if (saveProgress) {
                // Must come before release, while the player can still report its position.
                saveProgress();
            }
            player.release();
            player = null;
        }
    }

    /** A remote track's position is kept by the cache, so it resumes there next time. */
    private void saveProgress() {
        // isPrepared keeps getCurrentPosition away from a player that is still preparing.
        if (keepsProgress(currentItem) && cacheService != null && isPrepared()) {
            cacheService.updateProgress(currentItem.location, player.getCurrentPosition());
        }
    }

    /**
     * Only REMOTE tracks qualify, and ASSET, PLAYLIST and LIVE items keep no position.
     */
    private static boolean keepsProgress(AudioItem item) {
        return item != null && item.isRemote() && !item.source.isLive();
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries the same state as the service.
            playlist.playbackState = newState;
        }
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            handler.post(positionUpdater);
            // Each Playing state starts or refreshes the foreground notification with the current
            // title, Paused and Preparing leave it as it is, and Stopped removes it.
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(getTitle())
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setOngoing(true)
                    .build());
        } else if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        // Every state broadcast carries the player type of the last PLAY.
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        broadcaster.sendBroadcast(intent);
    }

    private static Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * In Preparing the player is not ready yet, and in Stopped it is null.
     */
    private boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the playlist without touching the player or a pending auto-start.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** False cancels a pending auto-start. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /**
     * onStartCommand compares the incoming action with these same methods.
     */
    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPrevAction() {
        return ACTION_PREFIX + "PREV";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    /**
     * Ignored while preparing or stopped.
     */
    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
        }
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public String getTitle() {
        // With no track the no_track string is used, for both the notification and the error
        // message.
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Unlike isPlaying, this also counts Preparing.
     */
    public boolean isActive() {
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /**
     * With no playlist, repeat is OFF and shuffle is SEQUENTIAL.
     */
    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * With no playlist the mode is dropped.
     */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** The track's length in milliseconds; -1 until it is prepared. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** The position in the track in milliseconds; -1 until it is prepared. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }
}
