package song.gururandawa.isharetere;

/**
 * Takes the events of a download cache.
 */
public interface CacheEventSink {

    /** Told when a cached file's status changes. */
    interface Listener {
        void onStatusChanged(String file, CacheItem.Status status);
    }
}
