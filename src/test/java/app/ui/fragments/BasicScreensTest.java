/*
 * Exercises a BASIC controller end to end. LoadingActivity connects to a BasicIoBoard whose
 * pairing key is stored but not yet bonded, and then the dashboard, fridge, heater, tire-pressure,
 * notification, Bluetooth PIN and firmware screens are driven. setUp registers the user and device
 * on the server, saves the RegisteredDevice with its pairing key in the app database, and loads
 * the board's value store and LIN 1 frames before the board advertises. configure replaces the
 * backend's device list, so it must run before start. What the app writes back is read from the
 * board's LIN frames through controlFrame.
 */
package app.ui.fragments;

import static com.misarex.app.ui.activity.Screens.allowBluetooth;
import static com.misarex.app.ui.activity.Screens.waitWithClock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.account.CloudAccountAuthenticator;
import app.account.Credentials;
import app.config.ReleaseChannel;
import app.device3.Transport.ConnectionType;
import app.device3.PropertyValue;
import app.device4.BusType;
import app.model.RegisteredDevice;
import app.utils.AndroidUtils;
import ble.BleScanner;
import codec.RetryPolicy.AccessLevel;
import mach.storage.FenraRoStorage;

import com.misarex.app.MachApp;
import com.misarex.app.database.DatabaseTestSupport;
import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.activity.Screens;

import java.util.Collections;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import misarex.com.machremote.R;
import stubs.devices.BasicIoBoard;
import stubs.server.StandInServer;

/**
 * LoadingActivity starting a BASIC controller (the stand-in IO board with a compressor fridge on
 * LIN 1) stored with its pairing key, on a phone that has not paired with it yet, then the main
 * screen and its screens.
 */
@RunWith(RobolectricTestRunner.class)
public class BasicScreensTest {
    private static final String MACH_ID = "BASIC0000042";
    private static final String ADDRESS = "C0:FF:EE:00:00:42";

    private MachApp app;
    private StandInServer server;
    private DatabaseTestSupport db;
    private BasicIoBoard board;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(8480);
        db = new DatabaseTestSupport();
        app = SettingsScreens.app();
        allowBluetooth(app);

        String userId = server.backend.addAccount("van@example.com", "password1", "user").userId;
        CloudAccountAuthenticator.storeAccount2(app, new Credentials("van@example.com", "password1", "user", userId));
        // The server's device and the local RegisteredDevice share MACH_ID, ADDRESS and
        // SharedSecret, and both are in place before start() runs LoadingActivity.
        server.backend.produce(MACH_ID, "BASIC", ADDRESS, SettingsScreens.SHARED_SECRET).users.add("van@example.com");
        RegisteredDevice device = new RegisteredDevice(MACH_ID, ADDRESS, "Van", AccessLevel.BASIC,
                ConnectionType.BLUETOOTH, SettingsScreens.SHARED_SECRET, 0L);
        // 482913 is the pairing key stored for the first connection. The PIN test later sets the
        // board to 654321 and expects the phone to bond again.
        device.setPairingKey("482913");
        db.run(() -> app.getDatabase().addPages(Collections.singletonList(device)));

