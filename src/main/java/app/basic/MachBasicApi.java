/*
 * Connects the app to a device over a Bluetooth-backed UART link and builds the device-handling
 * controllers once that link reports it is up. The constructor reads the bundled driver and device
 * configuration assets and wires a backend whose communicator reports connection changes. On a
 * connect event with a registered address, the backend runs initComponents on its executor.
 * initComponents loads the stored or default device config, upgrades it, builds the storage,
 * device, mach and UI controllers, and starts device handling only when the reported version
 * passes a check. UI requests pass through the backend's send into UpdateHandler, and shutdown
 * stops components in a fixed order, waiting up to five seconds.
 */
package app.basic;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.misarex.app.MachApp;
import com.misarex.app.database.MachRepository;
import android.app.Activity;

import app.api.ApiDispatcher;
import app.ble.handler.NotificationRequestProcessor;
import app.callback2.Callback;
import app.callback2.MessageSender;
import config.ConfigList;
import config.ConfigMap;
import connection.ConnectionInfo;
import app.device.DatabaseBackedStorage;
import app.device.DeviceStorageFactory;
import app.device.MachBasicDeviceStorage;
import app.device3.Motorhome;
import app.device3.PropertyValue;
import app.device3.Transport;
import app.devices.DefaultDeviceScanner;
import app.devices.DeviceLoader;
import app.devicestore.SessionConnector;
import app.fridge.model.StatusMarker;
import app.json.BoolResult;
import legacy.LegacyMachVersions;
import app.location.LocationController;
import logging2.LogcatLoggerFactory;
import app.logging2.SingleLoggerFactory;
import app.mach.BaseMachAPI;
import app.controller.DeviceControllerImpl;
import app.mach2.MachController;
import app.controller.MachUiControllerImpl;
import app.controller.StorageControllerImpl;
import app.pelrevo.CloudConnection;
import app.messages.LoadingMessage;
import app.model.DeviceInfo;
import app.net.JsonHttpClient;
import json.JsonParser;
import communicator.QueueCommunicator;
import analytics.AssetReader;
import analytics.BlePermissions;
import app.telemetry.upload.LogUploader;
import app.ui.DeviceController;
import app.ui.MachUiController;
import util.Pair;
import events.Listener;
import app.virtual.validation.DeviceIdValidator;
import app.virtual.validation.UniqueValueIdValidator;
import app.virtual.validation.Validator;
import app.virtual.validation.VirtualIdValidator;
import app.virtual.validation.VirtualValueIdValidator;
import notification.Notification;
import codec.GeoDistance;
import codec.RetryPolicy;
import ble.BleCommunicator;
import ble.BleGattService;
import ble.BleScanner;
import app.config.ConfigIndex;
import app.config.DeviceConfigSet;
import app.config.DeviceConfigUpdater;
import app.config.ReleaseChannel;
import app.config.ValueConfigs;
import device.DeviceFactory;
import devicesettings.DeviceSettingsHandler;
import logging3.LoggerFactory;
import logging3.Logger2;
import mux.MuxProtocol;
import device.dlp.DlpProtocol;
import misarex.com.machremote.R;
import task.scheduler.AsyncTasks;
import task.scheduler.BoundedExecutor;
import task.scheduler.Scheduler;
import uart.UartDeviceCommunicator;
import value.Value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.simple.parser.ParseException;

/**
 * Acts as the API object and also receives phone location fixes, which it forwards to the
 * telemetry reporter after rate limiting in onEvent.
 */
public class MachBasicApi extends BaseMachAPI implements LocationController.LocationListener {

    private static final String TAG = MachBasicApi.class.getSimpleName();
    /**
     * Minimum time between two location reports in onEvent: a fix that moved less than 50 m is
     * sent only when more than 120000 ms have passed since the last report.
     */
    private static final Long MIN_LOCATION_INTERVAL_MS = 120_000L; // 2 minutes

