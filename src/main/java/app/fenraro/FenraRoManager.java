/*
 * Runs update work for the first registered mach. initFenraRo2 reads the device and its alias
 * info, drops the cached updaters when the mach id or version changes or the link switches to LTE,
 * then either transfers a stored package or starts a download whose success starts a transfer. Two
 * updaters are cached: primaryUpdater for transfers and secondaryUpdater for downloads, each
 * chosen by access level. Two AtomicBoolean flags keep a second download or transfer from starting
 * while one is marked as running, and invalidateUpdaters cancels both updaters and clears both
 * flags. setConnection and setSettings store transport details and push them into any existing
 * updaters, and updaters built later receive them at creation.
 */
package app.fenraro;

import android.content.Context;
import android.util.Log;

import com.misarex.app.database.MachRepository;

import logging3.LoggerFactory;

import java.util.concurrent.atomic.AtomicBoolean;

import task.scheduler.Scheduler;

import app.model.DeviceInfo2;
import app.model.RegisteredDevice;

import app.config.ReleaseChannel;

import mach.storage.FenraRoStorage;

import codec.RetryPolicy.AccessLevel;

import app.callback2.Callback;

import transport.DeviceCommunicator;
import transport.UartCommunicator;

import app.ble.BasicBleCommunicator;

import app.device3.Transport.ConnectionType;
import app.device3.Motorhome;

import app.pelrevo.PelreVoApi;

import legacy.LegacyMachVersions;

import app.crypto.CryptoAlgorithm;

/**
 * Class responsible for downloading and transferring mach updates from android device to mach.
 */
public class FenraRoManager {
    private final Context context;

    /**
     * Set just before a download starts and cleared in its callbacks or by invalidateUpdaters;
     * while it is true, initFenraRo2 returns before looking for stored packages.
     */
    private AtomicBoolean downloadInProgress = new AtomicBoolean(false);
    /**
     * Same pattern for transfers; startTransfer checks it first.
     */
    private AtomicBoolean transferInProgress = new AtomicBoolean(false);
    /**
     * Last seen mach id, version and protocol. initFenraRo2 compares against them to decide
     * when to drop the cached updaters.
     */
    private String macId = null;
    private String macVersion = null;
    /**
     * Protocol from the previous initFenraRo2 call, used to detect a switch to LTE and to skip
     * transfers while on LTE.
     */
    private ConnectionType lastConnectionType = null;
    /**
     * Transport details cached from setConnection and setSettings so that updaters created later
     * are configured with them; null until those setters run.
     */
    private String deviceAddress = null;
    private DeviceCommunicator deviceCommunicator = null;
    private UartCommunicator uartCommunicator = null;
    private LegacyMachVersions legacyVersions = null;
    private BasicBleCommunicator connection = null;

    private FenraRoStorage fileStore;
    private final MachRepository database;
    private Motorhome storedValues;
    private final PelreVoApi backend;
    private final Scheduler machTypes;
    private final CryptoAlgorithm serviceLocator;
    private final LoggerFactory settingsDb;
    /**
     * Transfer updater, created lazily by startTransfer for the requested access level and reset
     * by invalidateUpdaters.
     */
    private MachUpdater2 primaryUpdater;
    /**
     * Download updater, created lazily by initFenraRo2 for the device's access level.
     */
    private MachUpdater2 secondaryUpdater;

    public FenraRoManager(Context context, MachRepository registeredDevices, Motorhome storedValues,
                             PelreVoApi backend, Scheduler machTypes, CryptoAlgorithm serviceLocator,
                             LoggerFactory settingsDb) {

        this.context = context;
        // Used here only to check whether a matching package is already stored.
        fileStore = new FenraRoStorage(context);

        this.database = registeredDevices;
        this.storedValues = storedValues;
        this.backend = backend;
        this.machTypes = machTypes;
        this.serviceLocator = serviceLocator;
        this.settingsDb = settingsDb;
    }

