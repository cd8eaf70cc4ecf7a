package song.gururandawa.isharetere;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm: copies its audio (an asset of the
 * playlist's folder, or a remote file, downloaded) into the matching public folder (Ringtones,
 * Notifications, Alarms), adds it to MediaStore and makes it the default sound of that type.
 * Answers with RINGTONE_SET, or ERROR with a MESSAGE; either answer carries the RINGTONE_TYPE.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "song.gururandawa.isharetere.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "song.gururandawa.isharetere.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "song.gururandawa.isharetere.SetRingtoneService.RINGTONE_TYPE";
    static final String EXTRA_MESSAGE = "song.gururandawa.isharetere.SetRingtoneService.MESSAGE";
    static final String ACTION_RINGTONE_SET = "song.gururandawa.isharetere.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "song.gururandawa.isharetere.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent answer;
        try {
            String name = Uri.parse(item.location).getLastPathSegment();
            if (name == null) {
                throw new IOException(getString(R.string.unable_to_determine_filename));
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, store(item, openAudio(item, folder), name, type));
            answer = new Intent(ACTION_RINGTONE_SET);
        } catch (IOException | SecurityException e) {
            answer = new Intent(ACTION_ERROR).putExtra(EXTRA_MESSAGE, e.toString());
        }
        answer.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /** The track's audio: an asset of the playlist's folder, or the remote file's download. */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isRemote()) {
            // A cached copy is not known here by its file name, so the URL is downloaded.
            HttpURLConnection connection = (HttpURLConnection) new URL(item.location).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + item.location);
            }
            return connection.getInputStream();
        }
        // A playlist folder prefixes the asset path, as for playback.
        return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.location : item.location);
    }

    /**
     * Copies the audio, under the file name, into the public folder of the sound type and adds it to
     * MediaStore flagged as that type; answers its MediaStore URI.
     */
    private Uri store(AudioItem item, InputStream audio, String name, int type) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(flagOf(type), true);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Since Android 10, MediaStore makes the file in the public folder and the app writes it.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryOf(type));
            Uri uri = insert(values);
            copy(audio, getContentResolver().openOutputStream(uri));
            return uri;
        }
        File directory = Environment.getExternalStoragePublicDirectory(directoryOf(type));
        directory.mkdirs();
        File file = new File(directory, name);
        copy(audio, new FileOutputStream(file));
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        return insert(values);
    }

    private Uri insert(ContentValues values) throws IOException {
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("MediaStore did not take " + values.getAsString(MediaStore.MediaColumns.TITLE));
        }
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
            in.close();
        }
    }

    private static String directoryOf(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private static String flagOf(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
            case RingtoneManager.TYPE_ALARM:
                return MediaStore.Audio.AudioColumns.IS_ALARM;
            default:
                return MediaStore.Audio.AudioColumns.IS_RINGTONE;
        }
    }
}
