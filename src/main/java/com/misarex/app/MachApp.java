/*
 * Serves as the process-wide hub: onCreate builds the shared scheduler, bounded executor, HTTP
 * client, repository, backend clients, connection manager and event dispatcher, and getters hand
 * them to the rest of the app. One Motorhome at a time is created by connect2 and dropped by
 * invalidateMotorhome2, with connectionLock guarding the swap. Screen changes go through navigate,
 * which runs hooks for the activity being left and the one being opened, and those hooks start or
 * tear down connection-related work. Started activities are counted to tell RunModeListeners about
 * foreground and background, and a timer aligned to the minute boundary dispatches a DataEvent to
 * minute observers. setCurrentUser has to run before connect2, because the SessionManager that
 * builds the Motorhome only exists after it.
 */
package com.misarex.app;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.LifecycleObserver;

import logging2.LogcatLoggerFactory;
import logging2.RemoteLogFetcher;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.misarex.app.backend.CloudMessagingService;
import com.misarex.app.database.MachRepository;
import com.misarex.app.poi.PoiManager;
import com.misarex.app.poi.PoiServer;
import com.misarex.app.ui.activity.ForceUpdateActivity;
import com.misarex.app.ui.activity.LoadingActivity;
import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.activity.PolicyActivity;

import app.device3.Motorhome;
import app.device3.Transport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import com.google.android.gms.tasks.Task;

import task.scheduler.BoundedExecutor;
import task.scheduler.Cancellable;
import task.scheduler.Scheduler;

import events.EventDispatcher;
import events.Listener;

import app.event.DataEvent;

import app.fenraro.FenraRoManager;

import app.account.Credentials;
import app.analytics.ContentAnalytics;
import app.crypto.AndroidCrypto;
import app.ble.BasicBleCommunicator;
import app.json3.JsonHolder;
import app.pelrevo.PelreVoApi;
import app.pelrevo.PelreVoClient;
import transport.DeviceCommunicator;
import transport.UartCommunicator;
import legacy.LegacyMachVersions;
import app.crypto.CryptoAlgorithm;
import codec.RetryPolicy.AccessLevel;
import app.net.HttpClient;
import app.utils.NetworkMonitor;
import machine.data.MachineData;
import app.model.RegisteredDevice;
import model.MobileEvent;
import app.notify.RunMode;
import app.notify.RunModeListener;
import session.SessionManager;
import sync.DeviceSync;
import app.telemetry.upload.LogUploader;
import app.util.version.VersionUtils;
import app.device4.Version;
import requests.RequestFactory;

import misarex.com.machremote.R;

/*
Main app class, that is main access point to other objects in application
 */
