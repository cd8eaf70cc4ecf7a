package song.gururandawa.isharetere;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The base of the tasks that read a track's info in the background. The screen keeps the running
 * task, to cancel it when the progress dialog is cancelled; a cancelled task reports nothing.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** The artist, album and year of the retriever's data source; the retriever is released. */
    static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
        try {
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } finally {
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException ignored) {
            // Nothing is left to read from it.
        }
    }
}
