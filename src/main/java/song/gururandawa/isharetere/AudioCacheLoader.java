package song.gururandawa.isharetere;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file (FILENAME, in the app's files) into a new map and registers it with
 * AudioCacheService under that name, replacing any map there, then broadcasts LOADED,
 * FILE_NOT_FOUND, CANCELLED or ERROR with FILENAME and the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        // A load still running when the service is destroyed is not registered.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("song.gururandawa.isharetere.extra.FILENAME");
        boolean mergeAndDelete =
                intent.getBooleanExtra("song.gururandawa.isharetere.extra.MERGE_AND_DELETE", false);
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, filename);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent resultIntent = new Intent("song.gururandawa.isharetere.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("song.gururandawa.isharetere.extra.FILENAME", filename);
        resultIntent.putExtra("song.gururandawa.isharetere.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
