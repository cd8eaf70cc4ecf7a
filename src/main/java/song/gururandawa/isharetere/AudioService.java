package song.gururandawa.isharetere;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * SKELETON, to be written: plays the screens' playlists.
 */
public class AudioService extends Service {

    public enum PlaybackState {Stopped, Preparing, Playing, Paused}

    public int trackIndex;

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    public PlaybackState getState() {
        return PlaybackState.Stopped;
    }

    public Playlist getPlaylist() {
        return null;
    }

    public void setPlaylist(Playlist playlist) {
    }

    public void setAutoStart(boolean autoStart) {
    }

    public String getPlayAction() {
        return "song.gururandawa.isharetere.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "song.gururandawa.isharetere.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "song.gururandawa.isharetere.audio.action.STOP";
    }

    public String getPrevAction() {
        return "song.gururandawa.isharetere.audio.action.PREV";
    }

    public String getNextAction() {
        return "song.gururandawa.isharetere.audio.action.NEXT";
    }

    public void seekTo(int position) {
    }

    public boolean hasTrack() {
        return false;
    }

    public String getTitle() {
        return "";
    }

    public AudioItem getCurrentItem() {
        return null;
    }

    public boolean isActive() {
        return false;
    }

    public boolean isPaused() {
        return false;
    }

    public boolean isPlaying() {
        return false;
    }

    public boolean isStreaming() {
        return false;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
    }

    public int getDuration() {
        return -1;
    }

    public int getPosition() {
        return -1;
    }
}