    private final MachApp app;
    private final LoggerFactory dataStore;
    private final MessageSender deviceFinder;
    private final Logger2 logger;
    private final Scheduler settingsProvider;
    private final BoundedExecutor deviceInfoProvider;
    private final String userId;
    private final MachRepository database;
    private final LogUploader remoteManager;
    private final MachBasicBackend backend;
    private final LocationController locationProvider;
    private final String devicesConfigJson;
    private final SessionConnector deviceRegistry;
    private final UpdateHandler updateHandler;
    private final ConfigList driverConfig;
    private BleScanner bleScanner;
    /**
     * Passed to DeviceControllerImpl; it is replaced by the config updater's lastTimestamp
     * whenever that is non-null, and otherwise keeps this default.
     */
    private Long referenceTime = 1601503200000L;
    /**
     * Both flags are read by the backend's onConnectionChanged: while initializing is true,
     * connection events are only logged; once initialized is true, a disconnect shuts everything
     * down.
     */
    private boolean initialized = false;
    private boolean initializing = false;
    private DeviceController deviceController;
    private MachController machController;
    private StorageControllerImpl storageController;
    private MachUiController uiController;
    private UartDeviceCommunicator communicator;

    /**
     * Position and time of the last reported fix. Starting at zero means the first fix is always
     * reported, because 0 + 120000 ms is already in the past.
     */
    private double lastLatitude = 0;
    private double lastLongitude = 0;
    private long lastUpdateTime = 0;

