package app.ui.fragments;

import static com.misarex.app.ui.activity.Screens.allowBluetooth;
import static com.misarex.app.ui.activity.Screens.waitWithClock;
import static org.junit.Assert.assertEquals;


import app.account.Credentials;
import app.config.ReleaseChannel;
import app.device3.Transport;
import app.model.RegisteredDevice;
import codec.RetryPolicy.AccessLevel;

import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.MainActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.devices.HwLte1Controller;
import stubs.server.StandInServer;

/**
 * A BASIC_LTE controller connected as LoadingActivity's last step connects it, updated from
 * Settings while the app's own link to it stays up.
 */
@RunWith(RobolectricTestRunner.class)
public class BasicLteUpdateTest {
    private static final String ADDRESS = "C8:2B:96:1A:07:5E";
    private static final String MACH_ID = "HWLTE1000043";

    @Test
    public void aFirmwareUpdateFromSettingsFlashesTheControllersBleChip() throws Exception {
        MachApp app = SettingsScreens.app();
        allowBluetooth(app);
        StandInServer server = new StandInServer(8480);
        try {
            server.backend.addAccount("camper@example.com", "secret", "user");
            server.backend.produce(MACH_ID, "BASIC_LTE", ADDRESS, SettingsScreens.SHARED_SECRET).users.add("camper@example.com");
            byte[] firmware = new byte[5000];
            new Random(5).nextBytes(firmware);
            server.updates.publishDfu("mach-basic-lte", "PRODUCTION", "0.1.0", "hwlte1_dfu_0.1.0.zip", firmware);
            HwLte1Controller controller = new HwLte1Controller(ADDRESS, "1234567890123456".getBytes(StandardCharsets.US_ASCII), 64);
            controller.advertise();
            // the drivers config, the controller list and the version LoadingActivity stores
            String drivers = new String(Files.readAllBytes(Paths.get(System.getProperty("basedir"), "stubs/devices/hw-lte1-drivers.json")), StandardCharsets.UTF_8);
            RegisteredDevice device = new RegisteredDevice(MACH_ID, ADDRESS, "Camper", AccessLevel.BASIC_LTE,
                    Transport.ConnectionType.BLUETOOTH, SettingsScreens.SHARED_SECRET);
            Thread store = new Thread(() -> {
                app.getDatabase().saveConfig(1, drivers, System.currentTimeMillis());
                app.getDatabase().upsertPage(device);
                app.getDatabase().upsertAlias(MACH_ID, "1.0.0", ReleaseChannel.PRODUCTION, null);
            });
            store.start();
            store.join();
            app.setCurrentUser(new Credentials("camper@example.com", "secret", "user", "user-1"));
            app.switchHardwareType2(AccessLevel.BASIC_LTE);
            app.connect2(null, config -> { }, device);
            waitWithClock("the controller's configuration", () -> !app.getMotorhome().getConfig().isEmpty());
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

            SettingsScreens.updateFromSettings(app, main);
            assertEquals("0.1.0", controller.getFirmwareVersion());
        } finally {
            app.invalidateMotorhome2();
            server.stop();
        }
    }
}
