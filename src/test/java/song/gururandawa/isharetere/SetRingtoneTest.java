/*
 * Tests the row option that makes an Audio366904 track the ringtone or the notification sound
 * through SetRingtoneService. Before each test, external storage is mounted and write access
 * granted; each test then saves a playlist and opens the screen on it. The main test serves a
 * 3000-byte file locally and collects the service's result broadcasts. After each pick it waits
 * for one more answer, then reads the MediaStore row and the toast. The other two tests check that
 * a live stream, or missing write-settings access, stops the option before the service starts.
 */
package song.gururandawa.isharetere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    private final AppHost host = new AppHost();

    @Before
    public void grantStorage() {
        // Storage is mounted and write permission granted, so writing the sound file to external
        // storage is not refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void assetAndRemoteTracksBecomeTheRingtoneAndNotificationSound() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bell.mp3", exchange -> {
            // 3000 zero bytes, the size the stored notification file is later expected to have.
            exchange.sendResponseHeaders(200, 3000);
            exchange.getResponseBody().write(new byte[3000]);
            exchange.close();
        });
        server.start();
        List<String> answers = new ArrayList<>();
        // Success and error are both collected, so answers grows by one for each finished request
        // whatever its outcome.
        IntentFilter answerActions = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        answerActions.addAction(SetRingtoneService.ACTION_ERROR);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, answerActions);
        long assetLength;
        // The asset's length is read here so the stored ringtone file can be compared to it by
        // size.
        try (AssetFileDescriptor descriptor = host.app.getAssets().openFd(TrackInfoTest.TONE_A)) {
            assetLength = descriptor.getLength();
        }
        String gone = "http://127.0.0.1:" + server.getAddress().getPort() + "/gone.mp3"; // the server answers 404
        try {
            // The folder is TONE_A without its file name; the three tracks are the asset, the
            // served file and a URL that gets 404.
            host.savePlaylist(Audio366904.class, "Audio366904_playlist.json", TrackInfoTest.TONE_A.replace("/tone_a.wav", ""),
                    new String[]{"tone_a.wav", "http://127.0.0.1:" + server.getAddress().getPort() + "/bell.mp3", gone},
                    new String[]{"asset", "remote", "remote"});
            Audio366904 activity = TrackInfoTest.open(host, 3);
            AppHost.pick(activity, 0, "Set as ringtone");
            host.waitFor(() -> answers.size() == 1);
            // Expects the Ringtones folder, the name tone_a without its extension, the IS_RINGTONE
            // flag 1, and a file as long as the asset.
            assertEquals("Ringtones/tone_a 1 " + assetLength, stored(MediaStore.Audio.AudioColumns.IS_RINGTONE,
                    RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE)));
            assertEquals("The track is now the ringtone", ShadowToast.getTextOfLatestToast());
            AppHost.pick(activity, 1, "Set as notification sound");
            host.waitFor(() -> answers.size() == 2);
            assertEquals("Notifications/bell 1 3000", stored(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                    RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION)));
            assertEquals("The track is now the notification sound", ShadowToast.getTextOfLatestToast());
            AppHost.pick(activity, 2, "Set as ringtone");
            host.waitFor(() -> answers.size() == 3);
            // The error toast carries the service's exception text, which names the status and the
            // URL.
            assertEquals("Unable to set the ringtone: java.io.IOException: HTTP 404 from " + gone,
                    ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop(0);
        }
    }

    /** "folder/name flag size" of a MediaStore row; MediaStore may add to the name to keep it unique. */
    private String stored(String flag, Uri uri) {
        // Only the file path and the one flag column are asked for, read as columns 0 and 1.
        try (Cursor row = host.app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA, flag},
                null, null, null)) {
            assertTrue(row.moveToFirst());
            File file = new File(row.getString(0));
            // The regex drops an optional "-N" or "--N" suffix and everything from the first dot
            // on, e.g. "bell-1.mp3" becomes "bell" and "tone_a.wav" becomes "tone_a".
            return file.getParentFile().getName() + "/" + file.getName().replaceAll("(--?\\d+)?\\..*", "") + " "
                    + row.getInt(1) + " " + file.length();
        }
    }

    @Test
    public void liveStreamIsRefused() throws Exception {
        // The row's type is "live", so the option is refused before the URL is ever used.
        host.savePlaylist(Audio366904.class, "Audio366904_playlist.json", "", new String[]{"http://127.0.0.1:1/live"},
                new String[]{"live"});
        Audio366904 activity = TrackInfoTest.open(host, 1);
        AppHost.pick(activity, 0, "Set as ringtone");
        assertEquals("A live stream can't be set as the ringtone", ShadowToast.getTextOfLatestToast());
        // The refusal happens on the screen; SetRingtoneService is never started.
        assertFalse(serviceStarted());
    }

    @Test
    public void withoutWriteSettingsAccessThePermissionDialogComesFirst() throws Exception {
        // Sets the WRITE_SETTINGS app-op to MODE_ERRORED for this app's uid and package, so the
        // screen sees no access.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Audio366904 activity = TrackInfoTest.open(host, 4);
        AppHost.pick(activity, 0, "Set as ringtone");
        // A dialog shows in place of the service starting.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Setting the sound needs permission to change system settings.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(serviceStarted());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the button click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // The settings screen is opened with startActivityForResult, so it appears in that queue.
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS",
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    private boolean serviceStarted() {
        // Scans every service started on the application and matches by component class name.
        for (Intent started : shadowOf(host.app).getAllStartedServices()) {
            if (SetRingtoneService.class.getName().equals(started.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }
}
