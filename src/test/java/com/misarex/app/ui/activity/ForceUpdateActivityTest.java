package com.misarex.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;

import app.account.Credentials;
import app.config.ReleaseChannel;
import app.device3.Transport;
import app.model.RegisteredDevice;
import codec.RetryPolicy.AccessLevel;

import com.misarex.app.MachApp;
import com.misarex.app.database.DatabaseTestSupport;

import java.util.Collections;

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
    private static final String MACH_ID = "MACH00000042";
    private static final String ADDRESS = "C8:2B:96:1A:07:42";
    private static final String TOKEN = "MTIzNDU2Nzg5MDEyMzQ1Ng==";
    private static final Credentials USER = new Credentials("camper@example.com", "secret", "user", "user-1");

    private MachApp app;
    private StandInServer server;
    private DatabaseTestSupport db;

    @Before
    public void setUp() throws Exception {
        app = (MachApp) RuntimeEnvironment.getApplication();
        server = new StandInServer(8480);
        db = new DatabaseTestSupport();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        server.backend.addAccount(USER.getUsername(), USER.getPassword(), "user");
        server.backend.produce(MACH_ID, "FULL", ADDRESS, TOKEN).users.add(USER.getUsername());
        app.setCurrentUser(USER);
    }

    @After
    public void tearDown() throws Exception {
        app.invalidateMotorhome2();
        server.stop();
        db.close();
    }

    @Test
    public void theForcedUpdateShowsTheNewVersionDownloadsItAndSwitchesTheControllerToWifi() throws Exception {
        server.updates.publishFull("PRODUCTION", "0.97.2", Collections.singletonMap("app.bin", "QVBQLTAuOTcuMg=="));
        // the controller LoadingActivity found too old: FULL, over Bluetooth, firmware 0.96.0
        RegisteredDevice device = new RegisteredDevice(MACH_ID, ADDRESS, "Van", AccessLevel.FULL,
                Transport.ConnectionType.BLUETOOTH, TOKEN);
        db.run(() -> {
            app.getDatabase().addPages(Collections.singletonList(device));
            app.getDatabase().upsertAlias(MACH_ID, "0.96.0", ReleaseChannel.PRODUCTION, null);
        });
        FullController controller = new FullController(MACH_ID, "1234567890123456".getBytes("US-ASCII"));
        controller.flash("0.96.0");
        controller.advertise(ADDRESS);
        app.connect2(null, config -> { }, device);

        ForceUpdateActivity update = Robolectric.buildActivity(ForceUpdateActivity.class).setup().get();

        Screens.waitUntil("the new version", () -> app.getString(R.string.update, "0.97.2")
                .equals(Screens.text(update, R.id.update_version)));
        Dialog finished = Screens.waitForDialog(R.id.dialog_title, app.getString(R.string.update_download_finished));
        assertEquals("0.97.2", db.call(() -> app.getDatabase().getAlias(MACH_ID)).getUpdateVersion("0.96.0"));

        // the transfer runs over WiFi: confirming switches the controller's link and reconnects
        finished.findViewById(R.id.dialog_ok).performClick();
        Screens.waitForStart(LoadingActivity.class);
        assertEquals(Transport.ConnectionType.WIFI, db.call(() -> app.getDatabase().getFirstPage()).getConnectionProtocol());
    }
}
