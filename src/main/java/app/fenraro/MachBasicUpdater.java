/*
 * Downloads and installs MACH-BASIC firmware, which has two parts: a DFU package and an STM
 * application whose file name depends on the STM chip id. download chains jobs that clear expired
 * files, fetch the release channel, ask the backend for versions and store each newer package
 * keyed by the device's current version. startUpdate chains jobs that read the device versions and
 * flash any stored DFU and then STM package. configure must run first, because the version and
 * flashing steps fail with IllegalStateException while deviceInfo or communicator is null.
 */
package app.fenraro;

import android.content.Context;
import android.util.Log;

import legacy.LegacyMachVersions;

import dfu.DeviceDfuUpdater;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.ReleaseChannel;

import mach.storage.FenraRoStorage;

import codec.RetryPolicy;

import app.stm.StmUpdater;

import transport.DeviceCommunicator;
import transport.UartCommunicator;

import app.notify.ProgressNotification;

import app.callback.ForwardingCallback;

import app.callback2.Callback;

import app.util.version.VersionUtils;

import task.scheduler.AsyncTasks;

import util.Pair;

import app.ble.BasicBleCommunicator;

import app.device3.Motorhome;

import app.pelrevo.PelreVoApi;

import com.misarex.app.database.MachRepository;

import misarex.com.machremote.R;


public class MachBasicUpdater implements MachUpdater2 {
    static final String TAG = "AndroidMachBasicUpdater";

    /**
     * These suffixes are the file-name keys for stored packages; stmPackageName picks between the
     * two STM names.
     */
    static final String DFU_UPDATE_FILENAME = "_mach_dfu_update.zip";
    private static final String STM32F091_UPDATE_FILENAME = "_mach_stmf091_update.zip";
    private static final String STM32F205_UPDATE_FILENAME = "_mach_stmf205_update.zip";

    private final Context context;
    private final PelreVoApi backend;
            final MachRepository database;
    private final ProgressNotification transferNotifier;
            /**
             * Package-visible because AvailableUpdatesCallback, DfuDownloadCallback and
             * StmDownloadCallback delete packages through it.
             */
            final FenraRoStorage firmwareStore;

    /**
     * Set only by configure; deviceInfo and communicator are null-checked by the steps that need
     * them, while deviceSettings goes straight to StmUpdater.
     */
    private LegacyMachVersions deviceInfo;
    private UartCommunicator deviceSettings;
    private DeviceCommunicator communicator;
    private String bluetoothAddress;

    public MachBasicUpdater(Context context, PelreVoApi backend, MachRepository database) {
        Log.d(TAG, "AndroidMachBasicUpdater() created");

        this.context = context;
        this.backend = backend;
        this.database = database;
        this.firmwareStore = new FenraRoStorage(context);
        this.transferNotifier = new ProgressNotification(context, R.string.update_transfer_progress, 1234);
        transferNotifier.cancel();
    }

    /**
     * Looks up the stored package by the device's current DFU version, the same key
     * downloadRelease saved it under. If the device version changed in between, nothing is found
     * and the step succeeds without flashing.
     */
    private void updateDfu(String[] dfuVersion, ReleaseChannel channel, Callback<Pair<Boolean, Void>> callback) {
        final String filename = firmwareStore.getUpdateAsString(dfuVersion[0], channel,
                DFU_UPDATE_FILENAME);
        if (filename == null) {
            Log.i(TAG, "dfu update for MACH-BASIC is not available");
            // there is no dfu update => return
            callback.onSuccess(new Pair<>(true, null));
        } else if (context == null || bluetoothAddress == null || communicator == null) {
            callback.onError(new IllegalStateException("context, bluetoothAddress or "
                    + "communicator instance is NULL. We need it to initialize DFU updater!"));
        } else {
            // The full path goes to the DFU updater; DfuDownloadCallback deletes the file once the
            // updater reports true.
            final String fullFilename = firmwareStore.getUpdatePath(dfuVersion[0], channel,
                    DFU_UPDATE_FILENAME);
            final DeviceDfuUpdater dfuUpdater = new DeviceDfuUpdater(context, communicator);
            dfuUpdater.startUpdate(bluetoothAddress, fullFilename,
                    new DfuDownloadCallback(this, callback, dfuVersion, channel, callback));
        }
    }

