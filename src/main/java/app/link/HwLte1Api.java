/*
 * Connects to a machine over Bluetooth LE and, once it is connected, configures the protocol link
 * so requests and pushed updates can flow. The nested BluetoothApi builds the BLE communicator,
 * wraps it in a DeviceLink and hands itself to the base class as the connection. It reacts to
 * connection changes and, on a connect while not yet initialized, runs the owner's initialize on
 * its own executor. initialize reads device and driver JSON from an asset and the repository,
 * builds a configuration with MachConfigCodec and loads it into the DeviceLink. PushUpdateHandler
 * turns pushed "values" and "notifications" messages into events. The outer initializing and
 * initialized flags are read by BluetoothApi, so setOwner must run before any connection event is
 * handled.
 */
package app.link;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import app.ble.BasicBleCommunicator;
import app.callback2.Callback;
import app.codec.MachConfigCodec;
import app.config.ReleaseChannel;
import connection.ConnectionInfo;
import app.device3.PropertyValue;
import app.device3.Transport;
import app.json.BoolResult;
import events.Listener;
import logging2.LogcatLoggerFactory;
import logging3.Logger2;
import logging3.LoggerFactory;
import app.mach.BaseMachAPI;
import app.pelrevo.CloudConnection;
import app.messages.LoadingMessage;
import app.model.DeviceInfo;
import app.model.DeviceInfo2;
import notification.Notification;
import notification.NotificationSubtype;
import notification.NotificationType;
import app.protocol2.HwLte1ProtocolCommunicator;
import app.shell.ActivityBinder;
import app.telemetry.upload.LogUploader;
import util.Pair;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.misarex.app.MachApp;
import com.misarex.app.database.MachRepository;
import com.misarex.app.ui.activity.MainActivity;
import analytics.AssetReader;
import task.scheduler.BoundedExecutor;
import task.scheduler.Scheduler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HwLte1Api extends BaseMachAPI {
    /**
     * Log tag shared by the outer class and both nested classes.
     */
    private static final String TAG = "d";

    private final Context context;
    private final MachApp app;
    private final BoundedExecutor executor;
    private final MachRepository database;
    private final String machId;
    private final String deviceAddress;
    private final Scheduler repository;
    private final BluetoothApi innerApi;
    private final LoggerFactory loggerFactory;
    private final Logger2 logger;
    private final LogUploader settings;
    private ActivityBinder activityBinder;
    /**
     * Set by attachActivity and passed to activityBinder.bind when a binder exists.
     */
    private MainActivity mainActivity;
    /**
     * Becomes true only at the end of a fully successful initialize, and false when initialize
     * fails on a null processor or a thrown error.
     */
    private boolean initialized = false;
    /**
     * True while initialize runs, so handleConnectionChanged drops connection events instead of
     * starting a second initialization.
     */
    private boolean initializing = false;

    /**
     * The connection object given to the base class. It owns the DeviceLink and the BLE
     * communicator, forwards requests to the DeviceLink with fixed or caller-given timeouts, and
     * reports connection changes back to its owner.
     */
    private static class BluetoothApi extends CloudConnection {
        private final DeviceLink processor;
        private final BasicBleCommunicator deviceContext;
        /**
         * Created with a bound of 1; both connect attempts (tryConnect) and initialization
         * (initializeAndNotify) are queued here rather than run on the caller's thread.
         */
        private final BoundedExecutor executor = new BoundedExecutor(1);
        private final MachRepository database;
        /**
         * Set through setOwner after construction; handleConnectionChanged, initializeAndNotify
         * and close dereference it.
         */
        private HwLte1Api owner;
        /**
         * The one UI state listener registered through addListener, kept so it can be detached
         * when replaced or cleared.
         */
        private Listener<LoadingMessage> uiHandler;

        /**
         * Builds the chain BasicBleCommunicator, then HwLte1ProtocolCommunicator, then DeviceLink,
         * each one wrapping the previous, with one logcat logger factory shared by the protocol
         * layers.
         */
        public BluetoothApi(Context context, MachRepository database, String machId, String deviceAddress, byte[] encodedPublicKey, Transport.ConnectionType type) {
            LoggerFactory loggerFactory = new LogcatLoggerFactory();
            MachApp machApp = (MachApp) context.getApplicationContext();
            deviceContext = new BasicBleCommunicator(machApp, context, deviceAddress);
            HwLte1ProtocolCommunicator ibleProcessor = new HwLte1ProtocolCommunicator(deviceContext, machId, encodedPublicKey, type, loggerFactory);
            this.processor = new DeviceLink(ibleProcessor, machApp.getEventLog(), encodedPublicKey, type, loggerFactory);
            this.database = database;
            // The listener is registered before the owner is set, so a connection event arriving
            // before setOwner would reach handleConnectionChanged with a null owner.
            processor.addListener(connected -> onProcessorConnectionChanged(machId, deviceAddress, context, connected));
        }

        /**
         * Returns the stored record's type string, or null when the repository has no record for
         * this machine; initialize parses a non-null result as the devices JSON in place of the
         * asset default.
         */
        private String lookupReleaseType(String machId) {
            DeviceInfo jsonRecord = database.getJsonRecord(machId);
            if (jsonRecord == null)
                return null;
            return jsonRecord.getType();
        }

        /**
         * Returns the JSON half of the last stored drivers config pair; the integer half is
         * ignored, and null means nothing is stored.
         */
        private JSONObject loadDriversConfig() {
            Pair<Integer, JSONObject> lastDriversConfig = database.getLastDriversConfig2();
            if (lastDriversConfig != null)
                return lastDriversConfig.getSecond();
            return null;
        }

        /**
         * A disconnect always dispatches a false result first, even during initialization. For
         * example, connected true with the owner neither initializing nor initialized and a
         * non-null address queues initializeAndNotify; connected true while initialized only
         * dispatches true; connected false while initialized shuts the owner down.
         */
        private void handleConnectionChanged(boolean connected, String machId, String deviceAddress, Context context) {
            Log.i(TAG, "Received onConnectionChanged event in MACH BASIC LTE API. Connected: " + connected);

            if (!connected)
                eventQueue.dispatch(new BoolResult(false));

            // Events arriving while initialize runs are dropped after the false dispatch above, so
            // a repeated connect cannot queue a second initialization.
            if(owner.initializing) {
                Log.i(TAG, "MACH BASIC LTE is initializing...");
                return;
            }

            if (owner.isInitialized()) {
                if (!connected) {
                    Log.i(TAG, "Shutting down MACH BASIC LTE API, because disconnect event arrived.");
                    owner.shutdown2();
                } else {
                    eventQueue.dispatch(new BoolResult(true));
                    Log.i(TAG, "Connect event came and MACH BASIC LTE is initialized.");
                }
            } else {
                if (deviceAddress != null) {
                    if (connected) {
                        executor.execute(this::initializeAndNotify);
                    } else {
                        Log.e(TAG, "Disconnected event came when HwLte1 API is not initialized and registered device address is " + deviceAddress);
                    }
                } else {
                    Log.e(TAG, "Registered device is NULL! Cannot initialize HwLte1API!");
                }
            }
        }

        /**
         * Runs on this class's executor. Shutting down first releases any activity binder left
         * from an earlier session. The true result is dispatched only if initialize succeeded, so
         * a failed setup leaves listeners without a connected event.
         */
        private void initializeAndNotify() {
            Log.d(TAG, "Shutting down MACH BASIC LTE API if instance is initialized...");
            owner.shutdown2();
            Log.d(TAG, "Initializing MACH BASIC LTE API...");
            owner.initialize(processor, deviceContext);
            if (owner.isInitialized()) {
                Log.d(TAG, "MACH BASIC LTE API initialized. Firing connection change event now.");
                eventQueue.dispatch(new BoolResult(true));
            }
        }

        private void onProcessorConnectionChanged(String machId, String deviceAddress, Context context, boolean connected) {
            handleConnectionChanged(connected, machId, deviceAddress, context);
        }

        /**
         * An IllegalStateException from processor.connect is taken to mean a connect is already
         * under way. It is logged and swallowed so the executor task ends normally.
         */
        private void tryConnect() {
            try {
                Log.d(TAG, "Trying to connect in HwLte1API");
                processor.connect();
            } catch (IllegalStateException e) {
                Log.w(TAG, "Connect called while connecting!");
            }
        }

        void setPushHandler(PushUpdateHandler pushHandler) {
            processor.setValueListener(pushHandler);
        }


        /**
         * Shuts the DeviceLink down; close calls this before disconnecting it.
         */
        public void disconnect() {
            processor.shutdown();
        }

        /**
         * Detaches the stored UI listener from the DeviceLink but keeps the field, so a later
         * addListener detaches it again before registering a new one.
         */
        @Override
        public void connect() {
            Log.d(TAG, "clearUiMessageHandlers() called");
            final Listener<LoadingMessage> uiHandler = this.uiHandler;
            if (uiHandler != null)
                processor.removeStateListener(uiHandler);
        }

        /**
         * Order matters: the owner releases its binder, the DeviceLink is shut down, and the
         * result of its disconnect is returned to the caller.
         */
        @Override
        public boolean close() {
            owner.shutdown2();
            disconnect();
            return processor.disconnect();
        }

        @Override
        public ConnectionInfo.ConnectionState getState() {
            return new ConnectionInfo.ConnectionState(processor.isConnected(), "Bluetooth");
        }

        @Override
        public Transport.ConnectionType getType() {
            return Transport.ConnectionType.BLUETOOTH;
        }

        /**
         * Mirrors the DeviceLink's connected state; startConnecting uses it to skip a connect
         * attempt when already connected.
         */
        @Override
        public boolean isEnabled() {
            return processor.isConnected();
        }

        @Override
        public void sendWithTimeout(JSONObject payload, long timeout, Callback<JSONObject> callback) {
            Log.d(TAG, "processRequest() called with payload: " + payload.toString() + " and timeout " + timeout);
            processor.handleRequest(payload, timeout, callback);
        }

        @Override
        public void send(JSONObject payload, Callback<JSONObject> callback) {
            Log.d(TAG, "processRequest() called with payload: " + payload.toString());
            // Plain sends use a fixed timeout of 5000 in the DeviceLink's units, while request and
            // post use 90000.
            processor.handleRequest(payload, 5000L, callback);
        }

        @Override
        public void request(JSONObject payload, Callback<JSONObject> callback) {
            Log.d(TAG, "processSystemRequest() called with payload: " + payload.toString());
            processor.handleRequest(payload, 90000L, callback);
        }

        /**
         * Clears the stored handler even when the one passed in is a different listener.
         */
        @Override
        public void removeListener(Listener<LoadingMessage> handler) {
            Log.d(TAG, "removeUiMessageHandler() called with handler: " + handler);
            uiHandler = null;
            processor.removeStateListener(handler);
        }

        @Override
        public void post(JSONObject payload, Callback<JSONObject> callback) {
            Log.d(TAG, "sendSignedRequest() called with payload: " + payload.toString());
            processor.handleRequest(payload, 90000L, callback);
        }

        /**
         * Replaces rather than adds: any previously stored listener is removed from the DeviceLink
         * before the new one is stored and registered.
         */
        @Override
        public void addListener(Listener<LoadingMessage> handler) {
            Log.d(TAG, "setUiMessageHandler() called with handler: " + handler);
            Listener<LoadingMessage> uiHandler = this.uiHandler;
            final DeviceLink systemApp = this.processor;
            if (systemApp != null) {
                if (uiHandler != null) {
                    systemApp.removeStateListener(uiHandler);
                }

                this.uiHandler = handler;

                processor.addStateListener(handler);
            }
        }

        /**
         * A connect attempt is scheduled only when isEnabled reports the processor not connected,
         * and it runs on this class's executor.
         */
        @Override
        public void startConnecting() {
            if (!isEnabled())
                executor.execute(this::tryConnect);
        }

        /**
         * Must be called before any connection event is handled; the outer constructor does this
         * right after building the base class.
         */
        void setOwner(HwLte1Api owner) {
            this.owner = owner;
        }
    }

    /**
     * Inner class registered as the DeviceLink's value listener; it reports parsed updates through
     * the enclosing object's notifyValueEvents and notifyNewNotifications.
     */
    class PushUpdateHandler {
        private final Logger2 logger;

        public PushUpdateHandler(Logger2 logger) {
            this.logger = logger;
        }

        /**
         * Entries that cannot be read as strings are logged and skipped, so the result can be
         * shorter than the array.
         */
        private List<String> parseStringList(JSONArray arr) {
            List<String> list = new ArrayList<>();

            for (int i = 0; i < arr.length(); ++i) {
                try {
                    list.add(arr.getString(i));
                } catch (JSONException e) {
                    Log.e(TAG, "Error extracting string from index i " + i, e);
                }
            }

            return list;
        }

        /**
         * Only "values" and "notifications" are accepted. Any other type, a missing key or a
         * failed cast ends in an exception that is rethrown unchanged through sneakyThrow, so a
         * checked JSONException escapes without a throws clause. notifyValueEvents and
         * notifyNewNotifications run only after the whole array has parsed, so a message that
         * fails partway applies nothing.
         */
        public void onUpdate(JSONObject message) {
            try {
                logger.debug("pushValueUpdate() called with message: " + message.toString());
                String updateType = message.getString("type");

                switch (updateType) {
                    case "values":

                        // A "values" key that is not a JSON array makes this cast fail, which
                        // aborts the whole message.
                        JSONArray jsonValues = (JSONArray) message.get("values");

                        List<Pair<String, PropertyValue>> values = new ArrayList<>(jsonValues.length());
                        for (int i = 0; i < jsonValues.length(); ++i) {
                            JSONObject valueObject = (JSONObject) jsonValues.get(i);
                            String deviceName = (String) valueObject.get("device");
                            // Entries without a "status" key are skipped silently; an array of
                            // three objects with one lacking status yields two pairs.
                            if (valueObject.has("status")) {
                                Object status = valueObject.get("status");
                                Pair<String, PropertyValue> pair = new Pair<>(deviceName, new PropertyValue(status));
                                values.add(pair);
                            }
                        }

                        notifyValueEvents(values);
                        break;
                    case "notifications":
                        List<Notification> notificationList = new ArrayList<>();
                        JSONArray notifications = message.getJSONArray("notifications");

                        for (int i = 0; i < notifications.length(); ++i) {
                            JSONObject notificationJSON = notifications.getJSONObject(i);
                            Number notificationId = (Number) notificationJSON.get("id");
                            String msgKey = (String) notificationJSON.get("messageKey");
                            // Notifications without a "type" key are reported as device errors.
                            NotificationType type = NotificationType.NOTIFICATION_TYPE_DEVICE_ERROR;
                            if (notificationJSON.has("type"))
                                type = NotificationType.fromValue(notificationJSON.getString("type"));

                            // messageParams is required; a notification without it throws and
                            // aborts the whole batch.
                            JSONArray msgParams = notificationJSON.getJSONArray("messageParams");

                            List<String> strings = parseStringList(msgParams);
                            // The timestamp is the phone's receive time, not a device time, and
                            // the subtype is always the device-error subtype.
                            Notification notification = new Notification(notificationId.longValue(), System.currentTimeMillis(), type,
                                    NotificationSubtype.NOTIFICATION_SUBTYPE_DEVERR, null, null, msgKey, strings, null);
                            notificationList.add(notification);
                        }

                        notifyNewNotifications(notificationList);
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid update type in pushValueUpdate(): " + updateType);
                }
            } catch (Throwable error) {
                throw sneakyThrow(error);
            }
        }

        // Rethrows any throwable, checked ones included, without declaring it
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * The BluetoothApi built for the base class is read back through getConnection and cast, then
     * wired to this object through setOwner and given a push handler that uses this object's
     * logger.
     */
    public HwLte1Api(Context context, MachRepository database, String machId, String deviceAddress, byte[] encodedPublicKey, Transport.ConnectionType type) {
        super(new BluetoothApi(context, database, machId, deviceAddress, encodedPublicKey, type));

        this.app = (MachApp) context.getApplicationContext();
        this.settings = app.getTelemetryReporter();
        this.innerApi = (BluetoothApi) getConnection();
        this.executor = app.getTaskQueue();
        this.repository = app.getNetworkClient();
        this.database = database;
        this.context = context;
        this.loggerFactory = new LogcatLoggerFactory();
        this.machId = machId;
        this.deviceAddress = deviceAddress;

        logger = loggerFactory.getLogger(HwLte1Api.class);

        innerApi.setOwner(this);
        innerApi.setPushHandler(new PushUpdateHandler(logger));
    }

    /**
     * Builds and applies the device configuration: devices JSON from an asset, replaced by the
     * stored record when present; drivers config from the repository, which is required; release
     * type from the alias, defaulting to production. It then hands the JSON blocks, codec,
     * configuration and MTU to the DeviceLink. Any error thrown along the way is logged and leaves
     * initialized false.
     */
    private void initialize(DeviceLink processor, BasicBleCommunicator communicator) {
        initializing = true;
        try {
            // A null DeviceLink cannot be configured, so the owner is shut down and both flags are
            // reset before returning.
            if (processor == null) {
                Log.e(TAG, "Error initializing MACH BASIC LTE API, processor is null!");
                shutdown2();
                initialized = false;
                initializing = false;
                return;
            }

            logger.trace("Wrong build FLAVOR: machapp, using flavoredDevices from HW-LTE1.");
            String deviceFW = "allConnect/hw-lte1-devices.json";

            String defaultDevFw = AssetReader.readAsset(context, deviceFW);
            JSONTokener devJsonTokener = new JSONTokener(defaultDevFw);
            JSONObject devicesObject = (JSONObject) devJsonTokener.nextValue();
            String devicesFirmware = innerApi.lookupReleaseType(machId);
            if (devicesFirmware != null) {
                devJsonTokener = new JSONTokener(devicesFirmware);
                devicesObject = (JSONObject) devJsonTokener.nextValue();
            } else
                Log.d(TAG, "No stored config in the phone's database. Using default devices.json file.");

                JSONObject driversConfig = innerApi.loadDriversConfig();

            // Without a stored drivers config there is nothing to build the codec from, so the
            // error is recorded with Crashlytics and initialization stops, resetting only
            // initializing.
            if (driversConfig == null) {
                Throwable error = new IllegalStateException("Error fetching drivers.hjson file content from the database!");
                FirebaseCrashlytics.getInstance().recordException(error);
                logger.trace(error.getMessage());
                initializing = false;
                return;
            }

            DeviceInfo2 alias = database.getAlias(machId);
            // Production is used unless a stored alias gives its own release type.
            String releaseType = ReleaseChannel.PRODUCTION.toKey();
            if (alias != null)
                releaseType = alias.getReleaseType();

            JSONObject infoJSON = new JSONObject();
            infoJSON.put("machId", machId);
            infoJSON.put("releaseType", releaseType);
            infoJSON.put("timestamp", System.currentTimeMillis());
            infoJSON.put("version", "2024.10.17");

            // The codec is built from the drivers config and loaded before it constructs the
            // configuration for this machine, release type and devices JSON.
            MachConfigCodec releaseFW = new MachConfigCodec(driversConfig, logger);
            releaseFW.loadConfig();
            JSONObject deviceConfiguration = releaseFW.constructMachConfiguration2(machId, releaseType, devicesObject);

            // The JSON blocks and codec are set on the DeviceLink before applyConfig runs, in the
            // order the code follows.
            processor.setDevicesJson(devicesObject);
            processor.setSettingsJson(driversConfig);
            processor.setInfoJson(infoJSON);
            processor.setPayloadCodec(releaseFW);
            processor.applyConfig(deviceConfiguration);
            // The MTU comes from the communicator's maximum packet size, read after the link is
            // connected.
            processor.setMtu(communicator.getMaxPacketSize());
            app.sendEventWithData(deviceAddress, communicator);
            // Reached only when every step above completed without throwing.
            this.initialized = true;
        } catch (Throwable error) {
            Log.e(TAG, "Error initializing MACH BASIC LTE API", error);
            initialized = false;
        }

        // Clears the flag after both success and a caught error; the two early returns clear it
        // themselves.
        initializing = false;
    }

    private boolean isInitialized() {
        return initialized;
    }

    /**
     * Does nothing when no activity binder has been set.
     */
    public void shutdown2() {
        Log.d(TAG, "shutdown() called in HwLte1API");
        if (activityBinder != null) {
            activityBinder.shutdown();
        }
    }

    @Override
    public ConnectionInfo.ConnectionState getConnectionStatus() {
        return innerApi.getState();
    }

    @Override
    public Transport.ConnectionType getConnectionType() {
        return innerApi.getType();
    }

    /**
     * The cast throws ClassCastException for any activity other than MainActivity; the binder, if
     * present, is rebound to the new activity.
     */
    @Override
    public void attachActivity(Activity activity) {
        super.attachActivity(activity);
        this.mainActivity = (MainActivity) activity;
        if (activityBinder != null) {
            activityBinder.bind(mainActivity);
        }
    }
}
