/*
 * Runs the demo vehicle through LoadingActivity into MainActivity and opens the POI tab, which
 * loads places from the POIs added to StandInServer. The tests check that only nearby places are
 * listed, in order of distance, and that turning off the camps filter reloads the list without
 * camps. setUp must send the sticky battery broadcast before any activity starts, and tearDown
 * drops the motorhome and stops the server.
 */
package app.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.misarex.app.MachApp;
import com.misarex.app.ui.adapters.PoiAdapter;
import com.misarex.app.ui.activity.LoadingActivity;
import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.activity.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import misarex.com.machremote.R;
import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PoiMapFragmentTest {
    private MachApp app;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        app = (MachApp) RuntimeEnvironment.getApplication();
        // Each test gets its own server on 8480, and tearDown stops it so the next test can bind
        // the port again.
        server = new StandInServer(8480);
        // a phone always has the sticky battery broadcast MainActivity reads on resume
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
    }

    @After
    public void tearDown() {
        app.invalidateMotorhome2();
        server.stop();
    }

    /** The demo vehicle, which stands in Ljubljana, on the POI tab. */
    private MainActivity openPoiTab() throws Exception {
        // The demo button on the loading screen starts MainActivity; waitForStart hands back that
        // start intent, and MainActivity is built from it so it opens as the app would.
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        loading.findViewById(R.id.btn_demo_mode).performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, Screens.waitForStart(MainActivity.class)).setup().get();
        main.findViewById(R.id.nav_poi).performClick();
        // Runs the tab switch the click queued, so the POI list exists when the caller looks it
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void thePoiTabListsThePlacesAroundTheVehicleNearestFirst() throws Exception {
        server.pois.add(46.0712, 14.4921, "Waste water and fresh water station", "service");
        server.pois.add(46.0575, 14.5060, "Riverside camp", "camp");
        // This point lies far from the other two, so it must not reach the list, and the expected
        // count stays 2.
        server.pois.add(52.5200, 13.4040, "Camp by the Spree", "camp");
        MainActivity main = openPoiTab();

        RecyclerView list = main.findViewById(R.id.poiRecyclerView);
        // Waits for laid-out rows as well as two items, because the first row's text is read
        // below.
        Screens.waitUntil("the POIs around the vehicle", () -> list.getAdapter().getItemCount() == 2 && list.getChildCount() > 0);
        PoiAdapter adapter = (PoiAdapter) list.getAdapter();
        // The test expects the camp ahead of the water station, since the list puts the place
        // nearest the vehicle first.
        assertEquals("Riverside camp", adapter.getPoiAt(0).getName());
        assertEquals("Waste water and fresh water station", adapter.getPoiAt(1).getName());
        // A row's first line is the place name, so the text is split on the line break.
        assertEquals("Riverside camp", ((TextView) list.getChildAt(0)).getText().toString().split("\n")[0]);
    }

    @Test
    public void turningTheCampsFilterOffReloadsTheListWithoutCamps() throws Exception {
        server.pois.add(46.0712, 14.4921, "Waste water and fresh water station", "service");
        server.pois.add(46.0575, 14.5060, "Riverside camp", "camp");
        MainActivity main = openPoiTab();
        RecyclerView list = main.findViewById(R.id.poiRecyclerView);
        // The list must have loaded both places first, so the later count of 1 can only come from
        // the filter.
        Screens.waitUntil("the POIs around the vehicle", () -> list.getAdapter().getItemCount() == 2);

        // The first button opens the filter choices and the second turns the camps filter off.
        main.findViewById(R.id.filter_fab).performClick();
        main.findViewById(R.id.filter_camps_fab).performClick();

        Screens.waitUntil("the list without camps", () -> list.getAdapter().getItemCount() == 1);
        assertEquals("Waste water and fresh water station", ((PoiAdapter) list.getAdapter()).getPoiAt(0).getName());
    }
}
