/*
 * Updates the two microcontrollers of a BASIC LTE mach through chains of AsyncTasks jobs. download
 * deletes expired packages, fetches the release type from the backend, reads the current MCU_1
 * (DFU) and MCU_2 (STM) versions from stored values, asks the backend for newer versions, and
 * saves each newer package. startUpdate reads the current versions again, then flashes any stored
 * DFU package over BLE via DisconnectHandler and any stored STM package via StmFirmwareUpdater.
 * Jobs share state through one-element arrays that earlier jobs fill and later jobs read, so list
 * order matters. setConnection must run first, because it is the only place storedValues and the
 * BLE communicator are set.
 */
package app.fenraro;

import android.content.Context;
import android.util.Log;

import com.misarex.app.database.MachRepository;

import logging3.LoggerFactory;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import legacy.LegacyMachVersions;

import lombok.SneakyThrows;

import codec.RetryPolicy.AccessLevel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.ReleaseChannel;

import mach.storage.FenraRoStorage;

import misarex.com.machremote.R;

import app.notify.ProgressNotification;

import app.ble.BasicBleCommunicator;

import app.callback.ForwardingCallback;

import app.callback2.Callback;

import util.Pair;

import app.firmware.DisconnectHandler;
import app.firmware.StmFirmwareUpdater;

import task.scheduler.AsyncTasks;

import app.device3.Motorhome;
import app.device3.PropertyValue;

import app.pelrevo.PelreVoApi;

import app.util.version.VersionUtils;

import transport.DeviceCommunicator;
import transport.UartCommunicator;

/**
 * Class responsible for downloading and updating firmware of MACH BASIC LTE devices.
 */
public class LteFirmwareUpdater implements MachUpdater2 {
    private final Context context;
    private final PelreVoApi backend;
    /**
     * Package-private so DfuCallback, StmCallback and VersionsCallback can delete packages through
     * it.
     */
    final FenraRoStorage fileStore;
    private final ProgressNotification progressNotifier;
    /**
     * Package-private so ReleaseTypeCallback can store the fetched release type.
     */
    final MachRepository database;
    private Motorhome storedValues;
    private final LoggerFactory dbHelper;

    private String bluetoothAddress;
    private BasicBleCommunicator communicator;

    public LteFirmwareUpdater(Context context, PelreVoApi backend, MachRepository database, LoggerFactory dbHelper) {
        this.context = context;
        this.backend = backend;
        this.database = database;
        this.dbHelper = dbHelper;

        fileStore = new FenraRoStorage(context);
        // The notification is cancelled right after creation, so nothing shows until a flash
        // begins.
        progressNotifier = new ProgressNotification(context, R.string.update_transfer_progress, 1234);
        progressNotifier.cancel();
    }

    /**
     * LTE devices use only the BLE connection, so UART settings are ignored.
     */
    @Override
    public void configure(String deviceAddress, UartCommunicator uartCommunicator, DeviceCommunicator deviceCommunicator, LegacyMachVersions machVersions) {}

    @Override
    public void setConnection(String address, BasicBleCommunicator communicator, Motorhome values) {
        this.bluetoothAddress = address;
        this.communicator = communicator;
        this.storedValues = values;
    }

    @Override
    public boolean cancel() {
        progressNotifier.cancel();

        return true;
    }

    @Override
    public void startUpdate(String machId, String version, ReleaseChannel releaseType, Callback<Void> callback) {
        Log.i("AndroidHwLte1Updater", "starting update procedure of version " + version + " and release type " + releaseType + " for MACH BASIC LTE");

        // One-element arrays let loadCurrentVersions write values that the later lambdas read,
        // because captured locals must be effectively final.
        String[] dfuVersion = {null};
        String[] stmVersion = {null};

        List<AsyncTasks.AsyncJob<Pair<Boolean, Void>>> jobs = Arrays.asList(
                (cb) -> loadCurrentVersions(dfuVersion, stmVersion, cb),
                (cb) -> updateDfu(dfuVersion, releaseType, cb),
                (cb) -> updateStm(stmVersion, releaseType, cb));

        // Turns the list result into the Void result callers expect; errors use
        // ForwardingCallback's handling with callback as its delegate.
        AsyncTasks.collectUntilFalse(jobs, new ForwardingCallback<List<Void>>(callback) {
            @Override
            public void onSuccess(List<Void> nothing) {
                Log.i("AndroidHwLte1Updater", "startFenraRo procedure finished");
                callback.onSuccess(null);
            }
        });
    }