public class MachApp extends Application implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "MachApp";

    /**
     * Monitor held while motorhome is created, replaced or snapshotted in connect2,
     * invalidateMotorhome2 and the MainActivity upload hook.
     */
    private final Object connectionLock = new Object();
    /**
     * Null until connect2 creates one, and set back to null by invalidateMotorhome2 after destroy2
     * runs.
     */
    private Motorhome motorhome = null;
    private FenraRoManager connectionManager;
    private MachRepository database;
    private boolean policyShown = false;
    private boolean mainShown = false;
    private PelreVoClient serverConfig;
    /**
     * Starts as FULL in onCreate; switchHardwareType2 changes it and drops the current motorhome
     * so the next connect2 builds one of the new type.
     */
    private AccessLevel hardwareType;
    /**
     * Null until setCurrentUser; while null, sendEvent drops events and isProducerOrAdmin returns
     * false.
     */
    private Credentials currentUser;
    /**
     * Emptied by the LoadingActivity clean-up hook and in onTerminate.
     */
    private final JsonHolder clearableCache = new JsonHolder();
    private final AtomicBoolean isConnectingInitiated = new AtomicBoolean(false);

    private EventDispatcher<DataEvent, Listener<DataEvent>> eventDispatcher;
    /**
     * Handle returned by the scheduler for the minute timer, cancelled in onTerminate.
     */
    private Cancellable minuteTimer;

    private LifecycleObserver lifecycleObserver = null;
    private BluetoothDevice bluetoothDevice = null;
    private Bundle savedInstanceState = null;
    private boolean updateRequired = false;

    private Scheduler networkClient;
    private BoundedExecutor taskQueue;

    private HttpClient analyticsStore;
    private LogUploader telemetryReporter;

    /**
     * Null after onCreate and rebuilt on every setCurrentUser call, so connect2 depends on a user
     * having been set first.
     */
    private SessionManager sessionManager;

    private NetworkMonitor locationService;
    private PoiServer poiServer = null;

    private PelreVoApi dataRepository;

    /**
     * Replaced each time the MainActivity post hook starts a fetcher, and stopped when leaving
     * MainActivity or in onTerminate.
     */
    private RemoteLogFetcher remoteLogFetcher;
    /**
     * Count of started but not yet stopped activities, where the transitions 0 to 1 and 1 to 0
     * mark foreground and background.
     */
    private int startedActivityCount = 0;
    /**
     * Set from the last stopped activity, so a stop and start caused by a configuration change,
     * such as a rotation, raises no mode change.
     */
    private boolean changingConfigurations = false;

    /**
     * Guarded by its own monitor in addListener, removeListener and notifyListeners.
     */
    private final Set<RunModeListener> listeners = new HashSet<>();

    public int restartCount = -1;

    private final NavigationHooks navigationHooks = new NavigationHooks();

    private String remoteLoggerUrl;

    /**
     * Single instance that is also passed to the connection manager and to each SessionManager.
     */
    private final CryptoAlgorithm eventLog = new AndroidCrypto();

    /**
     * Callback that receives the class being left and the class being opened.
     */
    private interface NavigationHook {
        void onNavigate(Class<?> currentActivity, Class<?> returnActivity);
    }

    /**
     * preHooks are keyed by the class of the activity being left, and postHooks by the class being
     * navigated to. Lookup is by exact class, so a subclass of a listed activity matches no hook.
     */
    private class NavigationHooks {
        private final Map<Class<?>, List<NavigationHook>> preHooks = new HashMap<>();

        private final Map<Class<?>, List<NavigationHook>> postHooks = new HashMap<>();

        public NavigationHooks() {
            // Leaving MainActivity invalidates the updaters and stops any running log fetcher; the
            // second hook drops the motorhome unless the destination is PolicyActivity.
            this.preHooks.put(MainActivity.class, Arrays.asList(new NavigationHook() {
                @Override
                public void onNavigate(Class<?> currentActivity, Class<?> returnActivity) {
                    connectionManager.invalidateUpdaters();

                    // Reads the field once so the null check and stop act on the same fetcher even
                    // if the field is replaced meanwhile.
                    final RemoteLogFetcher fetcher = remoteLogFetcher;
                    if (fetcher != null) {
                        fetcher.stop();
                    }
                }
            }, new NavigationHook() {
                @Override
                public void onNavigate(Class<?> currentActivity, Class<?> returnActivity) {
                    if (returnActivity != PolicyActivity.class) {
                        invalidateMotorhome2();
                    }
                }
            }));

            // Together with the MainActivity hook, moving between MainActivity and PolicyActivity
            // keeps the connection, while any other destination drops it.
            this.preHooks.put(PolicyActivity.class, Arrays.asList(new NavigationHook() {
                @Override
                public void onNavigate(Class<?> currentActivity, Class<?> returnActivity) {
                    if (returnActivity != MainActivity.class) {
                        invalidateMotorhome2();
                    }
                }
            }));

            // Leaving LoadingActivity for anywhere except MainActivity or ForceUpdateActivity
            // drops the motorhome, updaters and cache.
            this.preHooks.put(LoadingActivity.class, Arrays.asList(new NavigationHook() {
                private void cleanUp() {
                    invalidateMotorhome2();
                    connectionManager.invalidateUpdaters();
                    clearableCache.clear();
                }

                @Override
                public void onNavigate(Class<?> currentActivity, final Class<?> returnActivity) {
                    if (!MainActivity.class.equals(returnActivity) && !ForceUpdateActivity.class.equals(returnActivity)) {
                        // The clean-up goes to taskQueue, so navigate does not wait for it and it
                        // may finish after the next activity has started.
                        taskQueue.execute(this::cleanUp);
                    }
                }
            }));

            // Opening MainActivity runs the upload, sync and messaging setup below, on the thread
            // that called navigate and before the intent is sent.
            this.postHooks.put(MainActivity.class, Arrays.asList(new NavigationHook() {
                // Collects every machId seen by this hook instance; entries are only ever added.
                private final Set<String> seenKeys = new HashSet<>();

                private void uploadDataToServer() {
                    String machId;
                    String mVersion;
                    final Motorhome currentMotorhome;

                    // The motorhome, its config and machId are checked and copied under the lock,
                    // so the work below uses a consistent reference even if another thread
                    // invalidates the field. Any null among them ends the upload.
                    synchronized (connectionLock) {
                        if (motorhome == null) {
                            return;
                        }
                        final MachineData mcData = motorhome.getConfig();
                        if (mcData == null) {
                            return;
                        }
                        machId = mcData.getMachId();
                        if (machId == null) {
                            return;
                        }
                        seenKeys.add(machId);
                        mVersion = mcData.getVersion();
                        currentMotorhome = motorhome;
                    }

                    // Device sync and the remote log fetcher run only for FULL hardware.
                    if (getHardwareType() == AccessLevel.FULL) {
                        // start sync client
                        new DeviceSync(currentMotorhome, dataRepository).run();

                        // start remote log fetcher
                        if (currentMotorhome.getProtocol() != Transport.ConnectionType.LTE
                                && VersionUtils.isAtLeast(mVersion, Version.V0_11_2.toString())) {
                            // A fetcher starts only when the connection is not LTE and
                            // VersionUtils.isAtLeast accepts mVersion against V0_11_2, so a device
                            // reporting 0.11.1 is skipped; the new fetcher replaces the field
                            // without stopping an earlier one here.
                            remoteLogFetcher = new RemoteLogFetcher(currentMotorhome, dataRepository, networkClient);
                            remoteLogFetcher.start();
                        } else {
                            Log.i(TAG, "Connection type is LTE or version is lower than 0.11.2. Remote log fetcher will not be used.");
                        }
                    }

                    // For any type other than DEMO, the messaging token is requested
                    // asynchronously and sent from onTokenReceived once the task completes.
                    if (getHardwareType() != AccessLevel.DEMO) {
                        Log.d(TAG, "About to initialize CloudMessagingService.");
                        final CloudMessagingService messagingService = new CloudMessagingService(serverConfig);
                        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
                                (Task<String> task) -> onTokenReceived(messagingService, task)
                        );
                    }
                }

                // A failed token task is logged and nothing is sent to the backend.
                private static void onTokenReceived(CloudMessagingService messagingService, Task<String> task) {
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "getInstanceId failed", task.getException());
                        return;
                    }
                    final String token = task.getResult();
                    Log.d(TAG, "getInstanceId() result - token received");
                    messagingService.sendPhoneIdToken(token);
                    Log.i(TAG, "Sent phoneID token to backend server.");
                }

                @Override
                public void onNavigate(Class<?> currentActivity, Class<?> returnActivity) {
                    uploadDataToServer();
                }
            }));
        }

        /**
         * Hooks run in the order given to Arrays.asList, and an exception from one stops the ones
         * after it.
         */
        private void runHooks(List<NavigationHook> hooks, Class<?> currentActivity, Class<?> returnActivity) {
            for (NavigationHook hook : hooks) {
                hook.onNavigate(currentActivity, returnActivity);
            }
        }

        /**
         * The order is fixed: pre hooks for the current class, then post hooks for the
         * destination, then the intent is built and started, and finally the current activity
         * finishes.
         */
        public void navigate(Activity currentActivity, Class<?> returnActivity, Map<String, Object> parameters) {
            final Class<?> currentActivityClass = currentActivity.getClass();

            if (preHooks.containsKey(currentActivityClass)) {
                runHooks(preHooks.get(currentActivityClass), currentActivityClass, returnActivity);
            }

            if (postHooks.containsKey(returnActivity)) {
                runHooks(postHooks.get(returnActivity), currentActivityClass, returnActivity);
            }

            final Intent intent = new Intent(currentActivity, returnActivity);

            // String and Integer values use their typed Bundle setters before the generic
            // Serializable branch. A null value matches no branch, so it reaches the else branch,
            // where value.getClass() throws NullPointerException.
            if (parameters != null && !parameters.isEmpty()) {
                final Bundle bundle = new Bundle();
                for (final String key : parameters.keySet()) {
                    final Object value = parameters.get(key);
                    if (value instanceof String) {
                        bundle.putString(key, (String) value);
                    } else if (value instanceof Integer) {
                        bundle.putInt(key, (Integer) value);
                    } else if (value instanceof Serializable) {
                        bundle.putSerializable(key, (Serializable) value);
                    } else {
                        throw new IllegalArgumentException("Unsupported parameter type: " + value.getClass());
                    }
                }
                intent.putExtras(bundle);
            }
            // NEW_TASK with CLEAR_TASK leaves the new activity as the only one in its task, and
            // the current activity is finished as well.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            currentActivity.finish();
        }
    }

    /**
     * Runs on the scheduler every minute and fans a fresh DataEvent out to all minute observers.
     */
    private void onMinuteTick() {
        eventDispatcher.dispatch(new DataEvent());
        Log.d(TAG, "minute timer executed");
    }

    /**
     * Listeners are copied under the lock and called outside it, so a callback can add or remove
     * listeners without a ConcurrentModificationException or blocking other threads.
     */
    private void notifyListeners(final RunMode mode) {
        final Collection<RunModeListener> targets;
        synchronized (listeners) {
            targets = new ArrayList<>(listeners);
        }

        for (final RunModeListener listener : targets) {
            listener.onModeChanged(mode);
        }
    }

    public FenraRoManager getConnectionManager() {
        return connectionManager;
    }

    public AccessLevel getHardwareType() {
        return this.hardwareType;
    }

    public LogUploader getTelemetryReporter() {
        return telemetryReporter;
    }

    public Motorhome getMotorhome() {
        return motorhome;
    }

    public NetworkMonitor getLocationService() {
        return locationService;
    }

    public PoiServer getPoiServer() {
        return this.poiServer;
    }

    /**
     * Returns a new PoiManager on each call, all wrapping the same poiServer.
     */
    public PoiManager getPoiManager() {
        return new PoiManager(this.poiServer);
    }

    public Scheduler getNetworkClient() {
        return networkClient;
    }

    /**
     * Reads from the same private preferences file that setBooleanPreference writes, returning
     * false for an absent key.
     */
    public boolean getBooleanPreference(String key) {
        final SharedPreferences settings = this.getSharedPreferences("MACH_APP_SHARED_PREFERENCES", MODE_PRIVATE);
        return settings.getBoolean(key, false);
    }

    public Credentials getCurrentUser() {
        return currentUser;
    }

    public void addListener(final RunModeListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(final RunModeListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void addMinuteObserver(Listener<DataEvent> observer) {
        eventDispatcher.addListener(observer);
    }

    public void removeMinuteObserver(Listener<DataEvent> observer) {
        eventDispatcher.removeListener(observer);
    }

    public void setBluetoothDevice(BluetoothDevice device) {
        this.bluetoothDevice = device;
    }

    public void setMainShown() {
        this.mainShown = true;
    }

    public void incrementRestartCount() {
        this.restartCount++;
    }

    public void setSavedInstanceState(Bundle bundle) {
        this.savedInstanceState = bundle;
    }

    /*
    Invalidates the current motorhome instance
     */
    public void invalidateMotorhome2() {
        Log.i(TAG, "invalidateMotorhome()");
        // Any Throwable from destroy2 is only logged; in that case motorhome keeps its old value
        // and setStoredValues is not called.
        try {
            synchronized (this.connectionLock) {
                if (this.motorhome != null) {
                    this.motorhome.destroy2();
                    this.motorhome = null;
                    connectionManager.setStoredValues(null);
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "Error invalidating motorhome!", e);
        }
    }

    /**
     * Role matching ignores case, and a null role gives false because equalsIgnoreCase(null)
     * returns false.
     */
    public boolean isProducerOrAdmin() {
        if (this.currentUser == null) {
            return false;
        }
        return "producer".equalsIgnoreCase(this.currentUser.getRole()) || "admin".equalsIgnoreCase(this.currentUser.getRole());
    }

    /**
     * The event name is the enum name with a prefix; for example LTE becomes "ANDROID_LTE", and
     * the firmware version is the value.
     */
    public void sendConnectionEvent(Transport.ConnectionType connectionType, String mVersion) {
        String type = "ANDROID_" + connectionType.name();
        sendEvent(MobileEvent.EventType.CONNECTION_TYPE, type, mVersion);
    }

    /**
     * Events are silently dropped when no user is set or the user id is null or empty; note that
     * logMobileEvent takes the value before the type and name.
     */
    public void sendEvent(MobileEvent.EventType type, String name, String value) {
        if (currentUser == null) {
            return;
        }

        final String accountId = currentUser.getUserId();

        if (accountId == null || accountId.isEmpty()) {
            return;
        }

        telemetryReporter.logMobileEvent(accountId, value, type, name);
    }

    /**
     * Screen events carry an empty string as their value.
     */
    public void sendScreenEvent(String screenName) {
        sendEvent(MobileEvent.EventType.SCREEN, screenName, "");
    }

    public void setUpdateRequired() {
        this.updateRequired = true;
    }

    public boolean isMainShown() {
        return mainShown;
    }


    public boolean isUpdateRequired() {
        return this.updateRequired;
    }

    public CryptoAlgorithm getEventLog() {
        return eventLog;
    }

    public MachRepository getDatabase() {
        return database;
    }

    public BoundedExecutor getTaskQueue() {
        return taskQueue;
    }

    public Bundle getSavedInstanceState() {
        return this.savedInstanceState;
    }

    /**
     * Forwards the current motorhome, read without connectionLock, to the connection manager;
     * nothing happens before onCreate has built that manager.
     */
    public void sendEventWithData(String name, BasicBleCommunicator transport) {
        if (this.connectionManager != null) {
            this.connectionManager.setConnection(name, transport, this.motorhome);
        }
    }

    public HttpClient getAnalyticsStore() {
        return analyticsStore;
    }

    public BluetoothDevice getBluetoothDevice() {
        return this.bluetoothDevice;
    }

    public void setPolicyShown() {
        policyShown = true;
    }

    public boolean isPolicyShown() {
        return policyShown;
    }

    public PelreVoApi getDataRepository(){
        return dataRepository;
    }

    public JsonHolder getCache() {
        return this.clearableCache;
    }

    public void sendCustomEvent(String name, UartCommunicator uart, DeviceCommunicator transport, LegacyMachVersions versions) {
        if (this.connectionManager != null) {
            this.connectionManager.setSettings(name, uart, transport, versions);
        }
    }

    /**
     * Each call builds a new SessionManager around the given user, replacing any earlier one.
     */
    public void setCurrentUser(Credentials currentUser) {
        this.currentUser = currentUser;
        serverConfig.setCredentials(this.currentUser);
        this.sessionManager = new SessionManager(this, this.currentUser, database, eventLog, networkClient, taskQueue, analyticsStore, dataRepository);
    }

    /**
     * apply() writes to disk in the background, but getBooleanPreference sees the new value at
     * once.
     */
    public void setBooleanPreference(String key, boolean value) {
        final SharedPreferences settings = getSharedPreferences("MACH_APP_SHARED_PREFERENCES", MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public void navigateTo(Activity currentActivity, Class<?> returnActivity) {
        navigateToWithParams(currentActivity, returnActivity, null);
    }

    public void navigateToWithParams(Activity currentActivity, Class<?> returnActivity, Map<String, Object> parameters) {
        navigationHooks.navigate(currentActivity, returnActivity, parameters);
    }

    /**
     * Passing the current type does nothing; any other type first drops the motorhome, so the next
     * connect2 creates one for the new type.
     */
    public void switchHardwareType2(AccessLevel newHardwareType) {
        Log.d(TAG, "switchHardwareType(), type from : " + getHardwareType() + ", to: " + newHardwareType.toString());
        if (newHardwareType.equals(getHardwareType())) {
            Log.d(TAG, "Hardware type is the same");
            return;
        }

        invalidateMotorhome2();

        this.hardwareType = newHardwareType;
    }

    /**
     * Drops the connection before finishAffinity closes this activity and those below it in the
     * task.
     */
    public void exitApp(Activity currentActivity) {
        invalidateMotorhome2();
        currentActivity.finishAffinity();
    }

    /**
     * An existing motorhome is reused, so the listeners and callback take effect only on the call
     * that creates it; later calls just reconnect. tryConnect2 runs outside connectionLock on the
     * snapshot taken inside it.
     */
    public synchronized void connect2(
            Motorhome.StateListener stateListener,
            Motorhome.ConfigListener configListener,
            RegisteredDevice callback) {
        Log.i(TAG, "connect(). isConnectingInitiated: " + this.isConnectingInitiated.get());

        final Motorhome connectingMotorhome;
        synchronized (this.connectionLock) {
            if (this.motorhome == null) {
                this.motorhome = this.sessionManager.createMotorhome(getApplicationContext(), this.hardwareType, callback);
                if (stateListener != null) {
                    this.motorhome.addStateListener(stateListener);
                }
                // Unlike stateListener, configListener is added without a null check.
                this.motorhome.addConfigListener(configListener);
            }

            Log.i(TAG, "connecting to: " + motorhome.getProtocol().toString());

            connectingMotorhome = this.motorhome;
            connectionManager.setStoredValues(connectingMotorhome);
        }
        connectingMotorhome.tryConnect2();
        Log.i(TAG, "connect() end");
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * For example, a rotation first stops the activity with changingConfigurations true, so 1 to 0
     * sends no BACKGROUND, and the recreated activity's 0 to 1 sends no FOREGROUND while the flag
     * is still set.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        Log.d(TAG, "onActivityStarted() called for Activity " + activity);
        if (++this.startedActivityCount == 1 && !this.changingConfigurations) {
            // The app returned to foreground.
            notifyListeners(RunMode.FOREGROUND);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.d(TAG, "onActivityStopped() called for Activity " + activity);
        // This flag is updated only here, so the next start reads the value left by the most
        // recent stop.
        this.changingConfigurations = activity.isChangingConfigurations();
        if (--this.startedActivityCount == 0 && !this.changingConfigurations) {
            // The app went to background.
            notifyListeners(RunMode.BACKGROUND);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registers this object so the started and stopped callbacks below drive the foreground
        // and background count.
        registerActivityLifecycleCallbacks(this);

        // Firebase is initialized before Crashlytics and Messaging are used later.
        FirebaseApp.initializeApp(this);

        ContentAnalytics.init(this.getApplicationContext());
        ContentAnalytics.logEvent(ContentAnalytics.AnalyticsAction.OPEN_APP);

        // network jobs scheduler
        final LogcatLoggerFactory loggerFactory = new LogcatLoggerFactory();
        // The scheduler and bounded executor are created first because the telemetry reporter,
        // connection manager, sessions and hooks all receive them.
        this.networkClient = new Scheduler(loggerFactory);
        this.taskQueue = new BoundedExecutor(30L, 100);

        final Resources resources = getResources();

        final String backendUrl = resources.getString(R.string.backend_server_url);
        final String remoteUrl = resources.getString(R.string.remote_updates_server_url);
        final String productionDatabase = resources.getString(R.string.mach_production_database);
        this.remoteLoggerUrl = resources.getString(R.string.backend_remote_logger_url);
        // Sets a static field on RequestFactory, shared by every user of that class.
        RequestFactory.ERP_URL = resources.getString(R.string.vehicle_erp_url);

        this.analyticsStore = new HttpClient();
        this.locationService = new NetworkMonitor(this);

        this.hardwareType = AccessLevel.FULL;
        this.database = new MachRepository(getApplicationContext());

        // serverConfig must exist before dataRepository, which wraps it together with the
        // database.
        this.serverConfig = new PelreVoClient(this.analyticsStore, backendUrl, remoteUrl, this.remoteLoggerUrl, productionDatabase);
        this.telemetryReporter = new LogUploader(this.remoteLoggerUrl, this.analyticsStore, this.networkClient, this.taskQueue, this.database);
        this.poiServer = new PoiServer(getString(R.string.poi_server_url));

        this.dataRepository = new PelreVoApi(this.serverConfig, this.database);

        // motorhome is still null here, so the manager starts without one; connect2 and
        // invalidateMotorhome2 pass it the current value later through setStoredValues.
        this.connectionManager = new FenraRoManager(this.getApplicationContext(), this.database, this.motorhome, this.dataRepository, this.networkClient, this.eventLog, loggerFactory);

        this.currentUser = null;
        this.sessionManager = null;

        this.eventDispatcher = new EventDispatcher<>(loggerFactory);

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        FirebaseCrashlytics.getInstance().sendUnsentReports();

        // timer body code - runs exactly when new minute starts:00 seconds
        final Calendar cal = Calendar.getInstance();
        // The delay is the time left until the next whole minute; for example, at 42.300 seconds
        // it is 60000 - 42000 - 300 = 17700 ms, and after that the task repeats every 60000 ms.
        long minuteTimerInterval = 60 * 1000 - (cal.get(Calendar.SECOND) * 1000) - cal.get(Calendar.MILLISECOND);

        this.minuteTimer = this.networkClient.schedule(this::onMinuteTick, minuteTimerInterval, 60_000L);
    }

    @Override
    public void onTerminate() {
        Log.w(TAG, "onTerminate()");

        // Polling, the minute timer and the log fetcher are stopped before the scheduler they run
        // on is shut down.
        this.telemetryReporter.stopPolling();

        this.minuteTimer.cancel();

        final RemoteLogFetcher fetcher = this.remoteLogFetcher;

        if (fetcher != null) {
            fetcher.stop();
        }

        this.networkClient.shutdown();
        // Waits for queued tasks, such as a pending LoadingActivity clean-up, before the motorhome
        // is dropped directly below.
        this.taskQueue.shutdownAndAwait();

        this.invalidateMotorhome2();

        this.connectionManager.invalidateUpdaters();
        this.clearableCache.clear();

        super.onTerminate();
    }
}