    /**
     * Starts transferring the downloaded update to the mach, unless a transfer is already running
     * or the mach is connected via LTE.
     */
    private void startTransfer(AccessLevel accessLevel, String macId, final String version, final ReleaseChannel releaseType) {

        // Returns quietly; the running transfer's callback or invalidateUpdaters clears the flag.
        if (transferInProgress.get()) {
            Log.d("AndroidMachUpdater", "MACH update transfer is already in progress.");
            return;
        }

        // Without stored values the protocol is unknown, so nothing starts.
        if (storedValues == null) {
            return;
        }

        ConnectionType protocol = storedValues.getProtocol();
        if (protocol == ConnectionType.LTE) {
            Log.i("AndroidMachUpdater", "Connected via LTE, will not initialize AndroidMachUpdater.");
            return;
        }

        // create instance if don't exist already
        if (primaryUpdater == null) {
            // BASIC updaters get the UART settings and BASIC_LTE updaters the BLE connection,
            // while FULL gets neither. Any other level builds nothing.
            if (accessLevel == AccessLevel.BASIC) {
                primaryUpdater = new MachBasicUpdater(context, backend, database);
                primaryUpdater.configure(deviceAddress, uartCommunicator, deviceCommunicator, legacyVersions);
            } else if (accessLevel == AccessLevel.BASIC_LTE) {
                primaryUpdater = new LteFirmwareUpdater(context, backend, database, settingsDb);
                primaryUpdater.setConnection(deviceAddress, connection, storedValues);
            } else if (accessLevel == AccessLevel.FULL) {
                primaryUpdater = new MachUpdater(context, backend, storedValues, database, serviceLocator, machTypes);
            }
        }

        // The protocol check runs after construction, so a FULL updater stays cached for a later
        // call. For example, FULL over BLUETOOTH returns here, while BASIC over BLUETOOTH
        // continues.
        if (accessLevel != AccessLevel.BASIC && accessLevel != AccessLevel.BASIC_LTE && protocol == ConnectionType.BLUETOOTH) {
            Log.d("AndroidMachUpdater", "Attempt to start MACH update failed, because of Bluetooth chosen as protocol for updating mach type " + accessLevel.toString());
            return;
        }

        // Set before startUpdate so a repeated call during the transfer is rejected; both
        // callbacks clear it.
        transferInProgress.set(true);
        primaryUpdater.startUpdate(macId, version, releaseType, new Callback<Void>() {
            @Override
            public void onSuccess(Void nothing) {
                Log.i("AndroidMachUpdater", "MACH update transfer daemon finished successfully!");
                transferInProgress.set(false);
            }

            @Override
            public void onError(Throwable throwable) {
                Log.w("AndroidMachUpdater", "Update transfer daemon failed: " + throwable.getMessage());
                transferInProgress.set(false);
            }
        });
    }