    @Override
    public void download(String machId, String version, ReleaseChannel releaseType, Callback<Void> callback) {
        Log.i("AndroidHwLte1Updater", "starting update download procedure for MACH BASIC LTE");

        String[] dfuVersion = {null};
        String[] stmVersion = {null};
        String[] dfuLatest = {null};
        String[] stmLatest = {null};

        // Starts as the caller's channel; fetchReleaseType replaces it with the backend's value
        // before versions and packages are fetched.
        ReleaseChannel[] actualReleaseType = {releaseType};

        // fetchAvailableVersions fills the current and latest arrays that the two download jobs
        // read; a latest value left null means there is nothing to download for that chip.
        List<AsyncTasks.AsyncJob<Pair<Boolean, Void>>> jobs = Arrays.asList(
                this::cleanUp,
                (cb) -> fetchReleaseType(machId, actualReleaseType, version, cb),
                (cb) -> fetchAvailableVersions(dfuVersion, stmVersion, machId, actualReleaseType, version, dfuLatest, stmLatest, cb),
                (cb) -> downloadDfu(machId, actualReleaseType, dfuVersion, dfuLatest, cb),
                (cb) -> downloadStm(machId, actualReleaseType, stmVersion, stmLatest, cb));

        AsyncTasks.collectUntilFalse(jobs, new ForwardingCallback<List<Void>>(callback) {
            @Override
            public void onSuccess(List<Void> nothing) {
                callback.onSuccess(null);
            }
        });
    }

    private void cleanUp(Callback callback) {
        // Runs first, so expired packages are removed before new ones are saved.
        fileStore.deleteExpiredUpdates();
        callback.onSuccess(new Pair<>(true, null));
    }

    private void fetchReleaseType(String macId, ReleaseChannel[] actualReleaseType, final String version,
                                  final Callback callback) {
        Log.i("AndroidHwLte1Updater", "fetching release type for this MACH BASIC LTE");

        // The same callback serves as both the error delegate and the success target.
        backend.getDeviceStatus(macId, new ReleaseTypeCallback(this, callback, actualReleaseType, macId, version, callback));
    }

    private void fetchAvailableVersions(String[] dfuVersion, String[] stmVersion,
                                        String macId, ReleaseChannel[] actualReleaseType, final String version,
                                        String[] dfuLatest, String[] stmLatest, final Callback callback) {

        Map<String, PropertyValue> deviceStatus = storedValues.getState2();
        if (deviceStatus == null) {
            String message = "storedValues is NULL. Cannot continue with fetching available update versions.";
            callback.onError(new IllegalStateException(message));
            return;
        }

        PropertyValue dfuValue = deviceStatus.get("SYSTEM_FIRMWARE_VERSION_MCU_1");
        // A missing property falls back to the version string "0.0.6", so the null check below
        // only catches a property whose asString() returns null.
        String dfu = dfuValue != null ? dfuValue.asString() : "0.0.6";
        PropertyValue stmValue = deviceStatus.get("SYSTEM_FIRMWARE_VERSION_MCU_2");
        String stm = stmValue != null ? stmValue.asString() : "0.0.6";
        dfuVersion[0] = dfu;
        stmVersion[0] = stm;

        Log.i("AndroidHwLte1Updater", "fetching available update versions from the server, current DFU version: " + dfuVersion[0] + ", STM version: " + stmVersion[0]);

        String dfuCurrentVersion = dfuVersion[0];
        String stmCurrentVersion = stmVersion[0];

        if (dfuCurrentVersion == null || stmCurrentVersion == null) {
            callback.onError(new IllegalStateException("STM or DFU version is NULL. Cannot continue with fetching available update versions."));
            return;
        }

        // Sends both current versions and the chip name "STM32F205"; VersionsCallback then writes
        // the highest offered versions into dfuLatest and stmLatest.
        backend.registerFirmware(macId, actualReleaseType[0], dfuCurrentVersion, stmCurrentVersion, "STM32F205",
                version, new VersionsCallback(this, callback, callback, dfuVersion, actualReleaseType, dfuLatest, stmVersion, stmLatest));
    }

    private void downloadDfu(String macId, ReleaseChannel[] actualReleaseType,
                             String[] dfuVersion, String[] dfuLatest, final Callback callback) {

        // dfuLatest[0] stays null when the server offered no DFU version, and fetchPackage then
        // reports success without a download.
        fetchPackage(macId, actualReleaseType[0], dfuVersion[0], dfuLatest[0], "dfu", "_mach_basic_lte_dfu_update.zip", callback);
    }

    private void downloadStm(String macId, ReleaseChannel[] actualReleaseType,
                             String[] stmVersion, String[] stmLatest, final Callback callback) {

        fetchPackage(macId, actualReleaseType[0], stmVersion[0], stmLatest[0], "stm", "_mach_basic_lte_stmf205_update.zip", callback);
    }