    /**
     * The backend is created inside the super call, so it is fetched back through getConnection()
     * and cast. The cast assumes getConnection() returns that same backend instance.
     */
    public MachBasicApi(Context context, MachRepository database, String userId, String deviceAddress) {
        super(new MachBasicBackend(context, database, userId, deviceAddress));
        this.app = (MachApp) context.getApplicationContext();
        this.remoteManager = app.getTelemetryReporter();
        this.deviceInfoProvider = app.getTaskQueue();
        this.settingsProvider = app.getNetworkClient();
        this.dataStore = new LogcatLoggerFactory();
        this.userId = userId;
        this.database = database;
        this.logger = dataStore.getLogger(MachBasicApi.class);
        this.locationProvider = new LocationController(context, 30_000L);
        this.backend = (MachBasicBackend) getConnection();
        this.deviceRegistry = new DatabaseBackedStorage(database, userId);
        this.updateHandler = new UpdateHandler(logger, deviceRegistry, deviceInfoProvider);
        // send throws when no update handler is set, and onConnectionChanged dereferences api, so
        // both must be set before any connection event or request can arrive.
        this.backend.setUpdateHandler(updateHandler);
        this.backend.setApi(this);
        logger.debug("creating communicator");

        deviceFinder = new JsonHttpClient();
        logger.debug("creating database");

        // The driver asset is HJSON, converted to plain JSON text before parsing into a
        // ConfigList. Any failure, including a missing asset, becomes a RuntimeException and
        // aborts construction, since both final fields must be assigned.
        try {
            String drivers_hjson = AssetReader.readAsset(context,"basic/drivers.hjson");
            String drivers_json = org.hjson.JsonValue.readHjson(drivers_hjson).toString();
            driverConfig = (ConfigList) new JsonParser().parse(drivers_json);

            devicesConfigJson = AssetReader.readAsset(context, "basic/devices.json");
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs on the backend executor from initApi after a shutdown. It sets initialized only at the
     * very end; on any Throwable it shuts down and leaves initialized false. The bootloader branch
     * returns early without building controllers or touching initialized.
     */
    private void initComponents(Context context, UartDeviceCommunicator communicator,
                                BleGattService bleGattService, BleCommunicator deviceSettingsService,
                                String userId, String registeredDevice, LoggerFactory dataStore) {
        initializing = true;
        try {
            this.communicator = communicator;
            // findDeviceData returns the stored record's type string, or null when the database
            // holds no record for this id; in that case the bundled devices.json text is used.
            String storedDeviceJson = backend.findDeviceData(userId);
            if (storedDeviceJson == null) {
                Log.d(TAG, "No stored config in the phone's database. Using default configuration file.");
                storedDeviceJson = devicesConfigJson;
            }

            // The updater records a timestamp while upgrading, and that timestamp is read from its
            // public field right after the call.
            DeviceConfigUpdater updater = new DeviceConfigUpdater(dataStore);
            String latestDeviceJson = updater.updateToLatestVersion(
                    storedDeviceJson,
                    null
            );
            Long lastTimestamp = updater.lastTimestamp;
            if(lastTimestamp != null){
                referenceTime = lastTimestamp;
            }

            // Clears dispatcher state before new controllers are built, so a re-initialization
            // starts fresh.
            updateHandler.reset();
            VirtualValueIdValidator valueIdValidator = new VirtualValueIdValidator();
            VirtualIdValidator virtualIdValidator = new VirtualIdValidator();
            UniqueValueIdValidator uniqueIdValidator = new UniqueValueIdValidator();
            DeviceIdValidator deviceIdValidator = new DeviceIdValidator();
            // The same four validators are used for the first attempt and for the fallback attempt
            // below.
            List<Validator> validators = Arrays.asList(valueIdValidator,
                    virtualIdValidator, uniqueIdValidator, deviceIdValidator);

            JsonParser parser = new JsonParser();
            ConfigMap deviceConfig;
            // A parse failure leaves deviceConfig null rather than aborting.
            // DeviceConfigSet.create is then called with null, and if that throws, the fallback
            // below uses the bundled default.
            try {
                deviceConfig = (ConfigMap) parser.parse(latestDeviceJson);
            } catch (ParseException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                logger.error("Error casting device json string to JSON object.", e);
                deviceConfig = null;
            }

            DeviceConfigSet deviceConfigSet;
            try {
                deviceConfigSet = DeviceConfigSet.create(
                        driverConfig,
                        deviceConfig,
                        validators,
                        true,
                        false,
                        this.dataStore);
            } catch (Throwable e) {
                // Fallback path: the bundled devices.json is parsed and replaces deviceConfig, so
                // the later system lookup and MachController also use the default. A failure here
                // is not caught locally and falls through to the outer catch, which shuts down.
                Log.e(TAG, "Error initializing devices with default config.", e);
                Log.d(TAG, "Using default devices.json for initializing devices...");
                FirebaseCrashlytics.getInstance().recordException(e);
                deviceConfig = (ConfigMap) parser.parse(devicesConfigJson);
                deviceConfigSet = DeviceConfigSet.create(
                        driverConfig,
                        deviceConfig,
                        validators,
                        true,
                        false,
                        this.dataStore);
            }

            Map<Pair<ValueConfigs.DeviceType, String>, ConfigMap> driverConfigs = deviceConfigSet.getDriverConfigs();
            Map<String, ConfigMap> devicesById = deviceConfigSet.getDevicesById();
            List<ConfigMap> deviceList = deviceConfigSet.getDeviceList();
            // One index is built from the three views of the config set and shared by
            // DeviceFactory, DeviceControllerImpl and MachController.
            ConfigIndex configIndex = new ConfigIndex(driverConfigs, devicesById, deviceList);

            LegacyMachVersions versions = new LegacyMachVersions(userId, database, app.getMotorhome(), communicator, deviceSettingsService);
            // In bootloader mode, the current status listener (if any) gets an updating message,
            // the initializing flag is cleared, and setup stops before any controller, scanner or
            // location listener is created.
            if (versions.isBootloaderMode()) {
                Log.d(TAG, "MachBasicAPI init(): STM is in bootloader mode");
                if(backend.statusCallback != null) backend.statusCallback.onEvent(new LoadingMessage(R.string.mach_basic_updating_in_progress));
                initializing = false;
                return;
            }
            String stmVersion = versions.getStmVersion();
            // Exact string comparison: only this one version string blocks the device controller,
            // and every other value counts as valid.
            boolean stmVersionValid = !stmVersion.equals("0.94.1");
            String linuxVersionReleaseDate = versions.getReleaseDate();
            app.sendCustomEvent(registeredDevice, communicator, deviceSettingsService, versions);
            MachBasicDeviceStorage storage = new MachBasicDeviceStorage(communicator, app.getMotorhome());
            DeviceStorageFactory storageFactory = new DeviceStorageFactory(database, storage);
            this.bleScanner = new BleScanner(app, bleGattService, settingsProvider);
            // Periodic scanning starts here and is stopped by shutdownBleScanner during shutdown.
            this.bleScanner.startPeriodicScan();
            logger.debug("initializing device factory");
            DeviceFactory deviceFactory = new DeviceFactory(
                    userId,
                    communicator,
                    configIndex,
                    deviceFinder,
                    storageFactory,
                    bleScanner,
                    5000L,
                    stmVersion,
                    linuxVersionReleaseDate,
                    this.dataStore);

            ReleaseChannel releaseChannel = versions.getReleaseChannel();
            // The listener is added on every initialization, but a location fetch is requested
            // only when location permission is granted.
            locationProvider.addListener(this);
            if (BlePermissions.hasLocationPermission(context)) {
                locationProvider.fetchPhoneLocation();
            }

            storageController = new StorageControllerImpl(deviceInfoProvider, deviceRegistry, this.dataStore);
            DeviceLoader deviceLoader = new DeviceLoader(deviceFactory, RetryPolicy.AccessLevel.BASIC, null, this.dataStore);
            DefaultDeviceScanner deviceScanner = new DefaultDeviceScanner(deviceLoader, driverConfig.toJsonString(), this.dataStore);
            deviceController = new DeviceControllerImpl(
                    deviceInfoProvider,
                    settingsProvider,
                    configIndex,
                    deviceFactory,
                    deviceScanner,
                    false,
                    referenceTime,
                    this.dataStore);

            // Falls back to an empty map when the config failed to parse or has no "system" entry,
            // so MachController always gets a non-null system config.
            ConfigMap systemConfig = new ConfigMap();
            if (deviceConfig != null && deviceConfig.containsKey("system")) {
                systemConfig = (ConfigMap) deviceConfig.get("system");
            }

            machController = new MachController(
                    userId,
                    configIndex,
                    deviceController,
                    storageController,
                    new DeviceSettingsHandler(communicator, database, userId),
                    deviceConfig,
                    systemConfig,
                    remoteManager,
                    deviceInfoProvider,
                    this.dataStore);

            logger.debug("creating UiController");
            uiController = new MachUiControllerImpl(
                    deviceInfoProvider,
                    machController,
                    Collections.singletonList(updateHandler),
                    userId,
                    versions.getVersion(),
                    versions.getOsReleaseDate(),
                    releaseChannel,
                    this.dataStore);

            // Handlers of all four controllers are registered before any of them is initialized.
            // Initialization then runs storage, mach and UI in that order, and the device
            // controller last, and only when the version check passed.
            storageController.registerHandlers();
            deviceController.registerHandlers();
            machController.registerHandlers();
            uiController.registerHandlers();

            logger.debug("initializing StorageController");
            storageController.initialize();

            logger.debug("initializing Mach");
            machController.initialize();

            logger.debug("initializing UiController");
            uiController.initialize();

            if (stmVersionValid) {
                logger.debug("STM version {} is valid", stmVersion);
                logger.debug("initializing DeviceController");
                deviceController.initialize();

                // After devices start, a status marker is pushed through the mach controller and a
                // device sample is triggered with an empty array. The callback only logs the
                // outcome.
                machController.processMessage(new StatusMarker());

                Motorhome motorhome = app.getMotorhome();
                if(motorhome != null) {
                    motorhome.sampleDevices(new JSONArray(), new Callback<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject data) {
                            Log.d(TAG, "Device sample executed successfully.");
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            Log.e(TAG, "Error triggering device sample!", throwable);
                        }
                    });
                }
            } else {
                // The device controller stays uninitialized and the condition is recorded to
                // Crashlytics, yet initialized still becomes true below, so the backend treats the
                // API as ready.
                String error = "STM version is not valid! Will not start DeviceController. MACH BASIC needs to be updated before we can continue! MACH: " + userId;
                logger.trace(error);

                Exception exception = new Exception(error);
                FirebaseCrashlytics.getInstance().recordException(exception);
            }
            initialized = true;
        } catch (Throwable t) {
            // Any failure tears down whatever was built so far, so a later connect event can retry
            // from a clean state; initializing is cleared below on both paths.
            Log.e(TAG, "Failed to initialize MachBasicAPI component.", t);
            FirebaseCrashlytics.getInstance().recordException(t);
            shutdown();
            initialized = false;
        }
        initializing = false;
    }