        board = new BasicIoBoard(ADDRESS, (byte) 5);
        // the STM and firmware versions the board keeps in its value store
        board.putValue(new byte[]{0x01, 0x00}, "1.60.0");
        board.putValue(new byte[]{0x01, 0x02}, "1.60.0");
        // the fridge's status frame 12: compressor running, setting 3, switched on
        board.putLinFrame(BusType.LIN_1.getCode(), (byte) 12, new byte[]{0, 0x30, 11, 0x40, 3, 0, 1, 0, 0, 0, (byte) 0x80});
        // Values and frames are set before advertising, so they are already present whenever the
        // app connects.
        board.advertise();
    }

    @After
    public void tearDown() throws Exception {
        app.invalidateMotorhome2();
        board.shutdown();
        server.stop();
        db.close();
    }

    /** Starts the app as the launcher does and returns the main screen it opens. */
    private MainActivity start() throws Exception {
        return Screens.startFromLoading(app);
    }

    @Test
    public void fridgeSettingShowsOnTheDashboardAndTheFridgeScreenSendsItToTheFridge() throws Exception {
        MainActivity main = start();
        TextView setting = main.findViewById(R.id.tv_fridge_actual_setting_number);
        // the fridge is polled every 5 s
        waitWithClock("the fridge's setting", () -> "3".contentEquals(setting.getText()));

        // Idling after the tap lets the fragment transaction commit, so
        // findFragmentByTag("Fridge") finds the screen.
        main.findViewById(R.id.card_fridge).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View fridge = main.getSupportFragmentManager().findFragmentByTag("Fridge").getView();
        DemoScreenTest.choose(DemoScreenTest.row(fridge, main.getString(R.string.fridge_setting), R.id.spinner), 0);

        // control frame 11 carries setting one as the fridge's raw setting 1
        waitWithClock("the control frame with setting 1",
                () -> controlFrame(11) != null && (controlFrame(11)[1] & 0x0F) == 1);
    }

    @Test
    public void anAldeHeatersDashboardOpensAndItsSliderSetsTheHeater() throws Exception {
        // configure runs before start, so the server already holds the heater as the van's only
        // device when the app connects.
        configure("ALDE_HEATER", "ALDE_HEATERS_3020");
        // its status frame 27: 21 °C inside, air heater on at 20 °C, bed heater at 20 °C, AC installed
        board.putLinFrame(BusType.LIN_1.getCode(), (byte) 27, new byte[]{0, 0x30, (byte) 0xD7, 126, 126, 94, 94, 30, 0x20, 0, 0});
        MainActivity main = start();

        // AIR_HEATER_TEMPERATURE runs 5..35, so position 17 is 22 degrees
        SeekBar bar = main.findViewById(R.id.seekBar_airheat).findViewById(R.id.mach_seekbar_seekbar);
        // With position = degrees - 5, progress 15 is the 20 °C the status frame reports for the
        // air heater.
        waitWithClock("the heater's setting", () -> bar.getProgress() == 15);
        bar.setProgress(17);
        // setProgress alone only moves the bar. Calling the bar's registered listener with
        // onStopTrackingTouch delivers the release the app acts on.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);

        // control frame 26 carries 22 degrees as the field (22 - 5) * 2, the heater left on
        waitWithClock("the control frame with 22 degrees",
                () -> controlFrame(26) != null && controlFrame(26)[3] == 0x40 + 34);
    }

    @Test
    public void tiresAreComparedInKpaSoOnlyTheLowOneWarnsWithItsKpa() throws Exception {
        configure("TYRE_PRESSURE_SENSOR", "E_PRESSURE_SENSOR");
        MainActivity main = start();
        // the front tires' sensors, linked as the TPMS screen links a scanned one
        app.getMotorhome().setValue("TIRE_1_ADDRESS", new PropertyValue("000101"), null);
        app.getMotorhome().setValue("TIRE_2_ADDRESS", new PropertyValue("000102"), null);
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // Advertising is useful only once TIRE_2_ADDRESS is stored and a
        // BleScanner.ScanResultCallback is registered with the shadow scanner, because
        // advertiseTire reaches only callbacks already registered.
        waitWithClock("the phone's scan for the linked sensors",
                () -> new PropertyValue("000102").equals(app.getMotorhome().getState2().get("TIRE_2_ADDRESS"))
                        && shadowOf(scanner).getScanCallbacks().stream().anyMatch(scan -> scan instanceof BleScanner.ScanResultCallback));
        // both batteries at 180 * 0.01 + 1.22 = 3.02 V; tire 1 at 130 * 3.144 = 409 kPa, tire 2 at 25 * 3.144 = 79 kPa
        advertiseTire(scanner, "C0:FF:EE:00:01:01", 130, 25);
        // Only tire 2's 79 kPa is under the 100 kPa lower limit; tire 1's 409 kPa is not. So
        // exactly one warning is stored and the badge reads 1.
        advertiseTire(scanner, "C0:FF:EE:00:01:02", 25, 25);
        // the dashboard's badge counts the warning once the app has stored it
        TextView badge = main.findViewById(R.id.notifications_badge);
        waitWithClock("the warning's badge", () -> badge.isShown() && "1".contentEquals(badge.getText()));

        main.findViewById(R.id.nav_notifications).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.findViewById(R.id.notification_fragment_listview);
        waitWithClock("tire 2's warning", () -> list.getAdapter().getCount() > 0);
        // The count is checked again after the wait, so a second warning that arrived with the
        // first would fail here.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Tire 2 pressure is too low: 79 kPa, the lower limit is 100 kPa.", row(list, 0, R.id.msg));

        // with the list open, tire 1 heats up past the 50 °C limit: its warning joins the list at once, dated today
        advertiseTire(scanner, "C0:FF:EE:00:01:01", 130, 80);
        waitWithClock("tire 1's warning in the open list", () -> list.getAdapter().getCount() == 2);
        assertEquals("Tire 1 is too hot: 80 °C, the limit is 50 °C.", row(list, 1, R.id.msg));
        // Only the end of the timestamp text is compared, against today's date with an abbreviated
        // month, so whatever precedes the date in the row does not matter.
        assertTrue(row(list, 1, R.id.timestamp).endsWith(
                DateUtils.formatDateTime(app, System.currentTimeMillis(), DateUtils.FORMAT_ABBREV_MONTH)));

        main.findViewById(R.id.nav_vehicle).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.tire_sensor_linear_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView tire1 = main.findViewById(R.id.tire_sensor_card_1).findViewById(R.id.sensor_pressure_textview);
        // 409 kPa is 4.09 bar, shown to one decimal as 4.1 bar.
        waitWithClock("tire 1's 409 kPa in bar", () -> "4.1 bar".contentEquals(tire1.getText()));
    }

    private static String row(ListView list, int position, int id) {
        // The row view is built afresh from the adapter with a null convertView, so the text does
        // not depend on which rows the ListView has laid out.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** A tire sensor's advertisement heard by the phone's running scans: battery 180, the pressure byte, its °C. */
    private static void advertiseTire(BluetoothLeScanner scanner, String address, int pressure, int celsius) {
        // The battery byte is always 180, the pressure byte is passed through and the temperature
        // is offset by 55, so 25 °C is sent as 80. The casts keep only the low 8 bits, so
        // pressures above 255 or temperatures above 200 °C wrap.
        byte[] record = {3, 0x03, (byte) 0xB0, (byte) 0xFB, 11, (byte) 0xFF, 0, 0, 0, 0, 0, (byte) 180, (byte) pressure, (byte) (celsius + 55), 0, 0};
        ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address),
                ScanRecord.parseFromBytes(record), -70, System.nanoTime());
        // Every registered callback gets the same result as a match. With none registered, the
        // loop does nothing.
        for (ScanCallback scan : shadowOf(scanner).getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** The van's devices as the backend keeps them for the controller: one device, on LIN 1. */
    private void configure(String id, String driver) throws Exception {
        // Each call replaces basicConfig with config-version 25, a Van vehicle and a single device
        // on LIN 1, so only the last configure before start counts.
        JSONObject device = new JSONObject().put("id", id).put("driver", driver).put("driverVersion", "0.0.1")
                .put("type", "device").put("config", new JSONObject().put("lin", 1));
        server.backend.device(MACH_ID).basicConfig = new JSONObject().put("config-version", 25)
                .put("system", new JSONObject().put("vehicle", new JSONObject().put("type", "Van"))).put("devices", new JSONArray().put(device));
    }

    private byte[] controlFrame(int frameId) {
        // Exceptions from getLinFrame are rethrown unchecked, so the helper can be called inside
        // waitWithClock's lambdas.
        try {
            return board.getLinFrame(BusType.LIN_1.getCode(), (byte) frameId);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void settingsShowTheMachIdAndANewPinReachesTheBoardAndPairsTheNextStart() throws Exception {
        MainActivity main = start();
        View settings = SettingsScreens.openSettings(main);
        SettingsScreens.row(settings, MACH_ID);

        View pin = SettingsScreens.open(main, settings, main.getString(R.string.card_bluetooth_settings_title), "BluetoothSettings");
        ((TextView) pin.findViewById(R.id.et_bluetooth_settings_pin)).setText("654321");
        pin.findViewById(R.id.bluetooth_settings_confirm).performClick();

        // The success toast marks the end of the change. The board must then report the new PIN
        // and the phone must no longer be bonded to it.
        waitWithClock("the PIN change to be confirmed",
                () -> main.getString(R.string.changing_pin_succeeded).equals(SettingsScreens.toastText()));
        assertEquals("654321", board.getPin());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertFalse(AndroidUtils.isDeviceBonded(adapter, ADDRESS));

        // the next start pairs again, with the PIN the board now asks
        app.invalidateMotorhome2();
        start();
        assertTrue(AndroidUtils.isDeviceBonded(adapter, ADDRESS));
    }

    @Test
    public void aFirmwareUpdateFromSettingsFlashesTheBoardsBleChipAndStopsAtTheStmStep() throws Exception {
        // The board reports BLE firmware 0.1.0 and an STM32F205 chip, so the published 0.2.0 DFU
        // package and the STM image for that chip both apply to it.
        board.setFirmwareRevision("0.1.0");
        board.putValue(new byte[]{0x01, 0x01}, "STM32F205");
        byte[] firmware = new byte[6000];
        new Random(3).nextBytes(firmware);
        // Both packages carry the same seeded 6000 bytes; only their kind, version and file name
        // differ.
        server.updates.publishDfu("mach-basic", "PRODUCTION", "0.2.0", "basic_dfu_0.2.0.zip", firmware);
        server.updates.publishImage("mach-basic", "PRODUCTION", "stm", "STM32F205", "1.61.0", "basic_stm_1.61.0.zip", firmware);
        MainActivity main = start();

        SettingsScreens.updateFromSettings(app, main);
        assertEquals("0.2.0", board.getFirmwareRevision());
        // the STM package was fetched and stays: its step ends where StmUpdater's STM ids are empty
        assertNotNull(new FenraRoStorage(app).getUpdatePath("1.60.0", ReleaseChannel.PRODUCTION, "_mach_stmf205_update.zip"));
    }
}
