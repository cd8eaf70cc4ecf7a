package song.gururandawa.isharetere;

import android.os.Environment;

/**
 * The download cache's settings: downloaded files are kept, nothing downloads by itself, and the
 * cache can be written while external storage is mounted.
 */
final class CachePrefs {
    private CachePrefs() {
    }

    static boolean keepCached() {
        return true;
    }

    static boolean autoDownload() {
        return false;
    }

    static boolean isCacheWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