    private boolean isInitialized() {
        return initialized;
    }

    /**
     * Connection object handed to the base API. The constructor stacks BleCommunicator,
     * MuxProtocol, DlpProtocol and QueueCommunicator under a UartDeviceCommunicator, whose
     * connection listener drives initialization and shutdown of the outer API through
     * onConnectionChanged.
     */
    private static class MachBasicBackend extends CloudConnection {
        private final LogcatLoggerFactory logger;
        private final BoundedExecutor executor;
        private final BleCommunicator deviceSettings;
        private final BleGattService deviceInfo;
        private final UartDeviceCommunicator communicator;
        private final MachRepository database;
        private UpdateHandler updateHandler;
        private Listener<LoadingMessage> statusCallback;
        private MachBasicApi api;

        public MachBasicBackend(Context context, MachRepository database, String userId, String registeredDeviceAddress) {
            // Runs both initApi and connectOnce, so initialization and connection attempts are
            // handed off the caller's thread.
            this.executor = new BoundedExecutor(1L);
            this.database = database;
            LogcatLoggerFactory dataStore = new LogcatLoggerFactory();
            MachApp app = (MachApp) context.getApplicationContext();
            this.logger = dataStore;
            this.deviceSettings = new BleCommunicator(app, context, registeredDeviceAddress);
            this.deviceInfo = deviceSettings.getBleService();
            MuxProtocol muxProtocol = new MuxProtocol(deviceSettings, 244, dataStore);
            DlpProtocol dlpProtocol = new DlpProtocol(muxProtocol, dataStore);
            QueueCommunicator queueCommunicator = new QueueCommunicator(dlpProtocol, deviceSettings, 1000L, dataStore);
            this.communicator = new UartDeviceCommunicator(queueCommunicator, dataStore);
            this.communicator.registerListener(connected -> onConnectionEvent(userId, registeredDeviceAddress, context, connected));
        }

