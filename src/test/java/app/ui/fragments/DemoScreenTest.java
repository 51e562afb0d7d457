/*
 * Base class for screen tests that run on a demo motorhome. Before each test it starts a server,
 * sets a demo user, switches the app to DEMO hardware, connects to a fixed demo device, and builds
 * MainActivity through its lifecycle. Subclasses open screens with open, change values with
 * report, slide and choose, find rows with row and wait with waitFor. Each of these runs the main
 * looper so that posted UI work happens. After each test the activity is paused, stopped and
 * destroyed, and only then is the motorhome dropped and the server stopped.
 */
package app.ui.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.account.Credentials;
import app.callback2.Callback;
import app.device3.Motorhome;
import app.device3.PropertyValue;
import app.device3.Transport;
import app.model.RegisteredDevice;
import codec.RetryPolicy.AccessLevel;

import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.MainActivity;

import java.util.function.BooleanSupplier;

import misarex.com.machremote.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.server.StandInServer;

/**
 * Demo mode as the Loading screen's demo button starts it: a DEMO motorhome connected through
 * MachApp, then the dashboard (MainActivity) on top of it.
 */
public abstract class DemoScreenTest {
    private static final RegisteredDevice DEMO_DEVICE = new RegisteredDevice("DEMOMACHID00", "DEMO", "DEMO DEVICE",
            AccessLevel.DEMO, Transport.ConnectionType.BLUETOOTH, "MTIzNDU2Nzg5MDEyMzQ1Ng==");

    protected MachApp app;
    protected MainActivity main;
    private ActivityController<MainActivity> controller;
    protected StandInServer server;

    @Before
    public void startDemoDashboard() throws Exception {
        server = new StandInServer(8480);
        app = (MachApp) RuntimeEnvironment.getApplication();
        // a phone always has the sticky battery broadcast MainActivity reads
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        app.setCurrentUser(new Credentials("demo", "demo", "user", null));
        // The hardware type is switched and the old motorhome dropped before connect2, which then
        // connects DEMO_DEVICE with a config callback that does nothing.
        app.switchHardwareType2(AccessLevel.DEMO);
        app.invalidateMotorhome2();
        app.connect2(null, config -> { }, DEMO_DEVICE);
        // setup takes the activity through create, start and resume, and the idle that follows
        // runs what those steps posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle();
    }

    @After
    public void stopDemoDashboard() {
        controller.pause().stop().destroy();
        app.invalidateMotorhome2();
        server.stop();
    }

    protected Motorhome motorhome() {
        return app.getMotorhome();
    }

    protected String state(String valueId) {
        PropertyValue value = motorhome().getState2().get(valueId);
        // An id the motorhome holds no value for yields null, so comparing it with an expected
        // string gives false instead of throwing.
        return value == null ? null : value.toString();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 10 s of real time. */
    protected static boolean waitFor(BooleanSupplier condition) {
        // The limit is real time, not the looper's clock. Each pass idles the looper, tests the
        // condition and sleeps 20 ms. One last check after the limit counts a condition met during
        // the final sleep. An interrupt restores the flag and returns false at once.
        long realEnd = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < realEnd) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** Opens a dashboard card (or any view of the current screen) by its id and returns the fragment shown. */
    @SuppressWarnings("unchecked")
    protected <T extends MachFragment> T open(int viewId, String tag) {
        main.findViewById(viewId).performClick();
        idle();
        // The cast is unchecked: a tag with no fragment gives null, and a fragment of another type
        // fails only where the caller uses it as T.
        return (T) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** What the controller reports for a value, as the demo controller echoes any value set on it. */
    protected void report(String valueId, Object value) {
        motorhome().setValue(valueId, new PropertyValue(value), new Callback<Void>() {
            @Override
            public void onSuccess(Void ignored) {
            }

            @Override
            public void onError(Throwable error) {
                // A rejected value is turned into an AssertionError instead of being silently
                // ignored.
                throw new AssertionError(error);
            }
        });
        idle();
    }

    /** Drags a row's seek bar to a position and lets go, as the user does. */
    protected static void slide(View row, int position) {
        SeekBar bar = row.findViewById(R.id.mach_seekbar_seekbar);
        bar.setProgress(position);
        // The release is delivered by calling the bar's registered listener directly, as lifting a
        // finger would, and the idle then runs what it posted.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle();
    }

    /** Touches a row's spinner and picks an entry, as the user does. */
    protected static void choose(View row, int position) {
        Spinner spinner = row.findViewById(R.id.spinner);
        // A touch-down is dispatched before setSelection, so the choice follows a touch as a
        // user's would.
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        spinner.setSelection(position);
        idle();
    }

    /** The shown value row (value_group_fview) under root with this title and a shown control of this id. */
    protected static View row(View root, String title, int controlId) {
        // A row matches only when it has the mainRow id, is shown, carries exactly this title and
        // its control of controlId is shown. Otherwise children are searched depth-first and the
        // first match or null is returned. A titled row whose control is hidden is skipped, which
        // is how AirconFragmentTest sees the temperature row go away.
        if (root.getId() == R.id.mainRow && root.isShown()
                && title.contentEquals(((TextView) root.findViewById(R.id.title)).getText())
                && root.findViewById(controlId).isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = row(group.getChildAt(i), title, controlId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
