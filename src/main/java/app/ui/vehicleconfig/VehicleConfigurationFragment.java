/*
 * Lets a user review and edit a vehicle's details and choose which detected devices to register on
 * a connected unit, then saves the result. onConfigChanged takes the unit's MachineData, stores
 * the unit id, works out the config version from the firmware version and the access level, and
 * fills the form. Device scan results, either fresh from startDeviceScanner or cached in
 * configStore, go through handleScanResult into processDetectedDevices, which splits them into
 * registered, detected and manual lists plus one-wire, gas, light-group and digital-output panels.
 * The finish button runs saveVehicleConfig on the task runner: it checks the inputs, builds the
 * vehicle JSON, adds the device array from buildDeviceConfigs and a history entry, and uploads it
 * through machBackend. Saving and the chassis scan both need machId and configVersion, so
 * onConfigChanged must have run before either is used.
 */
package app.ui.vehicleconfig;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.callback.ForwardingCallback;
import app.callback2.Callback;
import app.account.Credentials;
import app.chassis.dialog.ScanChassisDialog;
import app.config.ReleaseChannel;
import app.config.ValueConfigs;
import app.dialogs.OkDialog;
import app.dialogs.ProgressDialog;
import app.json3.JsonHolder;
import app.pelrevo.PelreVoApi;
import app.mach.BaseMachAPI;
import app.device3.PropertyValue;
import app.device3.Transport;
import app.device4.Version;
import app.ui.fragments.MachFragment;
import app.utils.AndroidUtils;
import app.util.version.VersionUtils;
import analytics.AppConstants;
import analytics.BlePermissions;
import validation.EmailValidator;
import codec.RetryPolicy;
import devices.DetectedSensorAdapter;
import devices.DeviceCatalog;
import devices.DeviceListAdapter;
import devices.GasSensorAdapter;
import devices.ListViewHeightHelper;
import machine.data.CategoricalProperty;
import machine.data.MachineData;
import task.scheduler.BoundedExecutor;
import app.ui.handler.ValueChangeListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.LoadingActivity;
import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.uiviews.CardInputView;
import com.misarex.app.ui.uiviews.CardTitleView;
import com.misarex.app.ui.uiviews.UiMessages;
import com.misarex.app.ui.uiviews.valuerows.ValueGroup;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import sensors.DetectedSensor;
import requests.RequestFactory;
import legacy.LegacyMachVersions;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import misarex.com.machremote.R;

public class VehicleConfigurationFragment extends MachFragment
{
    private static final String TAG = "VehicleConfigurationFragment";
    /**
     * Guards onChassisIdReceived against overlapping calls. It is raised before the checks and
     * lowered on every exit from that method, including straight after the token request is
     * issued, so it only covers the time that method body is running.
     */
    final AtomicBoolean requestInProgress = new AtomicBoolean(false);
    /**
     * CONFIGURATION is the default. In DIAGNOSTICS mode the save uses diagnosticDevices as is,
     * onCreateView skips the history fetch, and onResume loads no scan results.
     */
    protected ConfigMode mode = ConfigMode.CONFIGURATION;
    /**
     * Device array sent unchanged in DIAGNOSTICS mode, in place of the array that
     * buildDeviceConfigs assembles from the adapters.
     */
    protected JSONArray diagnosticDevices = new JSONArray();
    CardInputView vehicleModelInput;
    ValueGroup vehicleTypeRow;
    RequestFactory scanHelper;
    private CardInputView chassisModelInput;
    CardInputView chassisIdInput;
    CardInputView chassisNumberInput;
    private CardInputView passengersInput;
    CardInputView engineModelInput;
    CardInputView vehicleLengthInput;
    private CardInputView tyrePressureBackInput;
    private CardInputView tyrePressureFrontInput;
    private CardInputView tyrePressureInput;
    CardInputView vehiclePackageInput;
    Button finishButton;
    /**
     * Replaced on each onConfigChanged with the unit's equipment array and written unchanged into
     * the saved vehicle object under "equipment".
     */
    JSONArray equipment = new JSONArray();
    /**
     * Used both by startChassisScan and by the camera-permission result, so a scanned chassis id
     * reaches onChassisIdReceived on either path.
     */
    ScanChassisDialog.ChassisScanListener barcodeListener = this::onChassisIdReceived;
    private Button devicesScanButton;
    private Button chassisScanButton;
    /**
     * Holds two JSON objects shared across lifecycle calls: the status JSON, which is the last
     * scan response and is redrawn by onResume, and the config JSON, which saveVehicleConfig
     * writes and then reads back. onDestroy clears it.
     */
    private JsonHolder configStore;
    private PelreVoApi machBackend;
    /**
     * Access level read from the app in onCreateView. It picks the routing in sendRequest, the
     * branch in storeConfig, the table used to derive configVersion, extended-scan visibility and
     * the digital-output list.
     */
    private RetryPolicy.AccessLevel machType;
    /**
     * Read from machHandler in onCreateView. Together with machType it decides whether sendRequest
     * goes to the unit directly or through the backend first.
     */
    private Transport.ConnectionType connectionType;
    private MachApp app;
    /**
     * saveVehicleConfig runs here, off the UI thread, which is why every view change it triggers
     * goes through runOnUiThread helpers such as showToast and showProgress.
     */
    private BoundedExecutor taskRunner;
    private DetectedSensorAdapter oneWireSensorsAdapter;
    private GasSensorAdapter gasSensorAdapter;
    /**
     * Selected entries are new devices to register and are edited per type in buildDeviceConfigs.
     * Unselected ones are shown in the manual list instead.
     */
    private DeviceListAdapter detectedDevicesAdapter;
    private DeviceListAdapter manualDevicesAdapter;
    /**
     * Never attached to a ListView. It only collects the fixed-id devices that
     * processDetectedDevices finds, and buildDeviceConfigs copies them into the saved array
     * unchanged.
     */
    private DeviceListAdapter registeredDevicesAdapter;
    private DeviceListAdapter lightGroupsAdapter;
    private DeviceListAdapter digitalOutputsAdapter;
    private TextView detectedDevicesTitle;
    private TextView detectedDevicesTimestamp;
    private TextView manualDevicesTitle;
    private LinearLayout primaryGasSensorLayout;
    private LinearLayout secondaryGasSensorLayout;
    private TextView lightGroupTitle;
    private TextView digitalOutputsTitle;
    private TextView noDetectedDeviceText;
    private TextView registeredOneWireTitle;
    private TextView registeredGasSensorTitle;
    private LinearLayout livingTempLayout;
    private LinearLayout livingBedTempLayout;
    private LinearLayout outdoorTempLayout;
    private LinearLayout wasteWaterTempLayout;
    private TextView livingTempText;
    private TextView livingBedTempText;
    private TextView outdoorTempText;
    private TextView wasteWaterTempText;
    private LinearLayout room1TempLayout;
    private LinearLayout room2TempLayout;
    private LinearLayout room3TempLayout;
    private LinearLayout room4TempLayout;
    private LinearLayout room5TempLayout;
    private TextView room1TempText;
    private TextView room2TempText;
    private TextView room3TempText;
    private TextView room4TempText;
    private TextView room5TempText;
    private View devicesDivider;
    private View gasSensorDivider;
    private View lightGroupDivider;
    private View digitalOutputsDivider;
    private View oneWireDivider;
    private ListView detectedDevicesList;
    private ListView manualDevicesList;
    private ListView oneWireSensorsList;
    private ListView lightGroupsList;
    private ListView digitalOutputsList;
    private ListView gasSensorsList;

    /**
     * Starts as MOTORHOME until the unit's config or the vehicle-type row changes it. It drives
     * field visibility, validation and the saved "type".
     */
    AppConstants.VehicleType vehicleType = AppConstants.VehicleType.MOTORHOME;

    /**
     * Integer kept as a string and set by onConfigChanged. saveVehicleConfig parses it with
     * Integer.parseInt into "config-version". While it is null or empty, both saving and the
     * chassis-id flow stop with a toast.
     */
    private String configVersion = null;
    private ProgressDialog progressDialog;

    private Credentials userSession;
    private LinearLayout extendedScanLayout;
    private ImageView extendedScanInfoButton;
    private Switch extendedScanSwitch;

    /**
     * Starts empty, but onCreateView sets it to null. Every check treats null and empty alike as a
     * missing id.
     */
    String machId = "";
    /**
     * Added to the saved vehicle object only when non-null, under "matrix" and "season".
     */
    String matrix = null;
    Integer season = null;
    String pendingMachId = null;
    Integer pendingSeason = null;

    /**
     * Starts empty and is replaced by the getMachHistory response. Each save appends to its
     * "modifiers" array in place, so repeated saves in one fragment session pile up entries.
     */
    private JSONObject history = new JSONObject();

    /**********************************************************************************************************************************
     ********************       UTILITY METHODS              **************************************************************************
     **********************************************************************************************************************************/