        /**
         * Returns the type string of the stored record, which the caller treats as the device JSON
         * text; null means no record.
         */
        private String findDeviceData(String machId) {
            DeviceInfo deviceInfo = database.getJsonRecord(machId);
            if (deviceInfo == null){
                return null;
            }
            return deviceInfo.getType();
        }

        /**
         * A disconnect always dispatches false first. After that, an initializing API only logs;
         * an initialized one shuts down on disconnect or re-announces true on connect; otherwise a
         * connect with a non-null registered address queues initApi. Example: the first connect
         * after startConnecting finds neither flag set and starts initialization.
         */
        private void onConnectionChanged(boolean connected, String userId, String registeredDevice, Context context) {
            Log.i(TAG, "Received onConnectionChanged event in MACH-BASIC API. Connected: " + connected);
            if (!connected) {
                eventQueue.dispatch(new BoolResult(false));
            }
            if (api.initializing) {
                Log.i(TAG, "MACH BASIC is initializing...");
            } else if (api.isInitialized()) {
                if (!connected) {
                    Log.i(TAG, "Shutting down MACH BASIC API, because disconnect event arrived.");
                    api.shutdown();
                } else {
                    eventQueue.dispatch(new BoolResult(true));
                    Log.i(TAG, "Connect event came and MACH BASIC is initialized.");
                }
            } else if (registeredDevice != null) {
                if (connected) {
                    executor.execute(() -> initApi(context, userId, registeredDevice));
                } else {
                    Log.e(TAG, "Disconnected event came when MACH BASIC API is not initialized and registered device address is " + registeredDevice);
                }
            } else {
                Log.e(TAG, "Registered device is NULL! Cannot initialize MachBasicAPI!");
            }
        }

        /**
         * Shuts down first so that components left from an earlier run are released before
         * initComponents rebuilds them. True is dispatched only when initialization finished.
         */
        private void initApi(Context context, String userId, String registeredDevice) {
            Log.d(TAG, "Shutting down MACH BASIC API if instance is initialized...");
            api.shutdown();

            Log.d(TAG, "Initializing MACH BASIC API...");
            api.initComponents(
                    context,
                    communicator,
                    deviceInfo,
                    deviceSettings,
                    userId,
                    registeredDevice,
                    logger);

            if (api.isInitialized()) {
                Log.d(TAG, "MACH BASIC API initialized. Firing connection change event now.");
                eventQueue.dispatch(new BoolResult(true));
            }
        }

        private void onConnectionEvent(String userId, String registeredDevice, Context context, boolean connected) {
            onConnectionChanged(connected, userId, registeredDevice, context);
        }

        /**
         * An IllegalStateException from connect while a connect is already running is logged and
         * swallowed; other exceptions propagate.
         */
        private void connectOnce() {
            try {
                Log.d(TAG, "Trying to connect in MachBasicAPI");
                communicator.connect();
            } catch (IllegalStateException e) {
                Log.w(TAG, "Connect called while connecting!");
            }
        }

        public void disconnectCommunicator() {
            communicator.reset();
        }

        @Override
        public void connect() {
            if (statusCallback != null) {
                deviceSettings.removeStatusListener(statusCallback);
            }
        }