    public void initFenraRo2() {
        Log.d("AndroidMachUpdater", "initFenraRo() called");

        // Only the first stored device is treated as the mach to update; with none, the cached
        // updaters are dropped.
        final RegisteredDevice device = database.getFirstPage();
        if (device == null) {
            Log.d("AndroidMachUpdater", "No primary device stored in the database, returning from MACH updater.");
            invalidateUpdaters();
            return;
        }

        // On the first call macId is null, so nothing is invalidated; later calls invalidate only
        // when the stored id differs.
        if (macId != null && !macId.equals(device.getMachId())) {
            // mach id changed, invalidate updater instances
            Log.d("AndroidMachUpdater", "MACH ID changed since last call to initFenraRo. Invalidating current MACH updater instances.");
            invalidateUpdaters();
        }
        macId = device.getMachId();

        if (storedValues != null) {
            ConnectionType protocol = storedValues.getProtocol();
            // Only a change into LTE invalidates. BLUETOOTH to LTE drops the updaters, while LTE
            // to BLUETOOTH keeps them.
            if (lastConnectionType != null && lastConnectionType != protocol && protocol == ConnectionType.LTE) {
                // switched connection type to LTE, invalidate updater instances
                Log.d("AndroidMachUpdater", "New connection protocol is LTE. Invalidating current MACH updater instances.");
                invalidateUpdaters();
            }

            lastConnectionType = protocol;
        }

        // The alias info supplies the current version, release type and pending update version
        // used below.
        final DeviceInfo2 info = database.getAlias(macId);
        if (info == null) {
            Log.d("AndroidMachUpdater", "MACH info is null, returning from MACH updater.");
            invalidateUpdaters();
            return;
        }

        if (macVersion != null && !macVersion.equals(info.getCurrentVersion())) {
            // mach version changed, we need to check if we need to perform mach transfer of new version
            Log.d("AndroidMachUpdater", "MACH current version changed since last call to initFenraRo. Invalidating current MACH updater instances.");
            invalidateUpdaters();
        }
        macVersion = info.getCurrentVersion();

        // Checked after the id, protocol and version bookkeeping, so those fields stay current
        // even while a download is running.
        if (downloadInProgress.get()) {
            Log.d("AndroidMachUpdater", "MACH update download is already in progress.");
            return;
        }

        // check downloaded updates, if adequate package downloaded, send it to mach
        String latestVersion = info.getUpdateVersion(macVersion);
        // A stored package skips the download only for types other than BASIC and BASIC_LTE. It is
        // looked up by type, current version, channel, pending version and the "_mach_update.json"
        // suffix. BASIC and BASIC_LTE always fall through to download, and the download's success
        // starts the transfer.
        if (latestVersion != null && device.getType() != AccessLevel.BASIC && device.getType() != AccessLevel.BASIC_LTE && fileStore.hasUpdate(device.getType().toString(), info.getCurrentVersion(), ReleaseChannel.parse(info.getReleaseType()), latestVersion, "_mach_update.json")) {
            // While on LTE the stored package is kept and the method returns without downloading
            // it again.
            if (lastConnectionType != ConnectionType.LTE) {
                startTransfer(device.getType(), info.getMachId(), info.getCurrentVersion(), ReleaseChannel.parse(info.getReleaseType()));
            }

            return;
        }

        // it seems that we don't have anything for update, lets check if we have something to download
        if (secondaryUpdater == null) {
            if (device.getType() == AccessLevel.BASIC) {
                secondaryUpdater = new MachBasicUpdater(context, backend, database);
                secondaryUpdater.configure(deviceAddress, uartCommunicator, deviceCommunicator, legacyVersions);
            } else if (device.getType() == AccessLevel.BASIC_LTE) {
                secondaryUpdater = new LteFirmwareUpdater(context, backend, database, settingsDb);
                secondaryUpdater.setConnection(deviceAddress, connection, storedValues);
            } else if (device.getType() == AccessLevel.FULL) {
                // Unlike the transfer updater, the download MachUpdater is built without stored
                // values and the crypto algorithm.
                secondaryUpdater = new MachUpdater(context, backend, database, machTypes);
            }
        }

        downloadInProgress.set(true);
        secondaryUpdater.download(info.getMachId(), info.getCurrentVersion(), ReleaseChannel.parse(info.getReleaseType()), new Callback<Void>() {
            @Override
            public void onSuccess(Void nothing) {
                // The flag is cleared first; the transfer then uses the device type and info
                // captured when the download began.
                downloadInProgress.set(false);

                Log.i("AndroidMachUpdater", "MACH update download daemon finished successfully!");
                // lastConnectionType is read when the callback runs, so a switch to LTE during the
                // download suppresses the transfer.
                if (lastConnectionType != ConnectionType.LTE) {
                    startTransfer(device.getType(), info.getMachId(), info.getCurrentVersion(), ReleaseChannel.parse(info.getReleaseType()));
                }
            }

            @Override
            public void onError(Throwable throwable) {
                downloadInProgress.set(false);
                Log.w("AndroidMachUpdater", "Update download daemon failed: " + throwable.getMessage());
            }
        });
    }

    /**
     * Invalidate all MACH updater instances
     */
    public void invalidateUpdaters() {
        // Each updater is cancelled before its reference is dropped; cancel's boolean result is
        // ignored.
        if (primaryUpdater != null) {
            primaryUpdater.cancel();
            primaryUpdater = null;
        }

        if (secondaryUpdater != null) {
            secondaryUpdater.cancel();
            secondaryUpdater = null;
        }

        // Clearing the flags lets the next initFenraRo2 start new work without waiting for
        // callbacks from cancelled operations.
        transferInProgress.set(false);
        downloadInProgress.set(false);
    }

    /**
     * values is forwarded to existing updaters but not stored here; setStoredValues replaces the
     * manager's own copy.
     */
    public void setConnection(String address, BasicBleCommunicator communicator, Motorhome values) {
        deviceAddress = address;
        connection = communicator;

        if (primaryUpdater != null) {
            primaryUpdater.setConnection(address, communicator, values);
        }

        if (secondaryUpdater != null) {
            secondaryUpdater.setConnection(address, connection, values);
        }
    }

    /**
     * Stores the UART and legacy version settings used by BASIC updaters; LteFirmwareUpdater's
     * configure does nothing with them.
     */
    public void setSettings(String address, UartCommunicator uart, DeviceCommunicator device, LegacyMachVersions mv) {
        deviceAddress = address;
        this.uartCommunicator = uart;
        this.deviceCommunicator = device;
        this.legacyVersions = mv;

        if (primaryUpdater != null) {
            primaryUpdater.configure(address, uart, device, mv);
        }

        if (secondaryUpdater != null) {
            secondaryUpdater.configure(address, uart, device, mv);
        }
    }

    public void setStoredValues(Motorhome values) {
        this.storedValues = values;
    }

    /**
     * Receives a status message with a completion percentage.
     */
    public interface ProgressListener {
        void onProgress(String message, int percent);
    }
}
