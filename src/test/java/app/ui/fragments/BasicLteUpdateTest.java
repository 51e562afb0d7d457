/*
 * Starts a BASIC_LTE controller from LoadingActivity for a user the backend links to it, then
 * checks the dashboard and a firmware update run from Settings. setUp registers the account on the
 * server and in the phone's AccountManager, and produces the device on the backend with that user
 * in its users. It then makes an HwLte1Controller advertise at the same address. The update test
 * publishes a DFU package for mach-basic-lte and waits until Settings shows the old firmware. It
 * then runs the update and checks the new version both on the controller and in Settings after a
 * fresh start through LoadingActivity.
 */
package app.ui.fragments;

import static com.misarex.app.ui.activity.Screens.allowBluetooth;
import static com.misarex.app.ui.activity.Screens.startFromLoading;
import static com.misarex.app.ui.activity.Screens.waitWithClock;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import app.account.CloudAccountAuthenticator;
import app.account.Credentials;

import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.uiviews.CircleProgressView;

import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import misarex.com.machremote.R;
import stubs.devices.HwLte1Controller;
import stubs.server.StandInServer;

/**
 * LoadingActivity starting a BASIC_LTE controller of the user's on a phone that has never
 * fetched the HW-LTE1 drivers, then the main screen and Settings.
 */
@RunWith(RobolectricTestRunner.class)
public class BasicLteUpdateTest {
    private static final String ADDRESS = "C8:2B:96:1A:07:5E";
    private static final String MACH_ID = "HWLTE1000043";

    private MachApp app;
    private StandInServer server;
    private HwLte1Controller controller;

    @Before
    public void setUp() throws Exception {
        app = SettingsScreens.app();
        allowBluetooth(app);
        server = new StandInServer(8480);
        // The server assigns the user id. The phone's stored credentials reuse it, so both sides
        // name the same user.
        String userId = server.backend.addAccount("camper@example.com", "secret", "user").userId;
        CloudAccountAuthenticator.storeAccount2(app, new Credentials("camper@example.com", "secret", "user", userId));
        // The backend's device shares ADDRESS with the controller that advertises below and lists
        // the user among its users.
        server.backend.produce(MACH_ID, "BASIC_LTE", ADDRESS, SettingsScreens.SHARED_SECRET).users.add("camper@example.com");
        controller = new HwLte1Controller(ADDRESS, "1234567890123456".getBytes(StandardCharsets.US_ASCII), 64);
        controller.advertise();
    }

    @After
    public void tearDown() throws Exception {
        app.invalidateMotorhome2();
        server.stop();
    }

    @Test
    public void theDriversAreFetchedAndTheDashboardShowsTheControllersValues() throws Exception {
        MainActivity main = startFromLoading(app);

        CircleProgressView livingBattery = main.findViewById(R.id.tv_livbat);
        waitWithClock("the living battery's 80 %", () -> livingBattery.getProgress() == 80);
    }

    @Test
    public void settingsShowTheBleChipsFirmwareWhichAnUpdateFromSettingsFlashes() throws Exception {
        // The seeded Random makes the 5000-byte payload the same on every run, so the published
        // package does not change between runs.
        byte[] firmware = new byte[5000];
        new Random(5).nextBytes(firmware);
        server.updates.publishDfu("mach-basic-lte", "PRODUCTION", "0.1.0", "hwlte1_dfu_0.1.0.zip", firmware);
        MainActivity main = startFromLoading(app);
        // Waiting for 0.0.6 first makes sure Settings has shown the controller's current firmware
        // before the update. The later 0.1.0 is then a change the update made.
        waitForFirmware(main, "0.0.6");

        SettingsScreens.updateFromSettings(app, main);
        // The version is read from the controller right after updateFromSettings returns. Settings
        // is checked again only after a new start from LoadingActivity.
        assertEquals("0.1.0", controller.getFirmwareVersion());
        // the app reconnects through LoadingActivity
        waitForFirmware(startFromLoading(app), "0.1.0");
    }

    /** Opens Settings and waits for its "Firmware MCU 1" row to show the version. */
    private static void waitForFirmware(MainActivity main, String version) throws InterruptedException {
        // The row is found by its firmware_mcu_1 title. Its right-hand text is compared with
        // contentEquals because getText returns a CharSequence, not necessarily a String.
        View row = SettingsScreens.row(SettingsScreens.openSettings(main), main.getString(R.string.firmware_mcu_1));
        TextView shown = row.findViewById(R.id.tv_text_right);
        waitWithClock("firmware " + version + " in Settings", () -> version.contentEquals(shown.getText()));
    }
}
