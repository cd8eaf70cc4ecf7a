package song.gururandawa.isharetere;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's metadata through its file descriptor, which it closes, and hands it to
 * the listener on the main thread: null when the metadata could not be read.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        } catch (RuntimeException e) {
            release(retriever);
            return null;
        } finally {
            try {
                descriptor.close();
            } catch (IOException ignored) {
                // The retriever has what it needs.
            }
        }
        return readTrackInfo(retriever);
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