    private void fetchPackage(String macId, ReleaseChannel releaseType, final String currentVersion,
                              final String latestVersion, final String type, final String fileSuffix, final Callback<Pair<Boolean, Void>> callback) {

        if (latestVersion == null) {
            callback.onSuccess(new Pair<>(true, null));
            return;
        }

        // Removes any package stored for the current version under the BASIC level string before
        // the new one is fetched.
        fileStore.deleteUpdate(currentVersion, releaseType, AccessLevel.BASIC.toString(), fileSuffix);

        backend.queryFirmware(macId, releaseType, latestVersion, type, "STM32F205", new ForwardingCallback<JSONObject>(callback) {
            @Override
            public void onSuccess(JSONObject object) {
                // Expected reply shape: content.data is an array of integers, one per byte, and
                // fname is present.
                if (object.has("content") && object.has("fname")) {
                    try {
                        JSONArray contentArray = (JSONArray) ((JSONObject)object.get("content")).get("data");

                        byte[] firmwareData = new byte[contentArray.length()];

                        for (int i = 0; i < contentArray.length(); i++) {
                            Object current = contentArray.get(i);
                            // Keeps the low 8 bits of each value; for example, 255 becomes byte -1
                            // and 256 becomes 0.
                            byte b = (byte)(((Integer)current) & 0xFF);
                            firmwareData[i] = b;
                        }

                        // Saved under the current version, so updateDfu and updateStm can later
                        // find it by the version the mach reports.
                        fileStore.saveUpdateFile(currentVersion, releaseType, latestVersion, fileSuffix, firmwareData);

                        callback.onSuccess(new Pair<>(true, null));
                    } catch (JSONException e) {
                        // Hands the parse failure to this ForwardingCallback's onError, whose
                        // delegate is callback.
                        onError(e);
                    }
                } else {
                    Log.e("AndroidHwLte1Updater", "Update should contain fields 'content' and 'fname'!");
                    // A reply without the expected fields reports false instead of an error.
                    callback.onSuccess(new Pair<>(false, null));
                }
            }
        });
    }

    @SneakyThrows
    final String getLatestVersion(JSONArray array) {
        String latestVersion = (String) ((JSONObject) array.get(0)).get("version");
        for (int i = 0; i < array.length(); i++) {
            String version = (String) ((JSONObject) array.get(i)).get("version");
            if (VersionUtils.isGreaterThan(version, latestVersion)) {
                latestVersion = version;
            }
        }

        return latestVersion;
    }

    /**
     * Reads the versions the same way fetchAvailableVersions does, but without a backend call, so
     * startUpdate works from what the mach reports now.
     */
    private void loadCurrentVersions(String[] dfuVersion, String[] stmVersion, Callback callback) {
        Map<String, PropertyValue> deviceStatus = storedValues.getState2();
        if (deviceStatus == null) {
            String message = "storedValues is NULL. Cannot continue with fetching available update versions.";
            callback.onError(new IllegalStateException(message));
            return;
        }

        PropertyValue dfuValue = deviceStatus.get("SYSTEM_FIRMWARE_VERSION_MCU_1");
        String dfu = dfuValue != null ? dfuValue.asString() : "0.0.6";
        PropertyValue stmValue = deviceStatus.get("SYSTEM_FIRMWARE_VERSION_MCU_2");
        String stm = stmValue != null ? stmValue.asString() : "0.0.6";
        dfuVersion[0] = dfu;
        stmVersion[0] = stm;

        callback.onSuccess(new Pair<>(true, null));
    }

    private void updateDfu(String[] dfuVersion, ReleaseChannel releaseType, final Callback<Pair<Boolean, Void>> callback) {
        // A missing stored package is not an error; this step reports true.
        if (fileStore.getUpdateAsString(dfuVersion[0], releaseType, "_mach_basic_lte_dfu_update.zip") == null) {
            Log.i("AndroidHwLte1Updater", "dfu update for MACH BASIC LTE is not available");
            callback.onSuccess(new Pair<>(true, null));
            return;
        }

        // Checked only when a package exists, so a missing connection fails only when there is
        // something to flash.
        if (context == null || bluetoothAddress == null || communicator == null) {
            callback.onError(new IllegalStateException("context, bluetoothAddress or communicator instance is NULL. We need it to initialize DFU updater!"));
            return;
        }

        String filePath = fileStore.getUpdatePath(dfuVersion[0], releaseType, "_mach_basic_lte_dfu_update.zip");
        DisconnectHandler dfuUpdater = new DisconnectHandler(context, communicator);
        // DfuCallback deletes the package once the flash reports success.
        dfuUpdater.startUpdate(bluetoothAddress, filePath, new DfuCallback(this, callback, dfuVersion, releaseType, callback));
    }

    private void updateStm(String[] stmVersion, ReleaseChannel releaseType, final Callback<Pair<Boolean, Void>> callback) {
        String stmVersionValue = stmVersion[0];
        // Unlike updateDfu, a null current version is reported as an error here.
        if (stmVersionValue == null) {
            callback.onError(new IllegalStateException("STM current version is null!"));
            return;
        }

        if (fileStore.getUpdateAsString(stmVersionValue, releaseType, "_mach_basic_lte_stmf205_update.zip") == null) {
            Log.i("AndroidHwLte1Updater", "stm update for MACH BASIC LTE is not available");
            callback.onSuccess(new Pair<>(true, null));
            return;
        }

        if (communicator == null) {
            callback.onError(new IllegalStateException("communicator instance is NULL. We need it to initialize STM updater!"));
            return;
        }

        String filePath = fileStore.getUpdatePath(stmVersion[0], releaseType, "_mach_basic_lte_stmf205_update.zip");
        // The STM updater also receives the repository, stored values and logger factory;
        // StmCallback deletes the package after a successful flash.
        final StmFirmwareUpdater stmUpdater = new StmFirmwareUpdater(context, communicator, database, storedValues, dbHelper);
        stmUpdater.startUpdate(filePath, new StmCallback(this, callback, stmVersion, releaseType, callback));
    }
}
