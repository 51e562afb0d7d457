/*
 * Signs in as a producer and connects over BLE to an HwLte1Controller, then drives the vehicle
 * configurator. Scanning a CODE_128 chassis id fills the vehicle fields from the ERP. Finishing
 * with some devices unticked writes the vehicle and the chosen devices to the backend's machConfig
 * and basicConfig, to the ERP's controller link, and to the controller itself. The shared setUp
 * prepares the backend drivers, the stored device list, the producer account, the ERP vehicle and
 * the advertising controller before Screens.startFromLoading. The other tests cover finishing
 * without a model and diagnostics without a stored chassis.
 */
package app.ui.vehicleconfig;

import static com.misarex.app.ui.activity.Screens.waitWithClock;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import analytics.AppConstants;
import app.account.CloudAccountAuthenticator;
import app.account.Credentials;
import app.callback2.Callback;
import app.device3.Motorhome;
import app.device3.Transport;
import app.mach.BaseMachAPI;
import app.model.RegisteredDevice;
import codec.RetryPolicy.AccessLevel;

import com.google.zxing.BarcodeFormat;
import com.misarex.app.MachApp;
import com.misarex.app.database.DatabaseTestSupport;
import com.misarex.app.ui.activity.LoadingActivity;
import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.activity.Screens;
import com.misarex.app.ui.uiviews.CardInputView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import misarex.com.machremote.R;
import stubs.devices.HwLte1Controller;
import stubs.devices.PrintedCode;
import stubs.server.CloudBackend;
import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VehicleConfigurationFragmentTest {
    /**
     * The same address is used for the backend record, the advertised controller and the
     * RegisteredDevice in connect().
     */
    private static final String ADDRESS = "C8:2B:96:1A:07:3E";
    private static final String MACH_ID = "HWLTE1000042";
    /**
     * TOKEN goes to the backend record and to the RegisteredDevice. SECRET is the key given to the
     * advertised controller.
     */
    private static final String TOKEN = "MTIzNDU2Nzg5MDEyMzQ1Ng==";
    private static final byte[] SECRET = "1234567890123456".getBytes(StandardCharsets.US_ASCII);
    /**
     * Stored as the app's account before startFromLoading, so the loading screen signs in with the
     * producer role.
     */
    private static final Credentials PRODUCER = new Credentials("factory@example.com", "secret", "producer", "producer-1");
    /**
     * Used as the ERP's key for the vehicle, as the text of the scanned barcode, and as the
     * chassis id expected in the cloud.
     */
    private static final int CHASSIS_ID = 4711;

    private MachApp app;
    private StandInServer server;
    private DatabaseTestSupport db;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = (MachApp) RuntimeEnvironment.getApplication();
        server = new StandInServer(8480);
        // Closed in tearDown after the server. Database writes in this test go through its run
        // method.
        db = new DatabaseTestSupport();
        // a phone always has the sticky battery broadcast MainActivity reads on resume
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        Screens.allowBluetooth(app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PrintedCode.installBackCamera();

        // the HW-LTE1's drivers config as the backend hands it out, for a heater, a battery
        // sensor and a light system the device catalogue knows
        String drivers = new String(Files.readAllBytes(Paths.get(System.getProperty("basedir"), "stubs/devices/hw-lte1-drivers.json")), StandardCharsets.UTF_8)
                .replace("\"AIR_HEATER\"", "\"CALRILIX_HEATER\"")
                .replace("\"WBUS_AIR_HEATER\"", "\"CALRILIX_DIESEL_HEATER_AIR_TOP_40_55\"")
                .replace("\"LIVING_BATTERY\"", "\"HELLA_IBS_LIVING_SPACE\"")
                .replace("\"LIN_BATTERY_SENSOR\"", "\"HELLA_IBS_12V_200X\"")
                .replace("\"INTERNAL_LIGHT\"", "\"LORVIREN_LIGHT_SYSTEM\"")
                .replace("\"LIN_LIGHT_SYSTEM\"", "\"LORVIREN_LIGHT_SYSTEM_LIS_111\"");
        // the vehicle's devices as configured so far: the battery sensor and the light system
        String devices = "{\"devices\": ["
                + "{\"id\": \"HELLA_IBS_LIVING_SPACE\", \"driver\": \"HELLA_IBS_12V_200X\", \"config\": {\"lin\": \"1\"}},"
                + "{\"id\": \"LORVIREN_LIGHT_SYSTEM\", \"driver\": \"LORVIREN_LIGHT_SYSTEM_LIS_111\", \"config\": {\"lin\": \"2\"}}]}";
        server.backend.drivers = new JSONObject(drivers);
        // The device list is stored under MACH_ID before the app starts, so it counts as already
        // configured.
        db.run(() -> app.getDatabase().saveJsonData(MACH_ID, devices));

        server.backend.addAccount(PRODUCER.getUsername(), PRODUCER.getPassword(), "producer");
        // The controller is registered as BASIC_LTE, the access level that connect() uses as well.
        CloudBackend.Device device = server.backend.produce(MACH_ID, "BASIC_LTE", ADDRESS, TOKEN);
        device.users.add(PRODUCER.getUsername());
        device.serialNumber = "SN-4711";
        // Keys are the ERP's own field names, used as they stand, and the LinkedHashMap keeps them
        // in insertion order.
        Map<String, String> vehicle = new LinkedHashMap<>();
        vehicle.put("produkt", "A");
        vehicle.put("model", "Coral 670");
        vehicle.put("dolzina", "699");
        vehicle.put("motor", "2.3 MJ");
        vehicle.put("paket", "0");
        vehicle.put("id", String.valueOf(CHASSIS_ID));
        vehicle.put("sasija", "ZFA25000002K12345");
        vehicle.put("matrica", "M12");
        vehicle.put("sezona", "2025");
        // With this entry, the test later expects the first equipment entry stored in the cloud to
        // read "optional".
        vehicle.put("AWNING", "O");
        server.erp.addVehicle(CHASSIS_ID, vehicle);

        CloudAccountAuthenticator.storeAccount2(app, PRODUCER);
        // Advertising starts before startFromLoading, so the loading screen can reach the
        // controller over Bluetooth.
        new HwLte1Controller(ADDRESS, SECRET, 64).advertise();
        main = Screens.startFromLoading(app);
    }

    /** Connects to the controller as the loading screen does, and waits for its config. */
    private void connect() throws InterruptedException {
        // Connects again outside the loading screen. The wait below moves the looper's clock until
        // the controller's configuration arrives.
        app.connect2((error, values) -> { }, config -> { }, new RegisteredDevice(MACH_ID, ADDRESS, "Camper", AccessLevel.BASIC_LTE,
                Transport.ConnectionType.BLUETOOTH, TOKEN));
        Motorhome motorhome = app.getMotorhome();
        waitWithClock("the controller's config", () -> !motorhome.getConfig().isEmpty());
    }

    @After
    public void tearDown() throws Exception {
        app.invalidateMotorhome2();
        server.stop();
        db.close();
    }

    private String input(int id) {
        return ((CardInputView) main.findViewById(id)).getInputText();
    }

    /**
     * Keeps the array's order, so comparing against a List checks the order as well as the ids.
     */
    private static List<String> ids(JSONArray devices) throws Exception {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < devices.length(); i++) {
            ids.add(devices.getJSONObject(i).getString("id"));
        }
        return ids;
    }

    /** The devices the controller now reports, asked the way the configurator asks. */
    private JSONArray controllersDevices() throws Exception {
        CompletableFuture<JSONObject> answer = new CompletableFuture<>();
        // The request is wrapped as a "config" message with method getDetectedDevices, and the
        // callback settles the future either way.
        app.getMotorhome().sendRequest(BaseMachAPI.wrapInMessage("config", new JSONObject().put("method", "getDetectedDevices")),
                new Callback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject reply) {
                        answer.complete(reply);
                    }

                    @Override
                    public void onError(Throwable error) {
                        answer.completeExceptionally(error);
                    }
                });
        // Once isDone is true, get() returns at once, and a failed request is rethrown as an
        // ExecutionException.
        waitWithClock("the controller's devices", answer::isDone);
        return answer.get().getJSONArray("devices");
    }

    /** Opens the configurator, as its row in the settings does, and waits for the detected devices. */
    private ListView openConfigurator() throws InterruptedException {
        main.switchFragment2("VehicleConfigurationFragment");
        waitWithClock("the configurator", () -> main.findViewById(R.id.detected_devices_listview) != null);
        ListView detected = main.findViewById(R.id.detected_devices_listview);
        // The drivers config yields three rows: heater, battery sensor and light system. Checking
        // the child count as well makes sure the rows are laid out before getChildAt is used.
        waitWithClock("the detected devices", () -> detected.getAdapter().getCount() == 3 && detected.getChildCount() == 3);
        return detected;
    }

    @Test
    public void theScannedChassisAndTheChosenDevicesAreStoredInTheCloudAndOnTheController() throws Exception {
        ListView detected = openConfigurator();

        main.findViewById(R.id.vehicle_chassis_scan_button).performClick();
        Dialog chassisScan = ShadowDialog.getLatestDialog();
        PrintedCode.surfaceCreated(chassisScan.findViewById(R.id.camera_surface_view));
        // The dialog's camera sees a printed barcode carrying the chassis id, and the app looks
        // that id up with the ERP.
        new PrintedCode(BarcodeFormat.CODE_128, String.valueOf(CHASSIS_ID)).showTo(chassisScan);
        waitWithClock("the vehicle data from the maker", () -> "Coral 670".equals(input(R.id.input_vehicle_model))
                && "ZFA25000002K12345".equals(input(R.id.input_chassis_number)));
        // A successful scan closes the dialog.
        assertFalse(chassisScan.isShowing());
        assertEquals(String.valueOf(CHASSIS_ID), input(R.id.input_chassis_id));
        assertEquals("699", input(R.id.input_vehicle_length));
        assertEquals("2.3 MJ", input(R.id.input_engine_model));

        // this vehicle has no light system: its row is unticked
        for (int i = 0; i < detected.getChildCount(); i++) {
            View row = detected.getChildAt(i);
            if (app.getString(R.string.lorviren_light_system_lis111)
                    .contentEquals(((TextView) row.findViewById(R.id.detected_device_address)).getText())) {
                // Only the light system's row is clicked, and the check right after it confirms
                // the click leaves that row unticked.
                row.performClick();
                assertFalse(((CheckBox) row.findViewById(R.id.detected_device_checkbox)).isChecked());
            }
        }
        main.findViewById(R.id.finish_device_configuration).performClick();

        // Finishing the configuration restarts LoadingActivity, and by then the backend and ERP
        // writes checked below are done.
        Screens.waitForStart(LoadingActivity.class);
        CloudBackend.Device stored = server.backend.device(MACH_ID);
        JSONObject vehicle = stored.machConfig.getJSONObject("system").getJSONObject("vehicle");
        assertEquals("Coral 670", vehicle.getString("model"));
        assertEquals(AppConstants.VehicleType.MOTORHOME.toString(), vehicle.getString("type"));
        assertEquals(String.valueOf(CHASSIS_ID), vehicle.getJSONObject("chassis").getString("id"));
        assertEquals(2025, vehicle.getInt("season"));
        assertEquals("optional", vehicle.getJSONArray("equipment").getJSONObject(0).getString("value"));
        // These are the heater and the battery sensor, left ticked, in the order both configs
        // store them.
        List<String> chosen = List.of("CALRILIX_HEATER", "HELLA_IBS_LIVING_SPACE");
        assertEquals(chosen, ids(stored.machConfig.getJSONArray("devices")));
        assertEquals(chosen, ids(stored.basicConfig.getJSONArray("devices")));
        // The ERP now links the chassis to this controller's id and serial number.
        assertArrayEquals(new String[]{MACH_ID, "SN-4711"}, server.erp.controller(CHASSIS_ID));
        // connected again, the controller reports the devices it stored
        connect();
        assertEquals(chosen, ids(controllersDevices()));
    }

    @Test
    public void withoutAVehicleModelNothingIsStored() throws Exception {
        openConfigurator();

        main.findViewById(R.id.finish_device_configuration).performClick();

        waitWithClock("the refusal", () -> app.getString(R.string.not_empty_vehicle_model).equals(ShadowToast.getTextOfLatestToast()));
        // A refused finish writes neither config to the backend.
        assertNull(server.backend.device(MACH_ID).machConfig);
        assertNull(server.backend.device(MACH_ID).basicConfig);
    }

    @Test
    public void diagnosticsOfAVehicleWithoutAStoredChassisReportTheMissingConfiguration() throws Exception {
        // the diagnostics row of the settings
        main.switchFragment2("VehicleDiagnosticConfigurationFragment");

        // The backend holds no machConfig for this controller, so the diagnostics report that the
        // configuration could not be retrieved.
        waitWithClock("the report", () -> app.getString(R.string.error_retrieving_mach_configuration)
                .equals(ShadowToast.getTextOfLatestToast()));
    }
}
