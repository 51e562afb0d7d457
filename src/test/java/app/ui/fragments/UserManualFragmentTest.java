/*
 * Tests the user manual screen after the loading screen's demo button has started MainActivity. In
 * one test a sample manual is published, and the test checks that the hotspot list, the cached
 * chapter file, and the opened chapter with its picture all appear. In the other no manual is
 * published, and the screen must show the no-layout message. Each test gets a fresh server and the
 * sticky battery broadcast in setUp. tearDown releases the motorhome and stops the server.
 */
package app.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.LoadingActivity;
import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.activity.Screens;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import misarex.com.machremote.R;
import stubs.server.ManualServer;
import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UserManualFragmentTest {
    private MachApp app;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        app = (MachApp) RuntimeEnvironment.getApplication();
        server = new StandInServer(8480);
        // a phone always has the sticky battery broadcast MainActivity reads on resume
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
    }

    @After
    public void tearDown() {
        // Releasing the motorhome keeps the next test from reusing this test's connection.
        // Stopping the server lets the next setUp start its own.
        app.invalidateMotorhome2();
        server.stop();
    }

    @Test
    public void aHotspotOpensItsChapterFromTheManualCache() throws Exception {
        // one section whose hotspot "Control panel" leads to chapter 1, which shows a picture
        server.manuals.publishSample(ManualServer.ANY_MODEL);
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        loading.findViewById(R.id.btn_demo_mode).performClick();
        // The intent that LoadingActivity started is passed to MainActivity, so it gets the same
        // extras as it would on a device.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, Screens.waitForStart(MainActivity.class)).setup().get();

        main.findViewById(R.id.nav_user_manual).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout hotspots = main.findViewById(R.id.listLayout);
        // The sample has one section with one hotspot, so exactly one row is expected.
        Screens.waitUntil("the section's hotspots", () -> hotspots.getChildCount() == 1);
        LinearLayout hotspot = (LinearLayout) hotspots.getChildAt(0);
        assertEquals("Control panel", ((TextView) hotspot.findViewById(R.id.hotspot_name)).getText().toString());
        File cached = new File(app.getFilesDir(), "user_manuals/chapter_1.json");
        // The chapter's title is read from the cache before the hotspot is clicked, so the cache
        // must already have been written while the list was built.
        assertEquals("Control panel", new JSONObject(new String(Files.readAllBytes(cached.toPath()))).getString("title"));

        hotspot.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The chapter view may not be inflated yet, so the check for null comes before its text is
        // read.
        Screens.waitUntil("the chapter's text", () -> main.findViewById(R.id.chapter_contents) != null
                && Screens.text(main, R.id.chapter_contents).length() > 0);
        assertEquals("Control panel", Screens.text(main, R.id.chapter_title));
        TextView contents = main.findViewById(R.id.chapter_contents);
        assertTrue(contents.getText().toString().contains("The panel switches the lights and shows the batteries."));
        // the picture comes from the cache too
        ImageSpan[] pictures = ((Spanned) contents.getText()).getSpans(0, contents.length(), ImageSpan.class);
        assertEquals(64, ((BitmapDrawable) pictures[0].getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void aModelWithoutAManualShowsTheNoLayoutError() throws Exception {
        // Nothing is published on the manual server here, so the demo model has no manual layout.
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        loading.findViewById(R.id.btn_demo_mode).performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, Screens.waitForStart(MainActivity.class)).setup().get();

        main.findViewById(R.id.nav_user_manual).performClick();
        Screens.waitUntil("the manual server's answer", () -> Screens.text(main, R.id.animation_message)
                .equals("There is no manual layout for model Demo 690 SLB."));
    }
}
