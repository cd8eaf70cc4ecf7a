package song.gururandawa.isharetere;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote track's metadata from its URL and hands it to the listener on the main thread:
 * null when the metadata could not be read.
 */
public class NetworkInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public NetworkInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            release(retriever);
            return null;
        }
        return readTrackInfo(retriever);
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
