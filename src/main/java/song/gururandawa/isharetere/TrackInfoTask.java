package song.gururandawa.isharetere;

import android.os.AsyncTask;

/**
 * SKELETON, to be written: the base of the tasks that read a track's info.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
