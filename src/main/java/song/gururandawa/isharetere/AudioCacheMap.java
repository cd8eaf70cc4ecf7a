package song.gururandawa.isharetere;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache's records, by remote location. All methods may be called from any thread. The loader,
 * saver and updater keep a map in a private file as one JSON object: each key maps to an object
 * with "status" (a CacheItem.Status name), "cached", "path" and "progress".
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    CacheEventSink.Listener statusListener;
    DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** Reads a map saved by save; FileNotFoundException when there is no such file. */
    static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        JSONObject json = new JSONObject(new String(bytes.toByteArray(), UTF_8));
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject record = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.status = CacheItem.Status.valueOf(record.getString("status"));
            item.keepOnDisk = record.getBoolean("cached");
            item.cachePath = record.getString("path");
            item.progress = record.getInt("progress");
            map.items.put(key, item);
        }
        return map;
    }

    void save(Context context, String filename) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("status", item.status.name())
                        .put("cached", item.keepOnDisk)
                        .put("path", item.cachePath)
                        .put("progress", item.progress));
            }
        }
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes(UTF_8));
        } finally {
            out.close();
        }
    }

    /** The record for key, created when missing. Callers hold the lock. */
    private CacheItem record(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setProgress(String key, int progress) {
        record(key).progress = progress;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** A copy of the record, or CacheItem.empty() for an unknown key. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        CacheItem copy = CacheItem.empty();
        if (item != null) {
            copy.status = item.status;
            copy.keepOnDisk = item.keepOnDisk;
            copy.cachePath = item.cachePath;
            copy.progress = item.progress;
        }
        return copy;
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /** Tells the status listener, outside the lock, when the status changes. */
    public void setStatus(String key, CacheItem.Status status) {
        CacheItem.Status old;
        synchronized (this) {
            CacheItem item = record(key);
            old = item.status;
            item.status = status;
        }
        CacheEventSink.Listener listener = statusListener;
        if (old != status && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setCached(String key, boolean cached) {
        record(key).keepOnDisk = cached;
    }

    public boolean isCached(String key) {
        return getItem(key).keepOnDisk;
    }

    public String getPath(String key) {
        return getItem(key).cachePath;
    }

    public synchronized void setPath(String key, String path) {
        record(key).cachePath = path;
    }

    /** The folder of downloaded files, on external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/song.gururandawa.isharetere/files/audio").getAbsolutePath();
    }

    /** A file in getDirectory() named by the MD5 of the key, with the URL's extension. */
    public String createPath(String key) {
        StringBuilder name = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("MD5").digest(key.getBytes(UTF_8))) {
                name.append(String.format("%02x", b & 0xff));
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        if (extension != null && extension.length() > 0) {
            name.append('.').append(extension);
        }
        return new File(getDirectory(), name.toString()).getAbsolutePath();
    }

    /** Adds copies of the records of other whose keys this map lacks; its own records stay. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> others = new HashMap<>();
        synchronized (other) {
            for (String key : other.items.keySet()) {
                others.put(key, other.getItem(key));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }
}