        /**
         * Stops the API components first, then resets and disconnects the communicator; the result
         * is that of disconnect.
         */
        @Override
        public boolean close() {
            api.shutdown();
            disconnectCommunicator();
            return communicator.disconnect();
        }

        @Override
        public ConnectionInfo.ConnectionState getState() {
            return new ConnectionInfo.ConnectionState(communicator.isConnected(), "Bluetooth");
        }

        @Override
        public Transport.ConnectionType getType() {
            return Transport.ConnectionType.BLUETOOTH;
        }

        @Override
        public boolean isEnabled() {
            return communicator.isConnected();
        }

        @Override
        public void sendWithTimeout(JSONObject request, long timeoutMs, Callback<JSONObject> callback) {
            send(request, callback);
        }

        /**
         * The request must carry a "type" string and a "content" object; content is converted to a
         * ConfigMap for UpdateHandler. Every failure, including missing keys or an unset handler,
         * reaches callback.onError instead of being thrown. Null result data is treated as an
         * error, and other data is serialized and reparsed into a JSONObject.
         */
        @Override
        public void send(JSONObject request, Callback<JSONObject> callback) {
            try {
                if (updateHandler == null) {
                    IllegalStateException e = new IllegalStateException("MachBasicBackend not initialized!");
                    throw e;
                }
                String type = request.getString("type");
                ConfigMap content = convertJsonObject(request.getJSONObject("content"));
                updateHandler.sendRequest(type, content, new Callback<ConfigMap>() {
                    @Override
                    public void onSuccess(ConfigMap data) {
                        if (data == null) {
                            onError(new IllegalStateException("No stored detected devices JSON on MACH!"));
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject(data.toJsonString());
                            callback.onSuccess(json);
                        } catch (Throwable t) {
                            onError(t);
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        callback.onError(throwable);
                    }
                });
            } catch (Throwable t) {
                callback.onError(t);
            }
        }

        @Override
        public void request(JSONObject request, Callback<JSONObject> callback) {
            // Always fails through the callback; no request is sent.
            callback.onError(new IllegalArgumentException("System changes are not supported on MACH-basic!"));
        }

        @Override
        public void post(JSONObject message, Callback<JSONObject> callback) {
            send(message, callback);
        }

        /**
         * Clears the stored listener whatever callback is passed, and detaches the passed one from
         * the BLE side.
         */
        @Override
        public void removeListener(Listener<LoadingMessage> callback) {
            statusCallback = null;
            deviceSettings.removeStatusListener(callback);
        }

        /**
         * Keeps at most one status listener: the previous one is detached before the new one is
         * stored and attached. The bootloader branch of initComponents reads the stored listener.
         */
        @Override
        public void addListener(Listener<LoadingMessage> callback) {
            Listener<LoadingMessage> oldListener = statusCallback;

            if(deviceSettings != null){
                if (oldListener != null) {
                    deviceSettings.removeStatusListener(oldListener);
                }
                statusCallback = callback;
                deviceSettings.addStatusListener(callback);
            }
        }

        @Override
        public void startConnecting() {
            if (!isEnabled()) {
                executor.execute(this::connectOnce);
            }
        }

        void setApi(MachBasicApi api) {
            this.api = api;
        }

        void setUpdateHandler(UpdateHandler updateHandler) {
            this.updateHandler = updateHandler;
        }
    }

    /**
     * Each shutdown step reports a Boolean through its callback. A component that was never
     * created counts as success, so shutdown works before, during or after a partial
     * initialization.
     */
    private void shutdownCommunicator(Callback<Boolean> callback) {
        if (communicator != null) {
            logger.debug("shutting down DeviceCommunicator");
            callback.onSuccess(communicator.shutdown());
        } else {
            callback.onSuccess(true);
        }
    }

    private void shutdownUiController(Callback<Boolean> callback) {
        if (uiController != null) {
            logger.debug("shutting down UiController");
            uiController.shutdown(callback);
        } else {
            callback.onSuccess(true);
        }
    }

    /**
     * Errors while stopping devices are logged and reported as success, so one failing step does
     * not stop the remaining steps.
     */
    private void shutdownDeviceController(Callback<Boolean> callback) {
        try {
            if (deviceController != null) {
                logger.debug("shutting down DeviceController");
                deviceController.requestShutdown();
                deviceController.stopDevices(callback);
            } else {
                callback.onSuccess(true);
            }
        } catch (Throwable t) {
            logger.debug("Error shutting down DeviceController.", t);
            callback.onSuccess(true);
        }
    }

