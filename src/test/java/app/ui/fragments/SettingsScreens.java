/*
 * Drives the Robolectric app into the state a real launch leaves it in, then navigates its
 * settings. The open helpers record the controller in the backend and in the app's device list,
 * set the user and access level, connect through MachApp.connect2, and only then build
 * MainActivity. openSettings, open and row then click through the menu and the rows, finding rows
 * by their visible text. updateFromSettings and waitForStart take the work the app hands to the
 * system, a started service or activity, off the application's shadow. All helpers share the
 * application, its database, its current motorhome and the main looper.
 */
package app.ui.fragments;

import static com.misarex.app.ui.activity.Screens.allowBluetooth;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.account.Credentials;
import app.device3.Transport;
import app.model.RegisteredDevice;
import codec.RetryPolicy.AccessLevel;

import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.MainActivity;

import com.misarex.app.ui.activity.Screens;
import com.misarex.machbasic.updater.dfu.BasicDfuService;

import machine.data.MachineData;

import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import misarex.com.machremote.R;
import stubs.devices.FullController;
import stubs.server.StandInServer;

/**
 * Opens the main screen as LoadingActivity's last step leaves it (a DEMO controller, or a FULL
 * controller reached over BLE or the LTE relay), then Settings from its menu, and finds the rows
 * there.
 */
final class SettingsScreens {
    /**
     * Used both for the backend record and for the RegisteredDevice in openFull, so that the
     * connection and the backend refer to the same controller.
     */
    static final String MACH_ID = "MACH00000042";
    /**
     * The same value goes to the backend record and to every RegisteredDevice built here.
     */
    static final String SHARED_SECRET = "MTOnGNG1Uzq4FQBfObA3Jr==";

    private SettingsScreens() {
    }

    static MachApp app() {
        // Every helper depends on this cast, which throws ClassCastException if the test runs
        // under a different Application class.
        MachApp app = (MachApp) RuntimeEnvironment.getApplication();
        // a phone always has the sticky battery broadcast MainActivity reads on resume
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        return app;
    }

