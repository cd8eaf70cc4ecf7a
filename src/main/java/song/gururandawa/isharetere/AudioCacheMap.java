package song.gururandawa.isharetere;

/**
 * SKELETON, to be written: the cache's records, by remote location.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    CacheEventSink.Listener statusListener;
    DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public void setProgress(String key, int progress) {
    }

    public boolean contains(String key) {
        return false;
    }

    public CacheItem getItem(String key) {
        return CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key) {
        return CacheItem.Status.NONE;
    }

    public void setStatus(String key, CacheItem.Status status) {
    }

    public void setCached(String key, boolean cached) {
    }

    public boolean isCached(String key) {
        return false;
    }

    public String getPath(String key) {
        return "";
    }

    public void setPath(String key, String path) {
    }

    public String getDirectory() {
        return "";
    }

    public String createPath(String key) {
        return "";
    }

    public void merge(AudioCacheMap other) {
    }
}
