/*
 * Supplies the per-screen values that Audio366904 asks its subclasses for: the playlist and legacy
 * cache file names, the resource ids of the track arrays and title, the asset source path and the
 * playlist manager. Every playlist query and update goes to static methods of
 * Audio366900_PlaylistManager, so that state lives in the manager class, not in this screen. The
 * factory methods at the end bind each callback or runnable to this screen and, where given, to
 * one item.
 */
package song.gururandawa.isharetere;

import android.content.Intent;

/**
 * The second audio screen: Audio366904 with its own playlist, resources and playlist manager.
 */
public class Audio366900 extends Audio366904 {

    @Override
    protected String getPlaylistFilename() {
        return "Audio366900_playlist.json";
    }

    @Override
    protected String getLegacyCacheFilename() {
        return "Audio366900_cache.dat";
    }

    @Override
    protected int getActivityTitleRes() {
        return R.string.Audio366900_activity_title;
    }

    @Override
    protected int getTrackFilesRes() {
        return R.array.Audio366900_track_files;
    }

    @Override
    protected int getTrackTitlesRes() {
        return R.array.Audio366900_track_titles;
    }

    @Override
    protected int getTrackDescriptionsRes() {
        return R.array.Audio366900_track_descriptions;
    }

    @Override
    protected int getTrackTypesRes() {
        return R.array.Audio366900_track_types;
    }

    @Override
    protected String getSourcePath() {
        return "Audio366900/playlist_833900_679314_366900";
    }

    @Override
    protected String getPlaylistManagerPrefix() {
        return Audio366900_PlaylistManager.getPrefix();
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio366900_PlaylistManager.class;
    }

    @Override
    protected Intent createPlaylistLoadIntent(String filename) {
        return Audio366900_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readPlaylistStatus() {
        return Audio366900_PlaylistManager.readStatus(this);
    }

    /**
     * Answers with isLoadingOrExpanding, so a playlist that is being expanded also counts as
     * loading here, while isPlaylistExpanding asks about expansion alone.
     */
    @Override
    protected boolean isPlaylistLoading() {
        return Audio366900_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isPlaylistExpanding() {
        return Audio366900_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isPlaylistSavingOrExpanding() {
        return Audio366900_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio366900_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio366900_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Each call builds a new callback for this screen and item, and the callback writes its
     * results into this screen's track fields.
     */
    @Override
    protected TrackInfoListener createTrackInfoCallback(AudioItem item) {
        return new Audio366900_TrackInfoCallback(this, item);
    }

    /**
     * Its onError keeps only reason codes -3 and -1 in fetchErrorMessage, and loaded data goes
     * back to onStreamStatsLoaded with the same item.
     */
    @Override
    protected DataFetcher.Listener createStreamInfoCallback(AudioItem item) {
        return new Audio366900_StreamInfoCallback(this, item);
    }

    /**
     * The error runnable fills the fields from the item alone and shows dialog 2, and the missing
     * runnable only removes dialog 3 and shows a toast.
     */
    @Override
    protected Runnable createTrackInfoErrorRunnable(AudioItem item) {
        return new Audio366900_TrackInfoErrorRunnable(this, item);
    }

    @Override
    protected Runnable createTrackInfoMissingRunnable() {
        return new Audio366900_TrackInfoMissingRunnable(this);
    }
}