    private void showExtendedScanInfo(View view) {
        // The dialog needs a live activity window, so nothing is shown once the activity is gone
        // or finishing.
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            new OkDialog(activity, getString(R.string.extended_scan_explanation), getString(R.string.ok)).show();
        }
    }

    /**
     * Called with the id read by the chassis scanner. It needs both machId and configVersion and
     * toasts the first one missing. Once both are present it asks the backend for the device token
     * and passes this fragment and the id to SerialNumberCallback, which receives the reply.
     */
    private void onChassisIdReceived(int id) {
        Log.d(TAG, "Received chassis ID " + id);
        if (requestInProgress.get()) {
            return;
        }
        requestInProgress.set(true);
        if (machId == null || machId.isEmpty()) {
            showToast(R.string.no_mach_id);
            requestInProgress.set(false);
            return;
        }
        if (configVersion == null || configVersion.isEmpty()) {
            showToast(R.string.no_mach_config_version);
            requestInProgress.set(false);
            return;
        }
        machBackend.getDeviceToken(machId, new SerialNumberCallback(this, id));
        requestInProgress.set(false);
    }

    /**
     * Runs on the UI thread, posted from onConfigChanged. A null argument leaves its field as it
     * is, so a config lacking, say, engineModel keeps whatever the user typed. A null type leaves
     * the type row and field visibility unchanged.
     */
    private void fillVehicleFields(AppConstants.VehicleType type,
                                   String vehicleModel, String chassisModel, String chassisId, String chassisNumber,
                                   String engineModel,  Integer vehicleLength, String vehiclePackage,
                                   Integer maxPassengers, Double tyrePressureFront, Double tyrePressureBack,
                                   Double tyrePressure) {
        if (type != null) {
            vehicleType = type;
            vehicleTypeRow.setOnlyUiValue(new PropertyValue(vehicleType));
            updateVehicleTypeVisibility(vehicleType);
        }
        setTextInput(vehicleModel, vehicleModelInput);
        setTextInput(chassisModel, chassisModelInput);
        setTextInput(chassisId, chassisIdInput);
        setTextInput(chassisNumber, chassisNumberInput);
        setTextInput(engineModel, engineModelInput);
        // Numbers are shown through String.valueOf, so Integer 7 becomes "7" and Double 3.0
        // becomes "3.0".
        setNumberInput(vehicleLength, vehicleLengthInput);
        setTextInput(vehiclePackage, vehiclePackageInput);
        setNumberInput(maxPassengers, passengersInput);
        setNumberInput(tyrePressureFront, tyrePressureFrontInput);
        setNumberInput(tyrePressureBack, tyrePressureBackInput);
        setNumberInput(tyrePressure, tyrePressureInput);
    }

    /**
     * Decides whether the extended-scan switch is offered. A missing release channel counts as
     * PRODUCTION. With FULL access the firmware must be at least Version.EXTENDED_SCAN and the
     * channel INTERNAL or ALPHA. With BASIC only the channel matters. For a null version or any
     * other access level the visibility stays as it was. Example: FULL, channel ALPHA, version
     * below EXTENDED_SCAN gives GONE.
     */
    private void updateExtendedScanVisibility(MachineData config, String version) {
        ReleaseChannel channel = config.getReleaseType();
        if (channel == null) {
            channel = ReleaseChannel.PRODUCTION;
        }
        boolean nonProdVehicle = channel == ReleaseChannel.INTERNAL || channel == ReleaseChannel.ALPHA;
        if (version != null) {
            if (machType == RetryPolicy.AccessLevel.FULL) {
                boolean supportsExtendedScan = VersionUtils.isAtLeast(version, Version.EXTENDED_SCAN.toString());
                extendedScanLayout.setVisibility(supportsExtendedScan && nonProdVehicle ? View.VISIBLE : View.GONE);
            }
            else if (machType == RetryPolicy.AccessLevel.BASIC) {
                extendedScanLayout.setVisibility(nonProdVehicle ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Shows the scan time as the formatted date put into the last_device_scan string resource.
     * Must run on the UI thread.
     */
    private void showScanTimestamp(SimpleDateFormat sdf, long timestamp) {
        detectedDevicesTimestamp.setVisibility(View.VISIBLE);
        detectedDevicesTimestamp.setText(String.format(getString(R.string.last_device_scan), sdf.format(new Date(timestamp))));
    }

    private void hideScanTimestamp() {
        // Uses INVISIBLE so the line keeps its space, unlike resetDeviceViews, which uses GONE.
        detectedDevicesTimestamp.setVisibility(View.INVISIBLE);
    }

    /**
     * Touches the dialog directly, so it must run on the UI thread. showProgress is the caller
     * that posts it there.
     */
    private void setProgressVisible(Boolean visible) {
        if (visible) {
            progressDialog.show();
        } else {
            progressDialog.hide();
        }
    }

    private static void showMessage(MainActivity activity, int msgId) {
        UiMessages.showToast(activity, msgId, Toast.LENGTH_LONG);
    }

    private static void fillInput(CardInputView input, String value) {
        input.setInputText(value);
    }

    /**
     * Items whose isSelected() is true go to the detected list. All others reveal the manual
     * section and are added there. The list height is recomputed after each add, so this runs once
     * per item on the UI thread.
     */
    private void addDetectedDevice(DetectedSensor item) {
        if (item.isSelected()) {
            detectedDevicesAdapter.addDevice(item);
            ListViewHeightHelper.setListViewHeightBasedOnItems(detectedDevicesList);
        }
        else {
            manualDevicesTitle.setVisibility(View.VISIBLE);
            manualDevicesList.setVisibility(View.VISIBLE);
            manualDevicesAdapter.addDevice(item);
            ListViewHeightHelper.setListViewHeightBasedOnItems(manualDevicesList);
        }
    }

    /**
     * Reveals the title, the divider and all nine slot rows: living, living bed, outdoor, waste
     * water and rooms 1 to 5. resetDeviceViews hides the same set.
     */
    private void showRegisteredOneWireViews() {
        livingTempText.setVisibility(View.VISIBLE);
        livingBedTempText.setVisibility(View.VISIBLE);
        livingTempLayout.setVisibility(View.VISIBLE);
        outdoorTempText.setVisibility(View.VISIBLE);
        outdoorTempLayout.setVisibility(View.VISIBLE);
        registeredOneWireTitle.setVisibility(View.VISIBLE);
        oneWireDivider.setVisibility(View.VISIBLE);
        livingBedTempLayout.setVisibility(View.VISIBLE);
        wasteWaterTempText.setVisibility(View.VISIBLE);
        wasteWaterTempLayout.setVisibility(View.VISIBLE);

        room1TempText.setVisibility(View.VISIBLE);
        room1TempLayout.setVisibility(View.VISIBLE);
        room2TempText.setVisibility(View.VISIBLE);
        room2TempLayout.setVisibility(View.VISIBLE);
        room3TempText.setVisibility(View.VISIBLE);
        room3TempLayout.setVisibility(View.VISIBLE);
        room4TempText.setVisibility(View.VISIBLE);
        room4TempLayout.setVisibility(View.VISIBLE);
        room5TempText.setVisibility(View.VISIBLE);
        room5TempLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Adds one light-group row and resizes the list. It is posted once per group from
     * processDetectedDevices.
     */
    private void addLightGroupItem(DetectedSensor item) {
        lightGroupsAdapter.addDevice(item);
        ListViewHeightHelper.setListViewHeightBasedOnItems(lightGroupsList);
    }

    private void showDigitalOutputsHeader() {
        digitalOutputsTitle.setVisibility(View.VISIBLE);
        digitalOutputsDivider.setVisibility(View.VISIBLE);
    }

    private void addDigitalOutputItem(DetectedSensor item) {
        digitalOutputsAdapter.addDevice(item);
        ListViewHeightHelper.setListViewHeightBasedOnItems(digitalOutputsList);
    }

    /**
     * Hides the manual section too, so an empty scan shows only the message.
     */
    private void showNoDevicesMessage() {
        noDetectedDeviceText.setVisibility(View.VISIBLE);
        manualDevicesTitle.setVisibility(View.GONE);
        manualDevicesList.setVisibility(View.GONE);
    }

    /**
     * Reveals the header of the detected section once at least one non-registered device was
     * found.
     */
    private void showDetectedDevicesHeader() {
        detectedDevicesTimestamp.setVisibility(View.VISIBLE);
        detectedDevicesTitle.setVisibility(View.VISIBLE);
        devicesDivider.setVisibility(View.VISIBLE);
    }

    /**
     * Shared by a fresh scan, the getDetectedDevices fetch and onResume's cached status. The scan
     * button is re-enabled in every case. Only a response with "devices" clears and rebuilds the
     * lists and is cached as status JSON. The clear is posted before processDetectedDevices posts
     * its adds, so the UI thread runs them in that order. "timestamp" is read as epoch
     * milliseconds for display.
     */
    private void handleScanResult(JSONObject response) {
        setScanButtonEnabled(true);
        if (response.has("devices")) {
            showToast(R.string.device_scanner_finished);
            setFinishButtonVisible(true);
            clearDetectedDevicesUi();
            processDetectedDevices(response);
            configStore.setStatusJson(response);
        }
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null && !activity.isFinishing()) {
            if (response.has("timestamp")) {
                try {
                    final long timestamp = response.getLong("timestamp");
                    // Pattern comes from the formatter_time resource and uses the device's default
                    // locale.
                    final SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.formatter_time), Locale.getDefault());
                    activity.runOnUiThread(() -> showScanTimestamp(sdf, timestamp));
                } catch (JSONException e) {
                    Log.e(TAG, "Error extracting timestamp field as long.", e);
                }
            } else {
                activity.runOnUiThread(this::hideScanTimestamp);
            }
        } else {
            Log.e(TAG, "Activity is null. Cannot update UI.");
        }
    }

    private void setNumberInput(Number value, CardInputView input) {
        if (value != null) {
            input.setInputText(String.valueOf(value));
        }
    }

    private void setTextInput(String value, CardInputView input) {
        if (value != null) {
            input.setInputText(value);
        }
    }

    /**
     * For CARAVAN it hides engine model, chassis model, front and back tyre pressure and
     * passengers, and shows the single tyre-pressure field. Any other type does the reverse.
     * saveVehicleConfig checks and saves exactly these same two field sets for each case, so the
     * two must change together.
     */
    final void updateVehicleTypeVisibility(AppConstants.VehicleType vehicleType) {
        Activity activity = (MainActivity) getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean caravan = AppConstants.VehicleType.CARAVAN.equals(vehicleType);
                    int visibilityWhenNotCaravan = caravan ? View.GONE : View.VISIBLE;
                    engineModelInput.setVisibility(visibilityWhenNotCaravan);
                    chassisModelInput.setVisibility(visibilityWhenNotCaravan);
                    tyrePressureFrontInput.setVisibility(visibilityWhenNotCaravan);
                    tyrePressureBackInput.setVisibility(visibilityWhenNotCaravan);
                    passengersInput.setVisibility(visibilityWhenNotCaravan);
                    int visibilityForCaravanOnly = caravan ? View.VISIBLE : View.GONE;
                    tyrePressureInput.setVisibility(visibilityForCaravanOnly);
                }
            });
        } else {
            Log.e(TAG, "Activity is null. Cannot update UI.");
        }
    }

    /**
     * A config without an id toasts and keeps the previous machId. onConfigChanged then tries its
     * own fallback to the handler's config.
     */
    private void storeMachId(MachineData config) {
        final String machId = config.getMachId();
        if (machId == null) {
            Log.e(TAG, "Received MACH config doesn't contain MACH ID!");
            showToast(R.string.no_mach_id);
            return;
        }
        this.machId = machId;
    }

    /**
     * Moves to LoadingActivity after a successful store, but only while the activity is alive.
     */
    private void openLoadingScreen() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null && !activity.isFinishing()) {
            app.navigateTo(activity, LoadingActivity.class);
        } else {
            Log.e(TAG, "Activity is null. Cannot switch activity.");
        }
    }
    /**
     * The string "0" counts as no value and leaves the field untouched. Any other value is posted
     * to the UI thread.
     */
    final void setInputTextUnlessZero(CardInputView field, String value) {
        if (value.equals("0")) {
            return;
        }
        final MainActivity activity = (MainActivity) getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> fillInput(field, value));
        } else {
            Log.e(TAG, "Activity is null. Cannot update UI.");
        }
    }
    /**
     * Reads the sensor address stored under "address_" plus the slot id, for example
     * "address_OUTSIDE_MEASURED_TEMPERATURE". A missing key clears the slot with null, so slots
     * left over from an earlier scan do not survive.
     */
    private void loadTemperatureAddress(JSONObject config, ValueConfigs.ValueId slotId) throws JSONException {
        if (config.has("address_" + slotId.toString())) {
            String address = config.getString("address_" + slotId);
            oneWireSensorsAdapter.assignSlot(slotId, address);
        }
        else {
            oneWireSensorsAdapter.assignSlot(slotId, null);
        }
    }

    /**
     * Walks the "devices" array once. Devices with one of eleven fixed ids go into
     * registeredDevicesAdapter, and for the gas sensor its panel is filled. Every other device is
     * posted to the detected or manual list, and the one-wire driver, the light system and the
     * digital-output controller also fill their own panels. A missing "devices" key, or a missing
     * "config" on a device that needs one, throws JSONException. That stops the loop and leaves
     * the panels half filled.
     */
    private void processDetectedDevices(final JSONObject deviceScannerCmdResponse) {
        setScanButtonEnabled(true);
        if (deviceScannerCmdResponse == null) {
            return;
        }
        setFinishButtonVisible(true);
        try {
            final JSONArray devicesJsonArray = deviceScannerCmdResponse.getJSONArray("devices");
            final MainActivity activity = (MainActivity) getActivity();
            if (activity == null || activity.isFinishing()) {
                Log.e(TAG, "Activity is null. Cannot update UI.");
                return;
            }
            // Cleared here and not in resetDeviceViews, so the registered set always reflects only
            // the latest scan that was processed.
            registeredDevicesAdapter.clear();
            // Counts only non-registered devices. Zero shows the no-devices message even when
            // registered devices were found.
            int foundDeviceItemsCounter = 0;
            for (int i = 0; i < devicesJsonArray.length(); i++) {
                Log.i(TAG, "Detected device " + devicesJsonArray.getJSONObject(i).toString());
                final JSONObject deviceObj = devicesJsonArray.getJSONObject(i);
                String deviceId = "";
                String driver = "";
                String deviceName = "";
                // A device missing "id" or "driver", or not in the catalog, keeps an empty name
                // and stays configurable. A device with no id has deviceId "" and falls through to
                // the detected branch.
                boolean foundDeviceItemIsConfigurable = true;
                if (deviceObj.has("driver") && deviceObj.has("id")) {
                    deviceId = deviceObj.getString("id");
                    driver = deviceObj.getString("driver");
                    // Looked up by id and driver together. A hit gives the display name from a
                    // string resource and the configurable flag from isAvailable().
                    final DeviceCatalog.DeviceEntry deviceEntry = DeviceCatalog.findDevice(deviceId, driver);
                    if (deviceEntry != null) {
                        deviceName = getString(deviceEntry.getNameResId());
                        foundDeviceItemIsConfigurable = deviceEntry.isAvailable();
                    }
                }
                final DetectedSensor foundDeviceItem = new DetectedSensor(deviceName, deviceId, foundDeviceItemIsConfigurable, deviceObj);
                // These eleven ids form the registered group. It is not shown in any list and is
                // saved unchanged.
                if (deviceId.equals("GEMALTO_MODULE") || deviceId.equals("SYSTEM_MACH") || deviceId.equals("GPS_MODULE") || deviceId.equals("SIMARINE_GAS_SENSOR") || deviceId.equals("ACCELEROMETER") || deviceId.equals("PRESSURE_SENSOR") || deviceId.equals("TYRE_PRESSURE_SENSOR") || deviceId.equals("SYSTEM") || deviceId.equals("ETRAILER_TPMS") || deviceId.equals("LTE_GNSS_MODULE") || deviceId.equals("POWER_CONTROL_MODULE")) {
                    registeredDevicesAdapter.addDevice(foundDeviceItem);
                    if (deviceId.equals("SIMARINE_GAS_SENSOR")) {
                        // A gas sensor with no "config" object throws here and ends the whole scan
                        // processing.
                        JSONObject config = deviceObj.getJSONObject("config");
                        // Becomes true if a primary, a secondary or any detected sensor is
                        // present. It decides whether the whole gas panel is shown.
                        boolean containsGasSensor = false;
                        if (config.has("primary")) {
                            containsGasSensor = true;
                            String primarySensor = config.getString("primary");
                            gasSensorAdapter.showPrimarySensor(primarySensor);
                        } else {
                            // Null clears the slot, so an earlier primary sensor is not left on
                            // screen.
                            gasSensorAdapter.showPrimarySensor(null);
                        }
                        if (config.has("secondary")) {
                            containsGasSensor = true;
                            String secondarySensor = config.getString("secondary");
                            gasSensorAdapter.showSecondarySensor(secondarySensor);
                        } else {
                            gasSensorAdapter.showSecondarySensor(null);
                        }

                        JSONArray detectedGasSensors = new JSONArray();
                        if (config.has("detected")) {
                            detectedGasSensors = config.getJSONArray("detected");
                        }
                        if (detectedGasSensors.length() > 0) {
                            for (int j = 0; j < detectedGasSensors.length(); j++) {
                                // Each entry is cast to String and used as both name and id. The
                                // row is created unselected.
                                String detectedSensor = (String) detectedGasSensors.get(j);
                                DetectedSensor item = new DetectedSensor(detectedSensor, detectedSensor, false);
                                containsGasSensor = true;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        gasSensorAdapter.addSensor(item);
                                        ListViewHeightHelper.setListViewHeightBasedOnItems(gasSensorsList);
                                    }
                                });
                            }
                        }
                        final boolean containsGasSensorFinal = containsGasSensor;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                gasSensorDivider.setVisibility(containsGasSensorFinal ? View.VISIBLE : View.GONE);
                                registeredGasSensorTitle.setVisibility(containsGasSensorFinal ? View.VISIBLE : View.GONE);
                                primaryGasSensorLayout.setVisibility(containsGasSensorFinal ? View.VISIBLE : View.GONE);
                                secondaryGasSensorLayout.setVisibility(containsGasSensorFinal ? View.VISIBLE : View.GONE);
                            }
                        });
                    }
                } else {
                    // Only devices outside the registered group are counted and listed. The
                    // one-wire, light and digital-output checks below apply on top of the listing.
                    foundDeviceItemsCounter++;
                    Log.d(TAG, "Adding device item: " + foundDeviceItem);
                    activity.runOnUiThread(() -> addDetectedDevice(foundDeviceItem));
                    // This branch matches on driver, while the light and digital-output branches
                    // match on deviceId.
                    if (driver.equals("TEMPERATURE_ONE_WIRE_SENSOR")) {
                        final JSONObject config = deviceObj.getJSONObject("config");
                        // Keeps the raw config so buildDeviceConfigs can later read it back
                        // through getConfig and save it.
                        oneWireSensorsAdapter.setConfig(config);
                        activity.runOnUiThread(() -> showRegisteredOneWireViews());
                        loadTemperatureAddress(config, ValueConfigs.ValueId.LIVING_MEASURED_TEMPERATURE);
                        loadTemperatureAddress(config, ValueConfigs.ValueId.ACTUAL_TEMPERATURE_BED_SENSOR);
                        loadTemperatureAddress(config,ValueConfigs.ValueId.OUTSIDE_MEASURED_TEMPERATURE);
                        loadTemperatureAddress(config, ValueConfigs.ValueId.WASTE_WATER_TEMPERATURE);
                        loadTemperatureAddress(config, ValueConfigs.ValueId.ROOM_1_MEASURED_TEMPERATURE);
                        loadTemperatureAddress(config, ValueConfigs.ValueId.ROOM_2_MEASURED_TEMPERATURE);
                        loadTemperatureAddress(config, ValueConfigs.ValueId.ROOM_3_MEASURED_TEMPERATURE);
                        loadTemperatureAddress(config, ValueConfigs.ValueId.ROOM_4_MEASURED_TEMPERATURE);
                        loadTemperatureAddress(config, ValueConfigs.ValueId.ROOM_5_MEASURED_TEMPERATURE);
                        // Each detected one-wire address becomes an unselected row, posted to the
                        // UI thread one at a time.
                        JSONArray oneWireSensors = new JSONArray();
                        if (config.has("detected")) {
                            oneWireSensors = config.getJSONArray("detected");
                        }
                        if (oneWireSensors.length() > 0) {
                            for (int j = 0; j < oneWireSensors.length(); j++) {
                                String detectedSensor = (String) oneWireSensors.get(j);
                                DetectedSensor item = new DetectedSensor(detectedSensor, detectedSensor, false);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        oneWireSensorsAdapter.addSensor(item);
                                        ListViewHeightHelper.setListViewHeightBasedOnItems(oneWireSensorsList);
                                    }
                                });
                            }
                        }
                    } else if (deviceId.equals("LORVIREN_LIGHT_SYSTEM")) {
                        final JSONObject config = deviceObj.getJSONObject("config");
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lightGroupTitle.setVisibility(View.VISIBLE);
                                lightGroupDivider.setVisibility(View.VISIBLE);
                            }
                        });
                        // The driver picks the light-group table: LIS_111 uses lightGroupButtons,
                        // LIS_112 uses lightGroupBrightness and LIS_104 uses
                        // lightGroupBrightnessExtended. Any other driver leaves the list empty, so
                        // only the title and divider appear.
                        List<DeviceCatalog.LightGroupEntry> lightGroups = new ArrayList<>();
                        if (driver.equals(ValueConfigs.DeviceType.LORVIREN_LIGHT_SYSTEM_LIS_111.toString())) {
                            lightGroups = DeviceCatalog.lightGroupButtons;
                        }
                        else if (driver.equals(ValueConfigs.DeviceType.LORVIREN_LIGHT_SYSTEM_LIS_112.toString())) {
                            lightGroups = DeviceCatalog.lightGroupBrightness;
                        }
                        else if (driver.equals(ValueConfigs.DeviceType.LORVIREN_LIGHT_SYSTEM_LIS_104.toString())) {
                            lightGroups = DeviceCatalog.lightGroupBrightnessExtended;
                        }
                        for (DeviceCatalog.LightGroupEntry light: lightGroups) {
                            try {
                                final String lightId = light.getGroup().toString();
                                final String lightName = activity.getString(light.getLabelResId());
                                // A group appears only when the config has its "contains_" key,
                                // and that boolean becomes the row's initial selection. An error
                                // on one group is logged and the loop moves on to the next.
                                if (config.has("contains_" + light.getGroup().toString())) {
                                    final boolean containsFinal = config.getBoolean("contains_" + light.getGroup().toString());
                                    DetectedSensor item = new DetectedSensor(lightName, lightId, containsFinal);
                                    activity.runOnUiThread(() -> addLightGroupItem(item));
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, "Error extracting light group information.", e);
                            }
                        }
                    } else if (deviceId.equals(ValueConfigs.DeviceType.DIGITAL_OUTPUT_CONTROLLER.toString())) {
                        JSONObject config = deviceObj.getJSONObject("config");
                        activity.runOnUiThread(() -> showDigitalOutputsHeader());
                        // BASIC_LTE units use the short output list. Unlike light groups, an
                        // output with no "contains_" key is still listed and starts selected.
                        List<DeviceCatalog.LightGroupEntry> digitalOutputs = DeviceCatalog.digitalOutputs;
                        if (machType == RetryPolicy.AccessLevel.BASIC_LTE) {
                            digitalOutputs = DeviceCatalog.digitalOutputsShort;
                        }
                        for (DeviceCatalog.LightGroupEntry light : digitalOutputs) {
                            try {
                                String outputId = light.getGroup().toString();
                                String outputName = activity.getString(light.getLabelResId());
                                boolean contains = config.has("contains_" + light.getGroup().toString())
                                        ? config.getBoolean("contains_" + light.getGroup().toString()) : true;
                                final DetectedSensor item = new DetectedSensor(outputName, outputId, contains);
                                activity.runOnUiThread(() -> addDigitalOutputItem(item));
                            } catch (JSONException e) {
                                Log.e(TAG, "Error extracting light group information.", e);
                            }
                        }
                    }
                }
            }
            // Decided after the loop, so it reflects every non-registered device in the response.
            if (foundDeviceItemsCounter == 0) {
                activity.runOnUiThread(() -> showNoDevicesMessage());
            }
            else {
                activity.runOnUiThread(() -> showDetectedDevicesHeader());
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON exception parsing devices config object.", e);
        }
    }

    /**
     * Posts resetDeviceViews. When the activity is gone it only logs, and the views keep their
     * contents.
     */
    private void clearDetectedDevicesUi() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> resetDeviceViews());
        } else {
            Log.e(TAG, "Activity is null. Cannot update UI.");
        }
    }

    /**
     * Hidden while a scan runs and shown again once a scan result arrives, so the user cannot save
     * in the middle of a scan.
     */
    private void setFinishButtonVisible(final boolean enabled) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int visibility = enabled ? View.VISIBLE : View.GONE;
                    finishButton.setVisibility(visibility);
                }
            });
        } else {
            Log.e(TAG, "Activity is null. Cannot update UI.");
        }
    }

    private void setScanButtonEnabled(final boolean enabled) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> setDevicesScanEnabled(enabled));
        } else {
            Log.e(TAG, "Activity is null. Cannot update UI.");
        }
    }

    /**
     * Builds the device array in three passes: registered devices copied as they are, selected
     * detected devices edited per type, and selected manual devices copied. Each device is rebuilt
     * from its JSON string, so edits change the copy and not the adapter's stored object. A
     * JSONException, for example a gas sensor or electroblock without "config", stops building,
     * and the devices added so far are returned.
     */
    private JSONArray buildDeviceConfigs(String vehicleTypeLabel) {
        JSONArray devices = new JSONArray();
        try {
            // First store all "already" configured devices
            for (DetectedSensor sensor : registeredDevicesAdapter.getEntries()) {
                String configStr = sensor.getJson().toString();
                JSONObject deviceToAdd = new JSONObject(configStr);
                devices.put(deviceToAdd);
            }
            // Then store all newly configured devices
            for (DetectedSensor sensor : detectedDevicesAdapter.getSelected()) {
                String deviceId = sensor.getId();
                String configStr = sensor.getJson().toString();
                JSONObject deviceToAdd = new JSONObject(configStr);
                // Saves the adapter's current one-wire config, with its slot addresses, in place
                // of the scanned one. The "detected" list is dropped first.
                if (deviceId.equals("TEMPERATURE_ONE_WIRE_SENSOR")) {
                    JSONObject config = oneWireSensorsAdapter.getConfig();
                    if (config.has("detected")) {
                        config.remove("detected");
                    }
                    deviceToAdd.put("config", config);
                }
                else if (deviceId.equals("LORVIREN_LIGHT_SYSTEM")) {
                    List<DetectedSensor> lightGroups = lightGroupsAdapter.getEntries();
                    JSONObject config = new JSONObject();
                    if (deviceToAdd.has("config")) {
                        config = deviceToAdd.getJSONObject("config");
                    }
                    for (int i = 0; i < lightGroups.size(); i++) {
                        DetectedSensor lightGroup = lightGroups.get(i);
                        config.put("contains_" + lightGroup.getId(), lightGroup.isSelected());
                    }
                    deviceToAdd.put("config", config);
                }
                else if (deviceId.equals("SIMARINE_GAS_SENSOR")) {
                    JSONObject config = deviceToAdd.getJSONObject("config");
                    if (config.has("detected")) {
                        config.remove("detected");
                    }
                    if (config.has("primary")) {
                        config.remove("primary");
                    }
                    if (config.has("secondary")) {
                        config.remove("secondary");    
                    }
                    deviceToAdd.put("config", config);
                }
                else if (deviceId.equals("NORDELETTRONICA_ELECTROBLOCK") || deviceId.equals("LORVIREN_ELECTROBLOCK")) {
                    // vehicleTypeLabel is the type string read back from the saved config. For a
                    // caravan, car-battery charge state and voltage are switched off. Other types
                    // keep their scanned values.
                    JSONObject config = deviceToAdd.getJSONObject("config");
                    if (vehicleTypeLabel.equals(AppConstants.VehicleType.CARAVAN.toString())) {
                        config.put("contains_CAR_BATTERY_SOC", false);
                        config.put("contains_CAR_BATTERY_VOLTAGE", false);
                    }
                    deviceToAdd.put("config", config);
                }
                else if (deviceId.equals(ValueConfigs.DeviceType.DIGITAL_OUTPUT_CONTROLLER.toString())) {
                    List<DetectedSensor> digitalOutputs = digitalOutputsAdapter.getEntries();
                    JSONObject config = new JSONObject();
                    if (deviceToAdd.has("config")) {
                        config = deviceToAdd.getJSONObject("config");
                    }
                    for (int i = 0; i < digitalOutputs.size(); i++) {
                        DetectedSensor digitalOutput = digitalOutputs.get(i);
                        config.put("contains_" + digitalOutput.getId(), digitalOutput.isSelected());
                    }
                    deviceToAdd.put("config", config);
                }
                devices.put(deviceToAdd);
            }
            // Finally, add all the manually configured devices
            for (DetectedSensor sensor : manualDevicesAdapter.getSelected()) {
                String configStr = sensor.getJson().toString();
                JSONObject deviceToAdd = new JSONObject(configStr);
                devices.put(deviceToAdd);
            }
        }
        catch (JSONException e) {
            Log.e(TAG, "Error constructing device config!", e);
        }
        return devices;
    }

    /**
     * Stores the finished config according to access level. BASIC updates only the backend with
     * device. FULL sends vehicleConfig to the unit as storeVehicleConfig. BASIC_LTE sends to the
     * unit first and updates the backend only after the unit succeeds, so a unit failure leaves
     * the backend as it was. A null access level does nothing. Each success path toasts and opens
     * the loading screen.
     */
    final void storeConfig(final String machId, final JSONObject device, final JSONObject vehicleConfig) {
        if (machType == RetryPolicy.AccessLevel.BASIC) {
            machBackend.updateConfig(machId, device, new Callback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject json) {
                    showToast(R.string.storing_mach_config_on_backend_succeeded);
                    openLoadingScreen();
                }
                @Override
                public void onError(Throwable e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Log.e(TAG, "Storing MACH-BASIC config to backend database failed!", e);
                    showToast(R.string.storing_mach_config_on_backend_failed);
                }});
        } else if (machType == RetryPolicy.AccessLevel.FULL) {
            showToast(R.string.storing_config);
            showProgress(true);
            sendRequest("storeVehicleConfig", vehicleConfig, new Callback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject json) {
                    showProgress(false);
                    showToast(R.string.storing_config_succeeded);
                    openLoadingScreen();
                }
                @Override
                public void onError(Throwable e) {
                    showProgress(false);
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Log.e(TAG, "Storing vehicle config on MACH failed!", e);
                    showToast(R.string.storing_config_failed);
                }
            });
        } else if (machType == RetryPolicy.AccessLevel.BASIC_LTE) {
            showProgress(true);
            sendRequest("storeVehicleConfig", vehicleConfig, new Callback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject json) {
                    machBackend.updateConfig(machId, device, new Callback<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject json) {
                            showProgress(false);
                            showToast(R.string.storing_mach_config_on_backend_succeeded);
                            openLoadingScreen();
                        }
                        @Override
                        public void onError(Throwable e) {
                            showProgress(false);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            Log.e(TAG, "Storing MACH config to backend database failed!", e);
                            showToast(R.string.storing_mach_config_on_backend_failed);
                        }
                    });
                }
                @Override
                public void onError(Throwable e) {
                    showProgress(false);
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Log.e(TAG, "Storing vehicle config on MACH failed!", e);
                    showToast(R.string.storing_config_failed);
                }
            });
        }
    }
    /**
     * Used by onResume when no scan result is cached. It asks the unit for the result of its last
     * scan rather than starting a new one. On failure only the scan button is re-enabled.
     */
    private void fetchLastDetectedDevices() {
        showProgress(true);
        sendRequest("getDetectedDevices", null, new Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                Log.i(TAG, "Received last detected devices " + response.toString());
                showProgress(false);
                handleScanResult(response);
            }
            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "Fetching last detected devices failed!", e);
                showProgress(false);
                setScanButtonEnabled(true);
            }
        });
    }

    /**********************************************************************************************************************************
     ********************       INITIALIZATION             **************************************************************************
     **********************************************************************************************************************************/

    private void setupChassisScanButton() {
        // The activity is captured once here and used for every later tap on the chassis-scan
        // button.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null && !activity.isFinishing()) {
            chassisScanButton.setOnClickListener(v -> startChassisScan(activity, v));
        } else {
            Log.e(TAG, "Activity is null. Cannot update UI.");
        }
    }

    /**
     * Called from both onCreateView and onResume. onPause removes the scan listener, and this puts
     * it back.
     */
    private void setupButtons() {
        devicesScanButton.setOnClickListener(this::onDevicesScanClicked);
        finishButton.setOnClickListener(this::onFinishClicked);
    }

    /**
     * Binds every view and creates every adapter, so it must run before any scan handling or
     * visibility update. The vehicle-type row offers the three enum labels in the order they are
     * added. Its change listener turns the chosen label back into the enum with fromLabel and
     * updates field visibility.
     */
    private void bindViews(View root, MainActivity context) {
        vehicleModelInput = root.findViewById(R.id.input_vehicle_model);
        chassisModelInput = root.findViewById(R.id.input_chassis_model);
        chassisIdInput = root.findViewById(R.id.input_chassis_id);
        chassisNumberInput = root.findViewById(R.id.input_chassis_number);
        engineModelInput = root.findViewById(R.id.input_engine_model);
        vehicleLengthInput = root.findViewById(R.id.input_vehicle_length);
        vehiclePackageInput = root.findViewById(R.id.input_vehicle_package);
        passengersInput = root.findViewById(R.id.input_vehicle_passengers_allowed);
        chassisScanButton = root.findViewById(R.id.vehicle_chassis_scan_button);
        tyrePressureFrontInput = root.findViewById(R.id.input_vehicle_type_pressure_front);
        tyrePressureBackInput = root.findViewById(R.id.input_vehicle_type_pressure_back);
        tyrePressureInput = root.findViewById(R.id.input_vehicle_tyre_pressure);
        // The order added here is the order the options appear in the vehicle-type row.
        List<String> vehicleTypes = new ArrayList<>(3);
        vehicleTypes.add(AppConstants.VehicleType.MOTORHOME.toString());
        vehicleTypes.add(AppConstants.VehicleType.CARAVAN.toString());
        vehicleTypes.add(AppConstants.VehicleType.VAN.toString());
        vehicleTypeRow = new ValueGroup(
                root.findViewById(R.id.input_vehicle_type), getString(R.string.vehicle_type), "VEHICLE_TYPE", false);
        vehicleTypeRow.applyConfig(CategoricalProperty.categorical(
                "VEHICLE_TYPE", vehicleTypes));
        vehicleTypeRow.setValue(new PropertyValue(vehicleType));
        vehicleTypeRow.resetMainRow();
        vehicleTypeRow.applySemiBold();
        vehicleTypeRow.setTextSize(14);
        vehicleTypeRow.setSeparator(false);
        vehicleTypeRow.setMotorhome(machHandler);
        vehicleTypeRow.setIconVisibility(View.GONE);
        vehicleTypeRow.setChangeListener(new ValueChangeListener("VEHICLE_TYPE", context, vehicleTypeRow) {
            @Override
            public void onValueChanged(String valueId, PropertyValue value) {
                vehicleType = AppConstants.VehicleType.fromLabel(value.asString());
                updateVehicleTypeVisibility(vehicleType);
            }
        });
        finishButton = root.findViewById(R.id.finish_device_configuration);
        detectedDevicesTitle = root.findViewById(R.id.detected_devices_title);
        detectedDevicesTimestamp = root.findViewById(R.id.detected_devices_timestamp);
        gasSensorDivider = root.findViewById(R.id.divider_after_gas_sensor);
        devicesDivider = root.findViewById(R.id.divider_after_devices);
        lightGroupDivider = root.findViewById(R.id.divider_after_light_group);
        digitalOutputsDivider = root.findViewById(R.id.divider_after_digital_outputs);
        oneWireDivider = root.findViewById(R.id.divider_after_one_wire);
        registeredGasSensorTitle = root.findViewById(R.id.registered_gas_sensor_title);
        primaryGasSensorLayout = root.findViewById(R.id.primary_gas_sensor_linear_layout);
        secondaryGasSensorLayout = root.findViewById(R.id.secondary_gas_sensor_linear_layout);
        detectedDevicesList = root.findViewById(R.id.detected_devices_listview);
        // Selected rows here become the devices that buildDeviceConfigs edits per type.
        detectedDevicesAdapter = new DeviceListAdapter(context);
        detectedDevicesList.setAdapter(detectedDevicesAdapter);
        registeredDevicesAdapter = new DeviceListAdapter(context);
        manualDevicesTitle = root.findViewById(R.id.manually_selected_devices_title);
        manualDevicesList = root.findViewById(R.id.manually_selected_devices_listview);
        manualDevicesAdapter = new DeviceListAdapter(context);
        manualDevicesList.setAdapter(manualDevicesAdapter);
        TextView detectedGasSensorTextView = root.findViewById(R.id.detected_gas_sensors_textview);
        Button registerGasSensor = root.findViewById(R.id.gas_sensor_register_button);
        Button registerGasBackupSensor = root.findViewById(R.id.forgetGasSensorButton);
        Button forgetGasSensor = root.findViewById(R.id.forgetGasBackupSensorButton);
        TextView valueGroupGasBackupSensorRegistered = root.findViewById(R.id.valueGroupGasSensorRegistered);
        TextView valueGroupGasSensorRegistered = root.findViewById(R.id.valueGroupGasBackupSensorRegistered);
        gasSensorsList = root.findViewById(R.id.detected_gas_sensors_listview);
        // The gas adapter takes the list, the text views and the register and forget buttons, and
        // manages that panel itself.
        gasSensorAdapter = new GasSensorAdapter(
                context,
                machHandler,
                gasSensorsList,
                detectedGasSensorTextView,
                registerGasSensor,
                valueGroupGasBackupSensorRegistered,
                valueGroupGasSensorRegistered,
                registerGasBackupSensor,
                forgetGasSensor);
        gasSensorsList.setAdapter(gasSensorAdapter);

        Button registerSensorsOneWire = root.findViewById(R.id.register_one_wire_temp_sensor_button);
        TextView detectedOneWireSensorsTextView = root.findViewById(R.id.detected_one_wire_temperature_sensors_textview);
        Button forgetSlotLivingTemp = root.findViewById(R.id.registered_one_wire_sensor_living_temp_forget_button);
        Button forgetSlotLivingBedTemp = root.findViewById(R.id.registered_one_wire_sensor_living_bed_temp_forget_button);
        Button forgetSlotOutdoorTemp = root.findViewById(R.id.registered_one_wire_sensor_outdoor_temp_forget_button);
        Button forgetSlotWasteWaterTemp = root.findViewById(R.id.registered_one_wire_sensor_waste_water_temp_forget_button);
        Button forgetSlotRoom1Temp = root.findViewById(R.id.registered_one_wire_sensor_room_1_forget_button);
        Button forgetSlotRoom2Temp = root.findViewById(R.id.registered_one_wire_sensor_room_2_forget_button);
        Button forgetSlotRoom3Temp = root.findViewById(R.id.registered_one_wire_sensor_room_3_forget_button);
        Button forgetSlotRoom4Temp = root.findViewById(R.id.registered_one_wire_sensor_room_4_forget_button);
        Button forgetSlotRoom5Temp = root.findViewById(R.id.registered_one_wire_sensor_room_5_forget_button);
        registeredOneWireTitle = root.findViewById(R.id.registered_one_wire_temp_sensors_textview_title);
        livingTempText = root.findViewById(R.id.registered_one_wire_sensor_living_temp_textview);
        livingTempLayout = root.findViewById(R.id.registered_one_wire_sensor_living_temp_textview_layout);
        livingBedTempText = root.findViewById(R.id.registered_one_wire_sensor_living_bed_temp_textview);
        livingBedTempLayout = root.findViewById(R.id.registered_one_wire_sensor_living_bed_temp_textview_layout);
        outdoorTempText = root.findViewById(R.id.registered_one_wire_sensor_outdoor_temp_textview);
        outdoorTempLayout = root.findViewById(R.id.registered_one_wire_sensor_outdoor_temp_textview_layout);
        wasteWaterTempText = root.findViewById(R.id.registered_one_wire_sensor_waste_water_temp_textview);
        wasteWaterTempLayout = root.findViewById(R.id.registered_one_wire_sensor_waste_water_temp_textview_layout);
        room1TempText = root.findViewById(R.id.registered_one_wire_sensor_room_1_textview);
        room1TempLayout = root.findViewById(R.id.registered_one_wire_sensor_room_1_textview_layout);
        room2TempText = root.findViewById(R.id.registered_one_wire_sensor_room_2_textview);
        room2TempLayout = root.findViewById(R.id.registered_one_wire_sensor_room_2_textview_layout);
        room3TempText = root.findViewById(R.id.registered_one_wire_sensor_room_3_textview);
        room3TempLayout = root.findViewById(R.id.registered_one_wire_sensor_room_3_textview_layout);
        room4TempText = root.findViewById(R.id.registered_one_wire_sensor_room_4_textview);
        room4TempLayout = root.findViewById(R.id.registered_one_wire_sensor_room_4_textview_layout);
        room5TempText = root.findViewById(R.id.registered_one_wire_sensor_room_5_textview);
        room5TempLayout = root.findViewById(R.id.registered_one_wire_sensor_room_5_textview_layout);
        oneWireSensorsList = root.findViewById(R.id.detected_one_wire_temperature_sensors_textview_listview);
        // The one-wire adapter gets one forget button and one text view for each of the nine
        // slots, in the same order as the slot ids assigned elsewhere.
        oneWireSensorsAdapter =
                new DetectedSensorAdapter(context,
                        registerSensorsOneWire,
                        forgetSlotLivingTemp, forgetSlotLivingBedTemp, forgetSlotOutdoorTemp, forgetSlotWasteWaterTemp,
                        forgetSlotRoom1Temp, forgetSlotRoom2Temp, forgetSlotRoom3Temp, forgetSlotRoom4Temp, forgetSlotRoom5Temp,
                        detectedOneWireSensorsTextView,
                        livingTempText, livingBedTempText, outdoorTempText, wasteWaterTempText,
                        room1TempText, room2TempText, room3TempText, room4TempText, room5TempText);
        oneWireSensorsList.setAdapter(oneWireSensorsAdapter);

        lightGroupTitle = root.findViewById(R.id.detected_light_group_textview_title);
        lightGroupsList = root.findViewById(R.id.connected_light_groups_listview);
        lightGroupsAdapter = new DeviceListAdapter(context);
        lightGroupsList.setAdapter(lightGroupsAdapter);

        digitalOutputsTitle = root.findViewById(R.id.detected_digital_outputs_textview_title);
        digitalOutputsList = root.findViewById(R.id.connected_digital_outputs_listview);
        digitalOutputsAdapter = new DeviceListAdapter(context);
        digitalOutputsList.setAdapter(digitalOutputsAdapter);

        noDetectedDeviceText = root.findViewById(R.id.no_detected_device_textview);
        devicesScanButton = root.findViewById(R.id.devices_scan_button);

        extendedScanLayout = root.findViewById(R.id.extended_scan_layout);
        extendedScanInfoButton = root.findViewById(R.id.info_button_extended_scan);
        extendedScanSwitch = root.findViewById(R.id.switch_extended_scan);

        extendedScanInfoButton.setOnClickListener(view -> showExtendedScanInfo(view));
    }

    /**
     * Returns every device section to its empty, hidden state, clears all adapters except the
     * registered one, and empties all nine one-wire slots and both gas slots. It touches views
     * directly, so it runs only through clearDetectedDevicesUi on the UI thread.
     */
    private void resetDeviceViews() {
        noDetectedDeviceText.setVisibility(View.GONE);
        detectedDevicesTitle.setVisibility(View.GONE);
        manualDevicesTitle.setVisibility(View.GONE);
        detectedDevicesTimestamp.setVisibility(View.GONE);
        devicesDivider.setVisibility(View.GONE);

        oneWireDivider.setVisibility(View.GONE);
        lightGroupDivider.setVisibility(View.GONE);
        digitalOutputsDivider.setVisibility(View.GONE);
        detectedDevicesAdapter.clear();
        ListViewHeightHelper.setListViewHeightBasedOnItems(detectedDevicesList);

        gasSensorAdapter.clearSensors();
        ListViewHeightHelper.setListViewHeightBasedOnItems(gasSensorsList);

        manualDevicesAdapter.clear();
        ListViewHeightHelper.setListViewHeightBasedOnItems(manualDevicesList);

        gasSensorAdapter.showPrimarySensor(null);
        gasSensorAdapter.showSecondarySensor(null);
        registeredGasSensorTitle.setVisibility(View.GONE);
        gasSensorDivider.setVisibility(View.GONE);
        primaryGasSensorLayout.setVisibility(View.GONE);
        secondaryGasSensorLayout.setVisibility(View.GONE);

        oneWireSensorsAdapter.clearSensors();
        ListViewHeightHelper.setListViewHeightBasedOnItems(oneWireSensorsList);
        oneWireSensorsAdapter.assignSlot(ValueConfigs.ValueId.LIVING_MEASURED_TEMPERATURE, null);
        oneWireSensorsAdapter.assignSlot(ValueConfigs.ValueId.ACTUAL_TEMPERATURE_BED_SENSOR, null);
        oneWireSensorsAdapter.assignSlot(ValueConfigs.ValueId.OUTSIDE_MEASURED_TEMPERATURE, null);
        oneWireSensorsAdapter.assignSlot(ValueConfigs.ValueId.WASTE_WATER_TEMPERATURE, null);
        oneWireSensorsAdapter.assignSlot(ValueConfigs.ValueId.ROOM_1_MEASURED_TEMPERATURE, null);
        oneWireSensorsAdapter.assignSlot(ValueConfigs.ValueId.ROOM_2_MEASURED_TEMPERATURE, null);
        oneWireSensorsAdapter.assignSlot(ValueConfigs.ValueId.ROOM_3_MEASURED_TEMPERATURE, null);
        oneWireSensorsAdapter.assignSlot(ValueConfigs.ValueId.ROOM_4_MEASURED_TEMPERATURE, null);
        oneWireSensorsAdapter.assignSlot(ValueConfigs.ValueId.ROOM_5_MEASURED_TEMPERATURE, null);
        registeredOneWireTitle.setVisibility(View.GONE);
        livingTempText.setVisibility(View.GONE);
        livingBedTempText.setVisibility(View.GONE);
        outdoorTempText.setVisibility(View.GONE);
        wasteWaterTempText.setVisibility(View.GONE);
        livingTempLayout.setVisibility(View.GONE);
        livingBedTempLayout.setVisibility(View.GONE);
        outdoorTempLayout.setVisibility(View.GONE);
        wasteWaterTempLayout.setVisibility(View.GONE);
        room1TempText.setVisibility(View.GONE);
        room1TempLayout.setVisibility(View.GONE);
        room2TempText.setVisibility(View.GONE);
        room2TempLayout.setVisibility(View.GONE);
        room3TempText.setVisibility(View.GONE);
        room3TempLayout.setVisibility(View.GONE);
        room4TempText.setVisibility(View.GONE);
        room4TempLayout.setVisibility(View.GONE);
        room5TempText.setVisibility(View.GONE);
        room5TempLayout.setVisibility(View.GONE);

        lightGroupTitle.setVisibility(View.GONE);
        lightGroupsAdapter.clear();
        ListViewHeightHelper.setListViewHeightBasedOnItems(lightGroupsList);

        digitalOutputsTitle.setVisibility(View.GONE);
        digitalOutputsAdapter.clear();
        ListViewHeightHelper.setListViewHeightBasedOnItems(digitalOutputsList);
    }

    private void setDevicesScanEnabled(boolean enabled) {
        // A disabled button is drawn at half opacity, so it looks inactive while a scan runs.
        float alpha = enabled ? 1.0f : 0.5f;
        devicesScanButton.setEnabled(enabled);
        devicesScanButton.setAlpha(alpha);
    }

    /**
     * Without the camera permission it requests it with code 22 and returns.
     * onRequestPermissionsResult opens the scanner dialog when that code is granted.
     */
    private void startChassisScan(MainActivity activity, View v) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, BlePermissions.cameraPermissions, 22);
            return;
        }
        new ScanChassisDialog(activity, barcodeListener).show();
    }

    /**
     * Starts a scan with no extra callback. Results arrive through handleScanResult.
     */
    private void onDevicesScanClicked(View view) {
        scanDevices2(null);
    }

    /**
     * Runs on taskRunner in two phases. The first checks the inputs, builds the vehicle JSON and
     * stores it in configStore. The second reads that JSON back, adds the device array, timestamp,
     * access level and a history entry, and uploads it. Every failed check toasts one message and
     * returns without saving. It needs network access, machId and configVersion.
     */
    private void saveVehicleConfig() {
        if (!AndroidUtils.isNetworkConnected(app)) {
            showToast(R.string.no_internet_connection);
            return;
        }
        if (vehicleModelInput.getInputText().isEmpty()) {
            showToast(R.string.not_empty_vehicle_model);
            return;
        }
        if (chassisNumberInput.getInputText().isEmpty()) {
            showToast(R.string.not_empty_chassis_number);
            return;
        }
        // An empty length is accepted. A non-empty one must be an integer, so "12" passes and
        // "7.5" toasts int_vehicle_length.
        if (vehicleLengthInput.getInputText().isEmpty() || EmailValidator.isInteger(vehicleLengthInput.getInputText()) == false) {
            if (!vehicleLengthInput.getInputText().isEmpty()) {
                showToast(R.string.int_vehicle_length);
                return;
            }
        }
        if (chassisIdInput.getInputText().isEmpty()) {
            showToast(R.string.chassis_id_not_empty);
            return;
        }
        // The chassis id must be present and an integer, so "4711" passes and "A47" fails.
        if ((EmailValidator.isInteger(chassisIdInput.getInputText()) == false)) {
            showToast(R.string.chassis_id_number);
            return;
        }
        if (configVersion == null || configVersion.isEmpty()) {
            showToast(R.string.no_mach_config_version);
            return;
        }
        // Only the fields shown for the current type are checked. Empty optional fields pass, and
        // filled ones must be integers (passengers) or decimals (tyre pressures).
        boolean caravan = AppConstants.VehicleType.CARAVAN.equals(vehicleType);
        if (!caravan) {
            if (passengersInput.getInputText().isEmpty() == false) {
                if (EmailValidator.isInteger(passengersInput.getInputText()) == false) {
                    showToast(R.string.max_passengers_must_be_number);
                    return;
                }
            }
            if (tyrePressureFrontInput.getInputText().isEmpty() == false) {
                if (EmailValidator.isDouble(tyrePressureFrontInput.getInputText()) == false) {
                    showToast(R.string.tyre_pressure_must_be_double);
                    return;
                }
            }
            if (tyrePressureBackInput.getInputText().isEmpty() == false) {
                if (EmailValidator.isDouble(tyrePressureBackInput.getInputText()) == false) {
                    showToast(R.string.tyre_pressure_must_be_double);
                    return;
                }
            }
        }
        else {
            if (tyrePressureInput.getInputText().isEmpty() == false) {
                if (EmailValidator.isDouble(tyrePressureInput.getInputText()) == false) {
                    showToast(R.string.tyre_pressure_must_be_double);
                    return;
                }
            }
        }
        // Builds {"config-version", "system": {"vehicle": {type, chassis, properties, equipment,
        // optional season, matrix, model}}}. Optional properties are added only when their field
        // is non-empty. Non-caravans always get an "engine" object, empty if no model was typed.
        // For example, configVersion "13" is stored as the number 13.
        try {
            JSONObject vehicle = new JSONObject();
            JSONObject chassis = new JSONObject();
            chassis.put("id", chassisIdInput.getInputText());
            chassis.put("number", chassisNumberInput.getInputText());
            JSONObject properties = new JSONObject();
            if (!vehicleLengthInput.getInputText().equals("")) {
                properties.put("vehicleLength", Integer.parseInt(vehicleLengthInput.getInputText()));
            }
            if (!vehiclePackageInput.getInputText().equals("")) {
                properties.put("package", vehiclePackageInput.getInputText());
            }
            if (!caravan) {
                JSONObject engine = new JSONObject();
                if (!engineModelInput.getInputText().equals("")) {
                    engine.put("model", engineModelInput.getInputText());
                }
                vehicle.put("engine", engine);
                if (!tyrePressureFrontInput.getInputText().equals("")) {
                    properties.put("suggestedTyrePressureFront", Double.parseDouble(tyrePressureFrontInput.getInputText()));
                }
                if (!tyrePressureBackInput.getInputText().equals("")) {
                    properties.put("suggestedTyrePressureBack", Double.parseDouble(tyrePressureBackInput.getInputText()));
                }
                if (!passengersInput.getInputText().equals("")) {
                    properties.put("maxPassengers", Integer.parseInt(passengersInput.getInputText()));
                }
                if (!chassisModelInput.getInputText().equals("")) {
                    chassis.put("model", chassisModelInput.getInputText());
                }
            }
            else {
                if (!this.tyrePressureInput.getInputText().equals("")) {
                    properties.put("suggestedTyrePressure", Double.parseDouble(tyrePressureInput.getInputText()));
                }
            }
            // The enum is stored as an object. Phase two reads it back with getString, which gives
            // its toString form, and buildDeviceConfigs compares that form with
            // CARAVAN.toString().
            vehicle.put("type", vehicleType);
            vehicle.put("chassis", chassis);
            vehicle.put("properties", properties);
            vehicle.put("equipment", equipment);
            if (season != null) {
                vehicle.put("season", season);
            }
            if (matrix != null) {
                vehicle.put("matrix", matrix);
            }
            if (!vehicleModelInput.getInputText().isEmpty()) {
                vehicle.put("model", vehicleModelInput.getInputText());
            }
            JSONObject system = new JSONObject();
            system.put("vehicle", vehicle);
            JSONObject vehicleConfig = new JSONObject();
            vehicleConfig.put("system", system);
            vehicleConfig.put("config-version", Integer.parseInt(configVersion));
            // Phase two reads the config back from this store rather than from the local variable.
            configStore.setConfigJson(vehicleConfig);
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "Error constructing JSON for config.", e);
            showToast(R.string.an_error_occurred);
            return;
        } catch (ClassCastException e) {
            Log.e(TAG, "Error casting entry for device configuration file.", e);
            FirebaseCrashlytics.getInstance().recordException(e);
            showToast(R.string.an_error_occurred);
            return;
        }
    
        try {
            // An empty store here means phase one did not complete, so nothing is uploaded.
            JSONObject vehicleConfigLocal = configStore.getConfigJson();
            if (vehicleConfigLocal == null) {
                showToast(R.string.no_vehicle_config);
                return;
            }
            // Retrieve vehicle type from the configuration.
            String type = null;
            if (vehicleConfigLocal.has("system")) {
                JSONObject system = vehicleConfigLocal.getJSONObject("system");
                if (system.has("vehicle")) {
                    JSONObject vehicle = system.getJSONObject("vehicle");
                    if (vehicle.has("type")) {
                        type = vehicle.getString("type");
                    }
                }
            }
            if (type == null) {
                showToast(R.string.no_vehicle_type);
                return;
            }
            if (machId == null || machId.isEmpty()) {
                showToast(R.string.no_mach_id);
                return;
            }
            // An empty device array in either mode blocks the save, so at least one device must be
            // registered.
            JSONArray devices = (mode == ConfigMode.DIAGNOSTICS) ? diagnosticDevices : buildDeviceConfigs(type);
            if (devices.length() == 0) {
                showToast(R.string.no_device_for_registration);
                return;
            }
            // Counts refrigerator entries by id before the one-fridge rule below is checked.
            int ductatoFridges = 0;
            int syvalorFridges = 0;
            for (int i = 0; i < devices.length(); i++) {
                String deviceId = (String) devices.getJSONObject(i).get("id");
                if ("SYVALOR_REFRIGERATOR".equals(deviceId)) {
                    syvalorFridges += 1;
                    continue;
                }
                if ("ALBERIO_REFRIGERATOR".equals(deviceId)) {
                    ductatoFridges += 1;
                }
            }
            // At most one refrigerator of either make may be configured. One Syvalor plus one
            // Alberio hits the first message, two Alberio hit the second, and two Syvalor hit the
            // third. Each device entry must carry an "id".
            if ((ductatoFridges != 0) && (syvalorFridges != 0)) {
                showToast(R.string.only_one_fridge_can_be_chosen);
                return;
            } else if (ductatoFridges > 1) {
                showToast(R.string.only_one_alberio_fridge_can_be_chosen);
                return;
            } else if (syvalorFridges > 1) {
                showToast(R.string.only_one_syvalor_fridge_can_be_chosen);
                return;
            }
            // The timestamp is epoch milliseconds. "mach-type" is the enum constant's name and is
            // left out when the access level is unknown.
            vehicleConfigLocal.put("devices", devices);
            vehicleConfigLocal.put("timestamp", System.currentTimeMillis());
            if (machType != null) {
                vehicleConfigLocal.put("mach-type", machType.name());
            }

            // Appends {timestamp, author username, full config} to the history fetched in
            // onCreateView. If that fetch failed or was skipped, a new modifiers array is started.
            // Example: starting from {}, the first save gives one entry and a second save in the
            // same session gives two.
            JSONArray modifiers = new JSONArray();
            if (history.has("modifiers")) {
                modifiers = history.getJSONArray("modifiers");
            }
            JSONObject modifier = new JSONObject();
            modifier.put("timestamp", System.currentTimeMillis());
            modifier.put("author", userSession.getUsername());
            modifier.put("config", vehicleConfigLocal);
            modifiers.put(modifier);
            history.put("modifiers", modifiers);
            // Pairs the device config with the updated history. Both objects go to
            // BackendUploadCallback together with the local config.
            JSONObject vehicelConfig = new JSONObject();
            vehicelConfig.put("device", vehicleConfigLocal);
            vehicelConfig.put("history", history);
            showToast(R.string.storing_config_on_mach_backend);
            final String machId = this.machId;
            // Uploads only while the unit handler exists. Otherwise the missing handler is
            // recorded as an exception and toasted.
            if (machHandler != null) {
                machBackend.saveConfig(machId, vehicleConfigLocal, new BackendUploadCallback(this, vehicleConfigLocal, vehicelConfig));
            } else {
                FirebaseCrashlytics.getInstance().recordException(new Exception("Cannot store vehicle config, because Motorhome object instance is null!!!"));
                Log.e(TAG, "Cannot store vehicle config, because Motorhome is null!");
                showToast(R.string.motorhome_null);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error constructing final config JSON object!", e);
        }
    }

    /**
     * Moves the save off the UI thread, since it validates inputs and builds large JSON.
     */
    private void onFinishClicked(View view) {
        taskRunner.execute(() -> saveVehicleConfig());
    }

    /**********************************************************************************************************************************
     ********************       FRAGMENT LIFECYCLE METHODS              ********************************************************************
     **********************************************************************************************************************************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reads the app services before binding views, because the adapters and the first
        // visibility update use them. Then, in configuration mode on FULL or BASIC units, it
        // fetches the unit's history and shows progress until the reply arrives. The history is
        // needed later when saving.
        Log.i(TAG, "onCreateView()");
        final View root = inflater.inflate(R.layout.fragment_vehicle_configuration, container, false);
        CardTitleView title = root.findViewById(R.id.fragment_vehicle_main_title_view);
        title.setIconVisibility(View.GONE);
        title.resetTitleMargin();
        final MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            app = (MachApp) activity.getApplication();
            app.sendScreenEvent(AppConstants.Screen.SCREEN_SETTINGS_VEHICLE_CONFIGURATION.name());
        }
        configStore = app.getCache();
        machBackend = app.getDataRepository();
        machType = app.getHardwareType();
        userSession = app.getCurrentUser();
        // Reset so that saving and the chassis flow are refused until onConfigChanged provides an
        // id.
        machId = null;
        taskRunner = app.getTaskQueue();
        connectionType = machHandler.getProtocol();
        progressDialog = new ProgressDialog(activity);
        scanHelper = new RequestFactory();
        bindViews(root, activity);
        setupChassisScanButton();
        updateVehicleTypeVisibility(vehicleType);
        setupButtons();
        if (machHandler != null && mode == ConfigMode.CONFIGURATION) {
            if (machType == RetryPolicy.AccessLevel.FULL || machType == RetryPolicy.AccessLevel.BASIC) {
                showProgress(true);
                sendRequest("getMachHistory", null, new Callback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        showProgress(false);
                        history = response;
                    }
                    @Override
                    public void onError(Throwable e) {
                        showProgress(false);
                        Log.e(TAG, "Retrieving device history from MACH failed!", e);
                    }
                });
            }
        }
        return root;
    }

    @Override
    public void onDestroy() {
        // Clears the shared store, dropping both the cached scan result and the built config, so a
        // new instance starts empty.
        super.onDestroy();
        if (configStore != null) {
            configStore.clear();
        }
    }

    @Override
    public void onPause() {
        // Removing the scan listener stops a tap from starting a scan while paused. The device UI
        // is cleared and rebuilt in onResume.
        super.onPause();
        devicesScanButton.setOnClickListener(null);
        clearDetectedDevicesUi();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 22 is the request code used by startChassisScan. Any other code is ignored.
        if (requestCode == 22) {
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                new ScanChassisDialog(getActivity(), barcodeListener).show();
            } else {
                Toast.makeText(app, R.string.missing_camera_permissions, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();
        if (machHandler == null) {
            Log.e(TAG, "Fix concurrency or state issue. Motorhome obj null at onResume()!");
            return;
        }
        setupButtons();
        final JSONObject response = configStore.getStatusJson();
        if (mode == ConfigMode.CONFIGURATION) {
            if (response != null) {
                handleScanResult(response);
            } else {
                fetchLastDetectedDevices();
            }
        }
    }

    /**
     * Starts a fresh scan. The scan button is disabled, the finish button hidden, the lists
     * cleared and progress shown. startDeviceScanner is then sent with the extended-scan switch
     * state. On success the response goes through handleScanResult before the optional callback
     * runs. On error the callback gets the error, the button is re-enabled and a dialog shows the
     * error message.
     */
    protected void scanDevices2(final Callback<JSONObject> callback) {
        Log.d(TAG, "scanDevices() called");
        setScanButtonEnabled(false);
        setFinishButtonVisible(false);
        clearDetectedDevicesUi();
        showProgress(true);
        JSONObject request = new JSONObject();
        try {
            // If the flag cannot be added, the request is still sent without "extendedScan".
            request.put("extendedScan", extendedScanSwitch.isChecked());
        }
        catch (Throwable e) {
            Log.e(TAG, "Error creating request with value of the extended scan switch.", e);
        }
        sendRequest("startDeviceScanner", request, new Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                Log.d(TAG, "Received scan button response " + response.toString());
                showProgress(false);
                handleScanResult(response);
                if (callback != null) {
                    callback.onSuccess(response);
                }
            }
            @Override
            public void onError(final Throwable e) {
                Log.e(TAG, "Starting device scanner failed!", e);
                showProgress(false);
                if (callback != null) {
                    callback.onError(e);
                }
                setScanButtonEnabled(true);
                Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    final String deviceScannerFailed = getString(R.string.device_scanner_failed);
                    new OkDialog(activity, deviceScannerFailed + " Error: " + e.getMessage(), activity.getString(R.string.close))
                            .show();
                });
            }
        });
    }

    @Override
    public void onStateChanged(Throwable error, Map<String, PropertyValue> state) {
        super.onStateChanged(error, state);
    }

    @Override
    public void onConfigChanged(MachineData config) {

        storeMachId(config);

        final String vehicleModel = config.getVehicleModel();
        final String chassisModel = config.getChassisModel();
        final String chassisId = config.getChassisId();
        final String chassisNumber = config.getChassisNumber();
        final String engineModel = config.getEngineModel();
        final Integer vehicleLength = config.getVehicleLength();
        final Integer maxPassengers = config.getMaxPassengers();
        final String vehiclePackage = config.getPackageName();
        final String machId = config.getMachId();
        final AppConstants.VehicleType vehicleType = config.getVehicleType();
        final Double tyrePressureFront = config.getSuggestedTyrePressureFront();
        final Double tyrePressureBack = config.getSuggestedTyrePressureBack();
        final Double tyrePressure = config.getSuggestedTyrePressure();

        String machVersion = config.getVersion();
        if (machId != null) {
            this.machId = machId;
        } else {
            if (machHandler != null && machHandler.getConfig().getMachId() != null) {
                this.machId = machHandler.getConfig().getMachId();
            } else {
                showToast(R.string.no_mach_id);
            }
        }
        // Each access level maps the version to the first threshold it is below. For BASIC: below
        // CONFIG_VERSION_6 gives "6", then "8", "12", "13", and otherwise "17". For example, a
        // version at or above CONFIG_VERSION_8 but below CONFIG_VERSION_12 gives "12". If the
        // comparison throws, the error is toasted and the old value kept.
        if (machVersion == null && (machType == RetryPolicy.AccessLevel.FULL || machType == RetryPolicy.AccessLevel.BASIC)) {
            showToast(R.string.no_mach_version);
        }
        else {
            try {
                if (machType == RetryPolicy.AccessLevel.BASIC) {
                    if (VersionUtils.isLessThan(machVersion, LegacyMachVersions.CONFIG_VERSION_6.toString())) {
                        configVersion = "6";
                    } else if (VersionUtils.isLessThan(machVersion, LegacyMachVersions.CONFIG_VERSION_8.toString())) {
                        configVersion = "8";
                    } else if (VersionUtils.isLessThan(machVersion, LegacyMachVersions.CONFIG_VERSION_12.toString())) {
                        configVersion = "12";
                    }
                    else if (VersionUtils.isLessThan(machVersion, LegacyMachVersions.CONFIG_VERSION_13.toString())) {
                        configVersion = "13";
                    }
                    else {
                        configVersion = "17";
                    }
                }
                else if (machType == RetryPolicy.AccessLevel.FULL) {
                    if (VersionUtils.isLessThan(machVersion, Version.CONFIG_VERSION_1.toString())) {
                        configVersion = "1";
                    }
                    else if (VersionUtils.isLessThan(machVersion, Version.CONFIG_VERSION_2.toString())) {
                        configVersion = "2";
                    }
                    else if (VersionUtils.isLessThan(machVersion, Version.CONFIG_VERSION_6.toString())) {
                        configVersion = "6";
                    }
                    else if (VersionUtils.isLessThan(machVersion, Version.CONFIG_VERSION_8.toString())) {
                        configVersion = "8";
                    }
                    else if (VersionUtils.isLessThan(machVersion, Version.CONFIG_VERSION_9.toString())) {
                        configVersion = "9";
                    }
                    else if (VersionUtils.isLessThan(machVersion, Version.CONFIG_VERSION_12.toString())) {
                        configVersion = "12";
                    }
                    else if (VersionUtils.isLessThan(machVersion, Version.CONFIG_VERSION_13.toString())) {
                        configVersion = "13";
                    }
                    else if (VersionUtils.isLessThan(machVersion, Version.CONFIG_VERSION_15.toString())) {
                        configVersion = "15";
                    }
                    else {
                        configVersion = "17";
                    }
                }
            }
            catch (Exception e) {
                showToast(R.string.error_getting_config_version);
                Log.e(TAG, "Error constructing device version object with current machVersion: " + machVersion);
            }
        }
        // BASIC_LTE always uses "1", even when no firmware version was reported.
        if (machType == RetryPolicy.AccessLevel.BASIC_LTE) {
            configVersion = "1";
        }
        // Replaced on every call, so the next save sends this config's equipment.
        equipment = config.getEquipment();

        MainActivity activity = (MainActivity) getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fillVehicleFields(vehicleType, vehicleModel, chassisModel, chassisId, chassisNumber, engineModel,
                            vehicleLength, vehiclePackage, maxPassengers, tyrePressureFront, tyrePressureBack, tyrePressure);
                }
            });
            activity.runOnUiThread(() -> updateExtendedScanVisibility(config, machVersion));
        } else {
            Log.e(TAG, "Activity is null. Cannot update UI.");
        }
    }

    /** INTERNAL HELPER METHODS **/
    void showProgress(Boolean show) {
        try {
            final Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            activity.runOnUiThread(() -> setProgressVisible(show));
        }
        catch (Throwable e) {
            Log.e(TAG, "showProgressDialog() error", e);
        }

    }

    /**
     * Posts a long toast, so background callbacks and the save task can report messages.
     */
    void showToast(int messageId) {
        final MainActivity activity = (MainActivity) getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> showMessage(activity, messageId));
        } else {
            Log.e(TAG, "Activity is null. Cannot update UI.");
        }
    }

    /**
     * Wraps {"method": cmd} plus an optional "request" payload, as a "config" message. For
     * example, getDetectedDevices with null data sends only the method. Units that are not FULL,
     * and FULL units over LTE, get the message straight through machHandler. A FULL unit on any
     * other connection first has the message passed through machBackend.forwardQuery, and the
     * returned JSON is then sent to the unit with the original callback. A wrapping error goes
     * straight to callback.onError.
     */
    void sendRequest(final String cmd, final JSONObject data, final Callback<JSONObject> callback) {
        try {
            JSONObject request = new JSONObject();
            request.put("method", cmd);
            if (data != null) {
                request.put("request", data);
            }
            JSONObject msg = BaseMachAPI.wrapInMessage("config", request);
            if (machType != RetryPolicy.AccessLevel.FULL || connectionType == Transport.ConnectionType.LTE) {
                Log.d(TAG, "wrapAndSignConfigRequest: sending request " + msg.toString());
                machHandler.sendRequest(msg, callback);
            }
            else {
                machBackend.forwardQuery(msg, new ForwardingCallback<JSONObject>(callback) {
                    @Override
                    public void onSuccess(final JSONObject jsonObject) {
                        machHandler.sendRequest(jsonObject, callback);
                    }
                });
            }
        } catch (JSONException e) {
            Log.e(TAG, "Exception wrapping request in a JSON object format.", e);
            callback.onError(e);
        }
    }

    /**
     * Selects between saving scanned devices (CONFIGURATION) and saving diagnosticDevices as they
     * are (DIAGNOSTICS).
     */
    enum ConfigMode {
        DIAGNOSTICS, CONFIGURATION
    }
}