    /** The demo controller, as the loading screen's demo button connects it. */
    static MainActivity openDemo(MachApp app, Credentials user) {
        // The user is set before the hardware type is switched and the connection is made, in the
        // order LoadingActivity uses.
        app.setCurrentUser(user);
        app.switchHardwareType2(AccessLevel.DEMO);
        // The config callback does nothing because the callers read the configuration from the
        // motorhome, not from this callback.
        app.connect2(null, config -> { }, new RegisteredDevice("DEMOMACHID00", "DEMO", "DEMO DEVICE",
                AccessLevel.DEMO, Transport.ConnectionType.BLUETOOTH, SHARED_SECRET));
        // setup() runs create, start and resume, so the activity reads the battery broadcast that
        // app() sent earlier.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A FULL controller of user's, online at the stand-in's LTE relay, connected over LTE. */
    static MainActivity openFullOverLte(MachApp app, StandInServer server, FullController controller, Credentials user)
            throws Exception {
        // The controller goes online at the relay before openFull connects, so the LTE connection
        // finds it there.
        controller.goOnline(server.relay);
        return openFull(app, server, user, Transport.ConnectionType.LTE);
    }

    /** A FULL controller of user's in Bluetooth range, connected over BLE. */
    static MainActivity openFullOverBle(MachApp app, StandInServer server, FullController controller, Credentials user)
            throws Exception {
        // Bluetooth is allowed before the controller advertises, and the address it advertises is
        // the one openFull records for the device.
        allowBluetooth(app);
        controller.advertise("C8:2B:96:1A:07:42");
        return openFull(app, server, user, Transport.ConnectionType.BLUETOOTH);
    }

    /** A FULL controller of user's with its WiFi on the ports the app's WiFi addresses name, connected over WiFi. */
    static MainActivity openFullOverWifi(MachApp app, StandInServer server, FullController controller, Credentials user)
            throws Exception {
        controller.joinWifi(8490, 1883);
        return openFull(app, server, user, Transport.ConnectionType.WIFI);
    }

    /** The FULL controller connected over link, as LoadingActivity's last step leaves it. */
    static MainActivity openFull(MachApp app, StandInServer server, Credentials user, Transport.ConnectionType link)
            throws Exception {
        // The user is added to the backend record, so this account owns the controller as far as
        // the backend is concerned.
        server.backend.produce(MACH_ID, "FULL", "C8:2B:96:1A:07:42", SHARED_SECRET).users.add(user.getUsername());
        RegisteredDevice device = new RegisteredDevice(MACH_ID, "C8:2B:96:1A:07:42", "Camper 101",
                AccessLevel.FULL, link, SHARED_SECRET);
        // the device list as LoadingActivity's sync stores it (Room, off the main thread)
        Thread store = new Thread(() -> app.getDatabase().upsertPage(device));
        store.start();
        // join() makes sure the row is stored before connect reads the first page back out of the
        // database.
        store.join();
        app.setCurrentUser(user);
        app.switchHardwareType2(AccessLevel.FULL);
        connect(app);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Connects to the controller the device list keeps, as LoadingActivity does, and returns its configuration. */
    static MachineData connect(MachApp app) throws Exception {
        // The database is read off the main thread through the common pool, and get() blocks until
        // that read finishes. openFull has just stored one device, so the first page is that
        // device.
        app.connect2(null, config -> { }, CompletableFuture.supplyAsync(() -> app.getDatabase().getFirstPage()).get());
        // the Bluetooth link's steps are posted with delays: the main looper's clock moves with the real one
        Screens.waitWithClock("the controller's configuration", () -> !app.getMotorhome().getConfig().isEmpty());
        // This is non-empty once the wait above has returned.
        return app.getMotorhome().getConfig();
    }

    static View openSettings(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // Idling runs the fragment transaction the menu click posted. Without it,
        // findFragmentByTag would return null and getView would throw.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentByTag("Settings").getView();
    }

    /** The settings row (a child of the row list) that shows text. */
    static View row(View settings, String text) {
        // Only direct children of the list are returned, so the caller clicks the whole row rather
        // than a TextView nested inside it.
        ViewGroup rows = settings.findViewById(R.id.fragment_settings_linear_layout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (shows(rows.getChildAt(i), text)) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no settings row shows " + text);
    }

    /**
     * Searches depth first and matches the first TextView whose text is exactly equal, with no
     * substring or case folding. contentEquals takes any CharSequence, so styled text matches as
     * well.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            return text.contentEquals(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Idles the main looper until the condition holds, for at most 10 s. */
    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        Screens.waitUntil(what, condition);
    }

    /**
     * Starts the controller's firmware update from Settings and runs the DFU service it starts, as
     * the system would, until the app sees the transfer end.
     */
    static void updateFromSettings(MachApp app, MainActivity main) throws InterruptedException {
        View settings = openSettings(main);
        row(settings, main.getString(R.string.card_mach_update_title)).performClick();
        // The update row opens a confirmation dialog, and the transfer starts only after its OK
        // button is clicked.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        // A one-element array lets the lambda store the intent. getNextStartedService removes it
        // from the queue, so it has to be kept the moment it appears.
        Intent[] started = {null};
        Screens.waitWithClock("the DFU service", () -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        // The service is built from the very intent the app started, so it gets the app's extras.
        // It is then given flags 0 and start id 1.
        Robolectric.buildService(BasicDfuService.class, started[0]).create().startCommand(0, 1);
        Screens.waitWithClock("the app to see the transfer end",
                () -> main.getString(R.string.basic_update_finished).equals(toastText()));
    }

    /** The text of the latest toast, plain or in the app's own toast layout. */
    static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        // A plain toast has no custom view, so its text comes from the shadow, which may be null
        // if no toast has been shown.
        if (toast == null || toast.getView() == null) {
            return ShadowToast.getTextOfLatestToast();
        }
        return ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
    }

    /** Waits for an activity of the given class to be started and returns its intent. */
    static Intent waitForStart(Class<? extends Activity> target) throws InterruptedException {
        Intent[] started = {null};
        waitUntil(target.getSimpleName() + " to start", () -> {
            // Each poll drains every queued activity start. Starts of other classes are dropped,
            // and if several match, the last one is kept.
            for (Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); next != null;
                    next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
                if (next.getComponent() != null && target.getName().equals(next.getComponent().getClassName())) {
                    started[0] = next;
                }
            }
            return started[0] != null;
        });
        return started[0];
    }

    /** Clicks the row that shows text and returns the screen it opens. */
    static View open(MainActivity main, View settings, String text, String tag) {
        row(settings, text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Casting null does not throw, so the assertion that follows still reports a screen that
        // did not open.
        MachFragment screen = (MachFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag + " is not open", screen);
        return screen.getView();
    }
}