    private void shutdownMach(Callback<Boolean> callback) {
        if(machController != null) {
            logger.debug("shutting down Mach");
            machController.shutdown(callback);
        } else {
            callback.onSuccess(true);
        }
    }

    private void shutdownStorage(Callback<Boolean> callback) {
        if(storageController != null) {
            logger.debug("shutting down StorageController");
            storageController.shutdown(callback);
        } else {
            callback.onSuccess(true);
        }
    }

    /**
     * Location updates are stopped unconditionally and always report success.
     */
    private void shutdownLocation(Callback<Boolean> callback) {
        locationProvider.stopUpdates();
        callback.onSuccess(true);
    }

    /**
     * Reports whatever stopScan returns, so a false result shows up in shutdown's failed-task
     * list.
     */
    private void shutdownBleScanner(Callback<Boolean> callback) {
        if(bleScanner != null) {
            logger.debug("shutting down BasicBleScanner");
            callback.onSuccess(bleScanner.stopScan());
        } else {
            callback.onSuccess(true);
        }
    }

    /**
     * Recursively converts nested arrays and objects; other values, including JSONObject.NULL, are
     * added unchanged. Example: [1, {"a":[2]}] becomes a ConfigList holding 1 and a ConfigMap
     * whose "a" is a ConfigList holding 2. Checked JSON exceptions are rethrown as
     * RuntimeException.
     */
    public static ConfigList convertJsonArray(JSONArray jsonArray) {
        try {
            ConfigList configArray = new ConfigList();
            for (int i = 0; i < jsonArray.length(); i++) {
                Object o = jsonArray.get(i);
                if (o instanceof JSONObject) {
                    configArray.add(convertJsonObject((JSONObject) o));
                } else if (o instanceof JSONArray) {
                    configArray.add(convertJsonArray((JSONArray) o));
                } else {
                    configArray.add(o);
                }
            }
            return configArray;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    /**
     * Same recursion as convertJsonArray for objects; entries are put in the order the keys()
     * iterator returns them.
     */
    public static ConfigMap convertJsonObject(JSONObject jsonObject) {
        try {
            ConfigMap configObject = new ConfigMap();
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object o = jsonObject.get(key);
                if (o instanceof JSONObject) {
                    configObject.put(key, convertJsonObject((JSONObject) o));
                } else if (o instanceof JSONArray) {
                    configObject.put(key, convertJsonArray((JSONArray) o));
                } else {
                    configObject.put(key, o);
                }
            }
            return configObject;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    /**
     * Dispatcher shared between the backend's send and the UI controller. It turns incoming update
     * messages into value and notification events, and routes outgoing requests.
     */
    private class UpdateHandler extends ApiDispatcher {
        private final NotificationRequestProcessor parser;

        public UpdateHandler(Logger2 logger, SessionConnector deviceRegistry, BoundedExecutor deviceInfoProvider) {
            super(new SingleLoggerFactory(logger));
            this.parser = new NotificationRequestProcessor(deviceRegistry, deviceInfoProvider);
        }

        @Override
        public void handleMessage(ConfigMap message) {
            // A null type makes the switch throw NullPointerException, and an unknown type throws
            // IllegalArgumentException.
            String type = (String) message.get("type");
            switch (type) {
                // Only entries that carry a "status" key become updates, and the whole batch is
                // delivered in one call, even when it is empty. Example:
                // [{device:"a",status:1},{device:"b"}] yields one update for "a".
                case "values":
                    ConfigList jsonArray = (ConfigList) message.get("values");
                    List<Pair<String, PropertyValue>> updates = new ArrayList<>(jsonArray.size());
                    for (int i = 0; i < jsonArray.size(); i++) {
                        ConfigMap jsonObject = (ConfigMap) jsonArray.get(i);
                        String device = (String) jsonObject.get("device");
                        if (jsonObject.containsKey("status")) {
                            Object status = jsonObject.get("status");
                            Pair<String, PropertyValue> update = new Pair<>(device, new PropertyValue(status));
                            updates.add(update);
                        }
                    }
                    notifyValueEvents(updates);
                    break;
                // A message without "content" is ignored, and no notification event fires.
                case "notifications":
                    ConfigList contentJson = (ConfigList) message.get("content");
                    if (contentJson != null) {
                        List<Notification> notificationList = NotificationRequestProcessor.convertToNotifications(contentJson);
                        notifyNewNotifications(notificationList);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Invalid update type: " + type);
            }
        }

        /**
         * Only the exact type "notification" goes to the notification processor; every other type
         * is passed to the dispatcher's UI request handling.
         */
        public void sendRequest(String requestType, ConfigMap content, Callback<ConfigMap> callback) {
            if ("notification".equals(requestType)) {
                parser.handleRequest(content, callback);
            } else {
                handleUiRequest(requestType, content, callback);
            }
        }

        @Override
        public boolean isConnected4() {
            return true;
        }
    }

    @Override
    public ConnectionInfo.ConnectionState getConnectionStatus() {
        return backend.getState();
    }

    @Override
    public Transport.ConnectionType getConnectionType() {
        return backend.getType();
    }

    /**
     * Reports only when a telemetry reporter exists. Distance comes from kilometres times 1000 and
     * is measured from the last reported point, not the last fix. Example: a 30 m move 60 s after
     * the last report is dropped, while the same move after 121 s is reported.
     */
    @Override
    public void onEvent(LocationController.Coordinates coordinates) {
        if(remoteManager != null){
            double latitude = coordinates.getLatitude();
            double longitude = coordinates.getLongitude();

            double distanceM = GeoDistance.distanceKm(latitude, longitude, lastLatitude, lastLongitude) * 1000;

            long nowMs = System.currentTimeMillis();
            if(distanceM >= 50 || (lastUpdateTime + MIN_LOCATION_INTERVAL_MS < nowMs)){
                lastLatitude = latitude;
                lastLongitude = longitude;
                lastUpdateTime = nowMs;

                List<String> valueIds = Arrays.asList(
                        ValueConfigs.ValueId.GPS_LATITUDE.toString(),
                        ValueConfigs.ValueId.GPS_LONGITUDE.toString());

                List<Value<?>> values = Arrays.asList(
                        new Value<>(lastLatitude),
                        new Value<>(lastLongitude));

                remoteManager.logValueChanges(userId, valueIds, values);
            }
        }
    }

    /**
     * Shuts down all components.
     */
    public void shutdown() {
        logger.debug("shutting down components");
        // The order is fixed: communicator first, then UI, device, mach, storage, location and
        // scanner. Indices in failedTasks match positions in this list, so a false from the
        // scanner step records 6.
        List<AsyncTasks.AsyncJob<Boolean>> jobs = Arrays.asList(
                this::shutdownCommunicator,
                this::shutdownUiController,
                this::shutdownDeviceController,
                this::shutdownMach,
                this::shutdownStorage,
                this::shutdownLocation,
                this::shutdownBleScanner
        );

        // Both callback paths count down once, and the wait is capped at five seconds. On timeout
        // or interruption, initialized is left unchanged.
        CountDownLatch latch = new CountDownLatch(1);

        List<Integer> failedTasks = new ArrayList<>();
        AsyncTasks.collectInOrder(jobs, new Callback<List<Boolean>>() {
            @Override
            public void onSuccess(List<Boolean> results) {
                for (int i = 0; i < results.size(); i++) {
                    Boolean success = results.get(i);
                    if (!success) {
                        synchronized (failedTasks) {
                            failedTasks.add(i);
                        }
                    }
                }
                latch.countDown();
            }

            @Override
            public void onError(Throwable throwable) {
                logger.error("Exception while shutting down MACH-basic!", throwable);
                latch.countDown();
            }
        });

        try {
            if (!latch.await(5, TimeUnit.SECONDS)) {
                throw new TimeoutException("Shutdown timed out!");
            }
            logger.debug("shutdown successful!");
            initialized = false;
        } catch (InterruptedException e) {
            logger.error("Latch interrupted!", e);
        } catch (TimeoutException e) {
            logger.trace("Failed to shutdown MACH-basic in the specified timeout!");
        }

        // Reads the failed indices after the wait; additions are made under the list's lock from
        // the callback thread.
        if (!failedTasks.isEmpty()) {
            logger.info("the following tasks failed to shutdown properly: {}", failedTasks);
        }
    }

    @Override
    public void attachActivity(Activity mainActivity) {
        super.attachActivity(mainActivity);
    }
}