    /**
     * The STM chip id builds the stored file name and configures StmUpdater, so a null version or
     * id fails the step before any lookup.
     */
    private void updateStm(String[] stmVersion, String[] stmId, ReleaseChannel channel, Callback<Pair<Boolean, Void>> callback) {
        if (stmVersion[0] != null && stmId[0] != null) {
            final String filename = firmwareStore.getUpdateAsString(stmVersion[0], channel, stmPackageName(stmId[0]));
            if (filename == null) {
                Log.i(TAG, "stm update for MACH-BASIC is not available");
                // there is no stm update => return
                callback.onSuccess(new Pair<>(true, null));
            } else {
                if (communicator == null) {
                    callback.onError(new IllegalStateException("communicator instance "
                            + "is NULL. We need it to initialize STM updater!"));
                } else if (deviceInfo == null) {
                    callback.onError(new IllegalStateException("DeviceInformationService instance is NULL."
                            + " We need it to update STM application."));
                } else {
                    final String fullFilename = firmwareStore.getUpdatePath(stmVersion[0], channel,
                            stmPackageName(stmId[0]));
                    final StmUpdater stmUpdater = new StmUpdater(context, deviceInfo, deviceSettings, communicator, stmId[0], database);
                    stmUpdater.runUpdate(fullFilename, stmId[0],
                            new StmDownloadCallback(this, callback, stmVersion, channel, stmId, callback));
                }
            }
        } else {
            callback.onError(new IllegalStateException("STM current version or "
                    + "STM ID is null!"));
        }
    }

    /**
     * Makes sure the package for targetVersion is stored locally. A null targetVersion means the
     * server offered no update, and an already stored package is not fetched again; both report
     * true. Otherwise the backend's JSON array of numbers is copied byte by byte into storage,
     * keyed by the current version.
     */
    private void downloadRelease(String deviceId,
                                 ReleaseChannel channel,
                                 String version,
                                 String targetVersion,
                                 String filenamePart, String stmId,
                                 String firmwareName,
                                 final Callback<Pair<Boolean, Void>> callback) {
        if (targetVersion != null) {
            if (firmwareStore.hasUpdate(RetryPolicy.AccessLevel.BASIC.toString(),
                    version, channel, targetVersion, firmwareName)) {
                Log.i(TAG, "Update from version " + version + " to version " + targetVersion + " "
                        + "and release type " + channel + " is already downloaded and stored.");
                callback.onSuccess(new Pair<>(true, null));
            } else {
                // download release
                backend.queryFirmwareUpdate(deviceId, channel, targetVersion,
                        filenamePart, stmId, new ForwardingCallback<JSONObject>(callback) {
                            @Override
                            public void onSuccess(JSONObject response) {
                                // check update itself
                                if (response.has("content") && response.has("fname")) {
                                    try {
                                        JSONArray data = (JSONArray) ((JSONObject) response.get("content")).get("data");
                                        byte[] bytes = new byte[data.length()];
                                        for (int i = 0; i < data.length(); i++) {
                                            // Masking keeps the low eight bits before the
                                            // narrowing cast: 200 & 0xff is 200, which becomes -56
                                            // as a byte, and 256 would become 0.
                                            bytes[i] = (byte) ((int) (data.get(i)) & 0xff);
                                        }
                                        firmwareStore.saveUpdateFile(version, channel, targetVersion, firmwareName, bytes);
                                        // done!
                                        callback.onSuccess(new Pair<>(true, null));
                                    } catch (JSONException e) {
                                        // JSON errors go to this anonymous callback's inherited
                                        // onError rather than straight to callback.
                                        onError(e);
                                    }
                                } else {
                                    Log.e(TAG, "Update should contain fields 'content' and 'fname'!");
                                    // A malformed update is reported as a false result, not as an
                                    // error.
                                    callback.onSuccess(new Pair<>(false, null));
                                }
                            }
                        });
            }
        } else {
            callback.onSuccess(new Pair<>(true, null));
        }
    }

    /**
     * Returns the version that VersionUtils.isGreaterThan ranks highest. With entries A, B, C
     * where B is greater than A and C is not greater than B, updateVersion goes A, A, B, B. Index
     * 0 is compared with itself and never replaces itself. An empty array makes get(0) throw; both
     * callers pass only non-empty arrays.
     */
    final String latestVersion(JSONArray availableUpdates) {
        try {
            String updateVersion = (String) ((JSONObject) availableUpdates.get(0)).get("version");
            for (int i = 0; i < availableUpdates.length(); i++) {
                String newVersion = (String) ((JSONObject) availableUpdates.get(i)).get("version");
                if (VersionUtils.isGreaterThan(newVersion, updateVersion)) {
                    updateVersion = newVersion;
                }
            }
            return updateVersion;
        } catch (Throwable throwable) {
            // rethrow never returns; the throw keyword only tells the compiler that this branch
            // ends here.
            throw rethrow(throwable);
        }
    }

