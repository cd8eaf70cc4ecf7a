/*
 * Writes a cache map to its private file on the IntentService worker thread and reports the
 * outcome by local broadcast. The map has to be registered with AudioCacheService under that file
 * name already, and when it is not, nothing is written and ERROR is broadcast. The service goes to
 * the foreground on every start command, and onDestroy sets a flag that turns a save not yet begun
 * into CANCELLED.
 */
package song.gururandawa.isharetere;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map AudioCacheService has registered under FILENAME to that file, then broadcasts
 * SAVED, CANCELLED or ERROR with FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification the saver and the updater show while they run in the foreground. */
    static Notification foregroundNotification(Context context) {
        // The channel is the download channel of AudioCacheService, and the notification is
        // ongoing so it stays while the service runs.
        return new NotificationCompat.Builder(context, AudioCacheService.DOWNLOAD_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before super queues the intent, so the notification is up while the save waits and
        // runs.
        startForeground(R.id.audio_cache_file_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("song.gururandawa.isharetere.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR stays when the map is not registered or save throws.
        String result = "ERROR";
        // Checked before writing, so a save that has already begun still finishes and reports
        // SAVED.
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent resultIntent = new Intent("song.gururandawa.isharetere.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("song.gururandawa.isharetere.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
