package song.gururandawa.isharetere;

/**
 * The cache's record of one remote file: its status, whether a downloaded copy is kept on disk,
 * where that copy is, and how far playback of it got (milliseconds).
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public Status status = Status.NONE;
    public boolean keepOnDisk;
    public String cachePath = "";
    public int progress;

    /** A new record each time, standing for a file the cache does not know. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