    final String stmPackageName(String stmId) {
        // equals is called on the literal, so a null id raises no exception and, like any other
        // id, maps to the F205 name.
        if ("STM32F091".equals(stmId)) {
            return STM32F091_UPDATE_FILENAME;
        }
        return STM32F205_UPDATE_FILENAME;
    }

    /**
     * First download job; it reports success as soon as the deletion call returns.
     */
    private void clearStorage(Callback<Pair<Boolean, Void>> callback) {
        // DELETE expired FW updates from storage
        firmwareStore.deleteExpiredUpdates();
        callback.onSuccess(new Pair<>(true, null));
    }

    /**
     * The channel is passed as a one-element array so BasicReleaseTypeCallback can replace it. Later
     * steps read channel[0] and so use the backend's release type.
     */
    private void fetchReleaseType(String deviceId, ReleaseChannel[] channel, String version, Callback<Pair<Boolean, Void>> callback) {
        Log.i(TAG, "fetching release type for this MACH-BASIC");
        backend.getDeviceStatus(deviceId,
                new BasicReleaseTypeCallback(this, callback, channel, deviceId, version, callback));
    }

    /**
     * Reads the device's current DFU and STM versions and chip id into the shared arrays, then
     * queries the backend. channel[0] is read here, after fetchReleaseType may have replaced it.
     * AvailableUpdatesCallback then fills dfuLatest and stmLatest for the download jobs.
     */
    private void fetchAvailableVersions(String[] dfuVersion,
                                       String[] stmVersion,
                                       String[] stmId,
                                       String deviceId,
                                       ReleaseChannel[] channel,
                                       String version,
                                       String[] dfuLatest,
                                       String[] stmLatest,
                                       Callback<Pair<Boolean, Void>> callback) {
        if (deviceInfo == null) {
            callback.onError(new IllegalStateException("DeviceInformationService"
                    + " instance is NULL. We need it to check DFU/STM version."));
            return;
        }

        dfuVersion[0] = deviceInfo.getDfuVersion();
        stmVersion[0] = deviceInfo.getStmVersion();
        stmId[0] = deviceInfo.getStmId();
        Log.i(TAG, "fetching available update versions from the server, current DFU "
                + "version: " + dfuVersion[0] + ", STM version: " + stmVersion[0]);
        if (dfuVersion[0] != null && stmVersion[0] != null) {
            if (stmId[0] == null) {
                callback.onError(new IllegalStateException("STM ID not available!"));
            } else {
                backend.updateFirmware(deviceId, channel[0],
                        dfuVersion[0], stmVersion[0], stmId[0], version,
                        new AvailableUpdatesCallback(this, callback, callback, dfuVersion, channel, dfuLatest, stmVersion, stmId, stmLatest));
            }
        } else {
            callback.onError(new IllegalStateException("STM or DFU version is NULL. Cannot "
                    + "continue with fetching available update versions."));
        }
    }

    /**
     * Both download jobs pass the current version as the storage key and the latest version as the
     * target. This lets updateDfu and updateStm find the file later by the current version alone.
     */
    private void downloadDfuUpdate(String deviceId,
                                   ReleaseChannel[] channel,
                                   String[] dfuVersion,
                                   String[] dfuLatest,
                                   String[] stmId,
                                   Callback<Pair<Boolean, Void>> callback) {
        downloadRelease(deviceId, channel[0], dfuVersion[0], dfuLatest[0],
                "dfu", stmId[0], DFU_UPDATE_FILENAME, callback);
    }

    private void downloadStmUpdate(String deviceId,
                                   ReleaseChannel[] channel,
                                   String[] stmVersion,
                                   String[] stmLatest,
                                   String[] stmId,
                                   Callback<Pair<Boolean, Void>> callback) {
        downloadRelease(deviceId, channel[0], stmVersion[0], stmLatest[0], "stm",
                stmId[0], stmPackageName(stmId[0]), callback);
    }

