package song.gururandawa.isharetere;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED (its one action) records a finished download (KEY, PATH) as cached and DOWNLOADED in a cache file
 * that is not the current one (AUDIO_CACHE_FILENAME): in the map registered under that name, else
 * in the file's content (a new map when there is no file), and saves it. It then broadcasts
 * SAVED, CANCELLED or ERROR with the extras it received. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("song.gururandawa.isharetere.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("song.gururandawa.isharetere.extra.KEY");
        String path = intent.getStringExtra("song.gururandawa.isharetere.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, path);
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                map.save(this, filename);
                result = "SAVED";
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        Intent resultIntent = new Intent("song.gururandawa.isharetere.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
