package song.gururandawa.isharetere;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void screenStartsAndExpandsItsPlaylist() throws Exception {
        AppHost host = new AppHost();
        ActivityController<Audio366904> controller = Robolectric.buildActivity(Audio366904.class).setup();
        final Audio366904 activity = controller.get();
        final RecyclerView list = activity.findViewById(R.id.recycler);
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        assertEquals("Songs", activity.getSupportActionBar().getTitle().toString());
    }
}