    /**
     * Does the same device reads as fetchAvailableVersions without a backend call; updateStm then
     * rejects a null STM version or id.
     */
    private void readVersions(String[] dfuVersion, String[] stmVersion, String[] stmId, Callback<Pair<Boolean, Void>> callback) {
        if (deviceInfo == null) {
            callback.onError(new IllegalStateException("DeviceInformationService"
                    + " instance is NULL. We need it to check DFU/STM version."));
        } else {
            dfuVersion[0] = deviceInfo.getDfuVersion();
            stmVersion[0] = deviceInfo.getStmVersion();
            stmId[0] = deviceInfo.getStmId();

            callback.onSuccess(new Pair<>(true, null));
        }
    }

    @Override
    public boolean cancel() {
        // Only dismisses the transfer notification; running jobs are not stopped here, and the
        // result is always true.
        transferNotifier.cancel();
        return true;
    }

    @Override
    public void configure(String bluetoothAddress,
                          UartCommunicator deviceSettings,
                          DeviceCommunicator communicator,
                          LegacyMachVersions deviceInfo) {
        // These references must be set before startUpdate or download, because the version-reading
        // and flashing steps use them.
        this.bluetoothAddress = bluetoothAddress;
        this.deviceSettings = deviceSettings;
        this.communicator = communicator;
        this.deviceInfo = deviceInfo;
    }

    @Override
    public void download(String deviceId,
                         String version,
                         ReleaseChannel channel,
                         Callback<Void> callback) {
        Log.i(TAG, "starting update download procedure for MACH-BASIC");

        // Each value sits in a one-element array because the lambdas may capture only effectively
        // final locals. A job writes slot 0 and the jobs listed after it read it, so the order of
        // operations matters.
        final String[] dfuVersion = {null};
        final String[] stmVersion = {null};
        final String[] dfuLatest = {null};
        final String[] stmLatest = {null};
        // Starts as the caller's channel; fetchReleaseType may overwrite it with the backend's
        // release type before the versions are queried.
        final ReleaseChannel[] channelInfo = {channel};
        final String[] stmId = {null};

        AsyncTasks.AsyncJob[] operations = new AsyncTasks.AsyncJob[] {
                (j) -> clearStorage(j),
                (j) -> fetchReleaseType(deviceId, channelInfo, version, j),
                (j) -> fetchAvailableVersions(dfuVersion, stmVersion, stmId, deviceId, channelInfo, version, dfuLatest, stmLatest, j),
                (j) -> downloadDfuUpdate(deviceId, channelInfo, dfuVersion, dfuLatest, stmId, j),
                (j) -> downloadStmUpdate(deviceId, channelInfo, stmVersion, stmLatest, stmId, j)
        };

        AsyncTasks.collectUntilFalse(Arrays.asList(operations), new ForwardingCallback<List<Void>>(callback) {
            @Override
            public void onSuccess(List<Void> results) {
                // The per-job results are dropped; the caller only gets null on success.
                callback.onSuccess(null);
            }
        });
    }

    @Override
    public void setConnection(String deviceId,
                              BasicBleCommunicator basicCommunicator,
                              Motorhome motorhome) {
    }

    @Override
    public void startUpdate(String deviceId,
                               String version,
                               ReleaseChannel channel,
                               Callback<Void> callback) {
        Log.i(TAG, "starting update procedure of version " + version + " and release type "
                + channel + " for MACH-BASIC");

        // startUpdate uses the channel as passed, not a fetched release type, so stored packages
        // are found only if download ended with the same channel.
        final String[] dfuVersion = {null};
        final String[] stmVersion = {null};
        final String[] stmId = {null};

        AsyncTasks.AsyncJob[] operations = new AsyncTasks.AsyncJob[] {
                (j) -> readVersions(dfuVersion, stmVersion, stmId, j),
                (j) -> updateDfu(dfuVersion, channel, j),
                (j) -> updateStm(stmVersion, stmId, channel, j),
        };

        AsyncTasks.collectUntilFalse(Arrays.asList(operations), new ForwardingCallback<List<Void>>(callback) {
            @Override
            public void onSuccess(List<Void> object) {
                Log.i(TAG, "startFenraRo procedure finished");
                callback.onSuccess(null);
            }
        });
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so no throws clause is needed; the
        // cast is erased at runtime, and the original throwable is thrown unchanged.
        throw (T) thrown;
    }
}
