package app.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.account.Credentials;
import app.config.ReleaseChannel;
import app.device3.Transport;
import app.device4.BusType;
import app.model.RegisteredDevice;
import codec.RetryPolicy.AccessLevel;

import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.MainActivity;
import com.misarex.machbasic.updater.dfu.BasicDfuService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import mach.storage.FenraRoStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import misarex.com.machremote.R;
import stubs.devices.BasicIoBoard;
import stubs.server.StandInServer;

/**
 * A BASIC controller (the stand-in IO board with a compressor fridge on LIN 1) connected as
 * LoadingActivity's last step connects it, then its dashboard and screens.
 */
@RunWith(RobolectricTestRunner.class)
public class BasicScreensTest {
    private static final String MACH_ID = "BASIC0000042";
    private static final String ADDRESS = "C0:FF:EE:00:00:42";

    private MachApp app;
    private StandInServer server;
    private BasicIoBoard board;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(8480);
        app = SettingsScreens.app();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        board = new BasicIoBoard(ADDRESS, (byte) 5);
        // the STM and firmware versions the board keeps in its value store
        board.putValue(new byte[]{0x01, 0x00}, "1.60.0");
        board.putValue(new byte[]{0x01, 0x02}, "1.60.0");
        // the fridge's status frame 12: compressor running, setting 3, switched on
        board.putLinFrame(BusType.LIN_1.getCode(), (byte) 12, new byte[]{0, 0x30, 11, 0x40, 3, 0, 1, 0, 0, 0, (byte) 0x80});
        board.advertise();
    }

    @After
    public void tearDown() {
        app.invalidateMotorhome2();
        board.shutdown();
        server.stop();
    }

    /** Runs the main looper, its clock no faster than real time, until the condition holds (30 s at most). */
    private static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private MainActivity openBasic() throws Exception {
        RegisteredDevice device = new RegisteredDevice(MACH_ID, ADDRESS, "Van", AccessLevel.BASIC,
                Transport.ConnectionType.BLUETOOTH, SettingsScreens.SHARED_SECRET);
        device.setPairingKey("482913");
        Thread store = new Thread(() -> app.getDatabase().upsertPage(device));
        store.start();
        store.join();
        app.setCurrentUser(new Credentials("camper@example.com", "secret", "user", "user-1"));
        app.switchHardwareType2(AccessLevel.BASIC);
        app.connect2(null, config -> { }, device);
        waitUntil("the controller's configuration", () -> !app.getMotorhome().getConfig().isEmpty());
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void fridgeSettingShowsOnTheDashboardAndTheFridgeScreenSendsItToTheFridge() throws Exception {
        MainActivity main = openBasic();
        TextView setting = main.findViewById(R.id.tv_fridge_actual_setting_number);
        // the fridge is polled every 5 s
        waitUntil("the fridge's setting", () -> "3".contentEquals(setting.getText()));

        main.findViewById(R.id.card_fridge).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View fridge = main.getSupportFragmentManager().findFragmentByTag("Fridge").getView();
        DemoScreenTest.choose(DemoScreenTest.row(fridge, main.getString(R.string.fridge_setting), R.id.spinner), 0);

        // control frame 11 carries setting one as the fridge's raw setting 1
        waitUntil("the control frame with setting 1",
                () -> controlFrame() != null && (controlFrame()[1] & 0x0F) == 1);
    }

    private byte[] controlFrame() {
        try {
            return board.getLinFrame(BusType.LIN_1.getCode(), (byte) 11);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void settingsShowTheControllersMachIdAndANewPinReachesTheBoardForTheNextPairing() throws Exception {
        MainActivity main = openBasic();
        View settings = SettingsScreens.openSettings(main);
        SettingsScreens.row(settings, MACH_ID);

        View pin = SettingsScreens.open(main, settings, main.getString(R.string.card_bluetooth_settings_title), "BluetoothSettings");
        ((TextView) pin.findViewById(R.id.et_bluetooth_settings_pin)).setText("654321");
        pin.findViewById(R.id.bluetooth_settings_confirm).performClick();

        waitUntil("the PIN change to be confirmed",
                () -> main.getString(R.string.changing_pin_succeeded).equals(SettingsScreens.toastText()));
        assertEquals("654321", board.getPin());
        // the next connection bonds with the stored pairing key
        String[] stored = {null};
        Thread read = new Thread(() -> stored[0] = app.getDatabase().getPage(MACH_ID).getPairingKey());
        read.start();
        read.join();
        assertEquals("654321", stored[0]);
    }

    @Test
    public void aFirmwareUpdateFromSettingsFlashesTheBoardsBleChipAndStopsAtTheStmStep() throws Exception {
        server.backend.addAccount("camper@example.com", "secret", "user");
        server.backend.produce(MACH_ID, "BASIC", ADDRESS, SettingsScreens.SHARED_SECRET).users.add("camper@example.com");
        board.setFirmwareRevision("0.1.0");
        board.putValue(new byte[]{0x01, 0x01}, "STM32F205");
        byte[] firmware = new byte[6000];
        new java.util.Random(3).nextBytes(firmware);
        server.updates.publishDfu("mach-basic", "PRODUCTION", "0.2.0", "basic_dfu_0.2.0.zip", firmware);
        server.updates.publishImage("mach-basic", "PRODUCTION", "stm", "STM32F205", "1.61.0", "basic_stm_1.61.0.zip", firmware);
        MainActivity main = openBasic();
        // the version LoadingActivity stores from the controller's configuration
        Thread store = new Thread(() -> app.getDatabase().upsertAlias(MACH_ID, "1.60.0", ReleaseChannel.PRODUCTION, null));
        store.start();
        store.join();

        View settings = SettingsScreens.openSettings(main);
        SettingsScreens.row(settings, main.getString(R.string.card_mach_update_title)).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();

        // the system runs the DFU service the update starts
        Intent[] started = {null};
        waitUntil("the DFU service", () -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        Robolectric.buildService(BasicDfuService.class, started[0]).create().startCommand(0, 1);
        waitUntil("the new firmware on the board", () -> "0.2.0".equals(board.getFirmwareRevision()));
        // the STM package was fetched and stays: its step ends where StmUpdater's STM ids are empty
        assertNotNull(new FenraRoStorage(app).getUpdatePath("1.60.0", ReleaseChannel.PRODUCTION, "_mach_stmf205_update.zip"));
    }
}
