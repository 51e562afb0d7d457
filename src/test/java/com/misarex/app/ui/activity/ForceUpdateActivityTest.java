package com.misarex.app.ui.activity;

import static com.misarex.app.ui.activity.Screens.allowBluetooth;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;

import app.account.Credentials;
import app.config.ReleaseChannel;
import app.device3.Transport;
import app.model.RegisteredDevice;
import codec.RetryPolicy.AccessLevel;
import task.scheduler.AsyncTasks;

import com.misarex.app.MachApp;
import com.misarex.app.database.DatabaseTestSupport;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import misarex.com.machremote.R;
import stubs.devices.FullController;
import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ForceUpdateActivityTest {
    /**
     * The id, address and token below are used for the backend record, the stored device and the
     * simulated controller, so all three must stay equal for the app to match them.
     */
    private static final String MACH_ID = "MACH00000042";
    private static final String ADDRESS = "C8:2B:96:1A:07:42";
    private static final String TOKEN = "MTIzNDU2Nzg5MDEyMzQ1Ng==";
    private static final Credentials USER = new Credentials("camper@example.com", "secret", "user", "user-1");

    private MachApp app;
    private StandInServer server;
    private DatabaseTestSupport db;
    private FullController controller;

    @Before
    public void setUp() throws Exception {
        app = (MachApp) RuntimeEnvironment.getApplication();
        server = new StandInServer(8480);
        db = new DatabaseTestSupport();
        allowBluetooth(app);
        server.backend.addAccount(USER.getUsername(), USER.getPassword(), "user");
        // produce creates the controller record at the backend, and adding the username to its
        // users links it to the account that setUp makes current.
        server.backend.produce(MACH_ID, "FULL", ADDRESS, TOKEN).users.add(USER.getUsername());
        app.setCurrentUser(USER);
    }

    @After
    public void tearDown() throws Exception {
        // tearDown calls the controller without a null check, so every test here must assign
        // controller before it can end.
        controller.leaveWifi();
        app.invalidateMotorhome2();
        server.stop();
        db.close();
    }

    @Test
    public void theForcedUpdateDownloadsOverBluetoothAndEndsOverWifiWithTheControllerAtTheNewVersion() throws Exception {
        // 0.97.2 on PRODUCTION is newer than the 0.96.0 the controller is flashed with below,
        // which makes the update one the app must force.
        server.updates.publishFull("PRODUCTION", "0.97.2", Collections.singletonMap("app.bin", "QVBQLTAuOTcuMg=="));
        // the controller LoadingActivity found too old: FULL, over Bluetooth, firmware 0.96.0
        RegisteredDevice device = new RegisteredDevice(MACH_ID, ADDRESS, "Van", AccessLevel.FULL,
                Transport.ConnectionType.BLUETOOTH, TOKEN);
        db.run(() -> {
            app.getDatabase().addPages(Collections.singletonList(device));
            // The alias stores the current firmware 0.96.0 on PRODUCTION; after the download the
            // test reads from it the update version kept for 0.96.0.
            app.getDatabase().upsertAlias(MACH_ID, "0.96.0", ReleaseChannel.PRODUCTION, null);
        });
        // The simulated controller must carry the same MACH_ID as the backend record and the
        // stored device.
        controller = new FullController(MACH_ID, "1234567890123456".getBytes("US-ASCII"));
        controller.flash("0.96.0");
        controller.advertise(ADDRESS);
        // The connection is opened before the activity, which then finds a connected controller
        // that is too old.
        app.connect2(null, config -> { }, device);

        ForceUpdateActivity update = Robolectric.buildActivity(ForceUpdateActivity.class).setup().get();

        // The expected text is R.string.update formatted with the published version, compared with
        // what the version view shows.
        Screens.waitUntil("the new version", () -> app.getString(R.string.update, "0.97.2")
                .equals(Screens.text(update, R.id.update_version)));
        Dialog finished = Screens.waitForDialog(R.id.dialog_title, app.getString(R.string.update_download_finished));
        // After the download the stored alias maps the old firmware 0.96.0 to the new 0.97.2.
        assertEquals("0.97.2", db.call(() -> app.getDatabase().getAlias(MACH_ID)).getUpdateVersion("0.96.0"));

        // the transfer runs over WiFi: confirming switches the controller's link and reconnects
        finished.findViewById(R.id.dialog_ok).performClick();
        Screens.waitForStart(LoadingActivity.class);
        // The first stored device is the one added above; confirming the dialog must have switched
        // its link to WIFI.
        RegisteredDevice overWifi = db.call(() -> app.getDatabase().getFirstPage());
        assertEquals(Transport.ConnectionType.WIFI, overWifi.getConnectionProtocol());

        // connected again over WiFi, the controller still too old: the update goes over
        controller.joinWifi(8490, 1883);
        app.connect2(null, config -> { }, overWifi);
        // waitWithClock advances the looper clock along with real time so delayed steps can run; a
        // non-empty config means the controller answered.
        Screens.waitWithClock("the controller over WiFi", () -> !app.getMotorhome().getConfig().isEmpty());
        // A second ForceUpdateActivity finds the controller still at 0.96.0 and starts the
        // transfer, which ends in the transfer completed dialog.
        Robolectric.buildActivity(ForceUpdateActivity.class).setup();
        Screens.waitForDialog(R.id.dialog_title, app.getString(R.string.transfer_completed_explanation));
        // awaitAll runs the single fetch with a 30000 ms timeout and returns its answer, whose
        // version must now be the published 0.97.2.
        List<JSONObject> info = AsyncTasks.awaitAll(Collections.singletonList(
                answer -> app.getMotorhome().fetchNotification(30000L, answer)));
        assertEquals("0.97.2", info.get(0).getString("version"));
    }
}
