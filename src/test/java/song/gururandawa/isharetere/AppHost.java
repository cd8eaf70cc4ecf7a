package song.gururandawa.isharetere;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays Android's part for the tests: one live instance of each service, which bindService
 * connects to, and which the intents the app starts are delivered to.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();

    AppHost() {
        // The support library's LocalBroadcastManager is static: receivers of other tests' screens stay in it.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // AudioService is bound with several actions; the cache service with its plain intent.
        // The cache service's binding comes first: AudioService binds it when it is created.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service(AudioService.class).onBind(null));
    }

    /** The service's live instance, created on first use. */
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return type.cast(service);
    }

    /**
     * Delivers each intent the app has started a service with, as Android would. Robolectric lists
     * bound intents among the started ones: the screens bind the cache service with a plain intent
     * and the audio service with START, and neither reaches onStartCommand on Android.
     */
    @SuppressWarnings("unchecked")
    void runStartedServices() throws Exception {
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
             intent = shadowOf(app).getNextStartedService()) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            boolean bound = type == AudioCacheService.class ? intent.getAction() == null
                    : type == AudioService.class && "song.gururandawa.isharetere.audio.action.START".equals(intent.getAction());
            if (!bound) {
                service(type).onStartCommand(intent, 0, 1);
            }
        }
    }

    /**
     * Saves a fresh playlist file for a screen, as its manager would, so that the screen loads it
     * at start. Each track is titled by its location; types are the track types of the arrays.
     */
    Playlist savePlaylist(Class<?> screen, String filename, String folder, String[] locations, String[] types)
            throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen.getName(), null);
        expander.folder = folder;
        expander.assets = app.getAssets();
        Playlist playlist = expander.addTracks(locations, locations, locations, types).build();
        new Playlist.PlaylistLoader(playlist).save(app, filename);
        return playlist;
    }

    /** Runs the main looper and the started services until the condition holds, for up to 10 s. */
    void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(10);
        }
    }

    /**
     * Long-presses the screen's row at position, as a user does, and picks the entry with the shown
     * title from the context menu that the screen builds.
     */
    static void pick(Audio366904 screen, int position, String title) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        layOut(list);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equals(item.getTitle().toString())) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("row " + position + "'s menu has no \"" + title + "\"");
    }

    /** Lays the screen's list out on a 480 x 800 window, so that its rows are bound and measured. */
    static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }
}
