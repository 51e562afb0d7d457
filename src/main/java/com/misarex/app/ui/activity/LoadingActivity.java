package com.misarex.app.ui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.account.CloudAccountAuthenticator;
import app.account.Credentials;
import app.notify.RunMode;
import app.notify.RunModeListener;
import app.callback2.Callback;
import app.pelrevo.PelreVoApi;
import analytics.BlePermissions;
import app.dialogs.BasicConnectionInfoDialog;
import app.dialogs.ConnectionInfoDialog;
import app.dialogs.GenericConfirmDialog;
import app.dialogs.HowToUseDialog;
import app.dialogs.OkDialog;
import app.dialogs.YesNoDialog;
import events.Listener;
import app.device4.Version;
import codec.RetryPolicy;
import codec.RetryPolicy.AccessLevel;
import app.loading.LoadingIndicator;
import machine.data.MachineData;
import app.messages.LoadingMessage;
import app.model.DeviceInfo2;
import app.model.RegisteredDevice;
import app.device3.Transport.ConnectionType;
import app.device3.Motorhome;
import app.device3.PropertyValue;
import app.utils.AndroidUtils;
import app.config.ReleaseChannel;
import mach.storage.MachCredentialsStorage;
import task.scheduler.AsyncTasks;
import task.scheduler.BoundedExecutor;
import task.scheduler.Cancellable;
import task.scheduler.Scheduler;
import util.Pair;
import app.util.version.VersionUtils;

import com.misarex.app.MachApp;
import com.misarex.app.database.MachRepository;
import com.misarex.app.ui.activity.device.DeviceRegistrationActivity;
import com.misarex.app.ui.activity.production.ProductionActivity;
import com.misarex.app.ui.activity.user.CloudLoginActivity;
import com.misarex.app.ui.uiviews.UiMessages;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import misarex.com.machremote.R;

/**
 * Screen shown while the app finds the registered MACH device and connects to it. While resumed,
 * it runs an eleven-step connection sequence at once and then every 5 seconds. Once connected, it
 * hands over to MainActivity, or to ForceUpdateActivity when the firmware is too old. It also
 * listens to motorhome state and config changes and to foreground/background switches of the app.
 */
public class LoadingActivity extends AppCompatActivity implements Motorhome.StateListener, Motorhome.ConfigListener, RunModeListener {

    /**
     * A {@link Scheduler} used to schedule delayed and repeating tasks
     */
    private Scheduler scheduler;

    /**
     * A {@link MachRepository} instance referenced from the application context
     */
    MachRepository database;

    /**
     * The remote data backend communication object
     */
    private PelreVoApi backend;


    /**
     * A {@link MachCredentialsStorage} class instance used for storing the signed device credentials.
     */
    MachCredentialsStorage credentialStore;


    /**
     * Logging tag
     */
    static final String TAG = LoadingActivity.class.getSimpleName();

    /**
     * The main Mach application object
     */
    MachApp machApp;

    /**
     * A repeating task which periodically starts the connection sequence.
     */
    private Cancellable refreshTask;

    /**
     * The main UI message box which lists messages, connectivity statuses and other notifications to the user
     */
    private TextView messageView;

    /**
     * The currently selected registered device
     */
    RegisteredDevice selectedDevice;

    /**
     * The state lock object
     */
    final Object stateLock = new Object();

    /**
     * Flag if the current connection sequence has been cancelled. If true, the connection sequence will quit what ever operation is doing.
     */
    volatile boolean connectionCancelled;

    /**
     * Flag if the current connection sequence is blocked and cannot be started
     */
    private volatile boolean connectionBlocked;

    /**
     * The {@link AsyncTasks.LatestOnlyRunner} used for scheduling the connection sequence
     */
    private final AsyncTasks.LatestOnlyRunner<Boolean> sequenceRunner = new AsyncTasks.LatestOnlyRunner<>();

    /**
     * Flag set to true if an Mach communicator has been connected to.
     */
    private volatile boolean connected;

    /**
     * A binary flag indicating if the remote data has been synchronized on the current app start or not
     */
    volatile boolean dataSynced = false;

    /**
     * A flag set to true if the backend server has been reached. If it is false, we have no new data
     * from the backend server.
     */
    volatile boolean backendReachable = false;

    /**
     * A binary flag set to true if the last check about the users' credentials has not failed. If the credentials were rejected with an
     * {@link com.misarex.lib.misc.utils.misc.exceptions.AuthenticationFailedException}, this flag is set as well, so the check is not
     * repeated until the flag is reset.
     */
    boolean credentialsValid;

    /**
     * Hold the currently registered or active account
     */
    Credentials account;

    /**
     * The external executor service
     */
    BoundedExecutor executor;

    /**
     * The production button, shown for admin accounts
     */
    TextView productionButton;

    /**
     * The connection status indicator
     */
    private LoadingIndicator connectionStatus;

    /**
     * Flag set to true if the device secret data has been downloaded from the remote server and stored locally
     */
    boolean signedCredentialsStored = false;

    /**
     * Flag set to true if MACH BASIC the config has been downloaded from the remote server and stored locally
     */
    boolean basicConfigSynced = false;

    /*
     * Flag set to true if MACH BASIC has released type stored locally
     */
    boolean releaseTypeSynced = false;

    /**
     * Flag set to true if backend update check for MACH was performed.
     */
    boolean updateChecked = false;

    /**
     * Flag set to true if new drivers for MACH BASIC LTE have been fetched from the backend and stored locally.
     */
    boolean driversSynced = false;

    /**
     * Flag whether the PIN still has to be provided on the next Bluetooth pairing request.
     */
    private boolean pinPending = true;

    /**
     * Available new official release for MACH.
     */
    String availableUpdate = null;

    /**
     * The login layout which contains the login button
     */
    private LinearLayout loginLayout;

    /**
     * The connectivity layout which contains the bluetooth, wifi and internet connectivity buttons
     */
    private ConstraintLayout connectivityLayout;

    /**
     * The button opening the cloud login screen
     */
    private Button loginButton;

    /**
     * The bluetooth connectivity button
     */
    private ToggleButton bluetoothToggle;

    /**
     * The wifi connectivity button
     */
    private ToggleButton wifiToggle;

    /**
     * The lte connectivity button
     */
    private ToggleButton lteToggle;

    /**
     * The button showing the connection details dialog
     */
    private TextView connectionDetailsButton;

    /**
     * The button opening the device registration screen
     */
    private TextView registerButton;

    /**
     * The logout button; checkLoggedIn shows it while an account is stored and showNotRegistered
     * hides it.
     */
    private TextView logoutButton;

    /**
     * The demo button which starts the demo mode
     */
    private TextView demoButton;

    /**
     * The how to use button
     */
    private TextView howToUseButton;

    /**
     * A broadcast receiver listening for connectivity changes. It is needed to restart the connection sequence after mobile or
     * wifi change.
     */
    private BroadcastReceiver connectivityReceiver;

    /**
     * The on click listener to be set active on the connection type toggle buttons.
     */
    private View.OnClickListener protocolToggleListener;

    /**
     * A runner for showing the user messages one after another
     */
    private final AsyncTasks.LatestOnlyRunner<Void> messageSignal = new AsyncTasks.LatestOnlyRunner<>();

    /**
     * The single threaded executor for loading the stored device
     */
    private final BoundedExecutor singleExecutor = new BoundedExecutor(1L);

    /**
     * Listener for an UI message sent by the communicators
     */
    private final UiMessageListener uiMessageListener = new UiMessageListener();

    /**
     * The ID of the connected MACH device
     */
    private String deviceKey;


    /**
     * Back leaves the whole app through exitApp after the default handling instead of returning to
     * an earlier screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        Log.d(TAG, "onBackPressed()");
        machApp.exitApp(this);
    }

    /**
     * Sets up views and app-wide collaborators; the connection sequence itself only starts in
     * onResume.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, "onCreate()");

        // The theme has to be set before super.onCreate and setContentView so the inflated layout
        // picks it up.
        setTheme(UiMessages.getThemeResId(this));
        super.onCreate(savedInstanceState);

        // A new instance starts unblocked and not connected, so the first scheduled refresh can
        // run the sequence.
        this.connectionCancelled = false;
        this.connectionBlocked = false;
        this.connected = false;

        this.machApp = (MachApp) this.getApplication();
        // Registers for run-mode changes (onModeChanged); onDestroy removes the listener again.
        this.machApp.addListener(this);

        this.backend = this.machApp.getDataRepository();
        this.executor = this.machApp.getTaskQueue();

        this.scheduler = this.machApp.getNetworkClient();
        // FULL is only the starting hardware type; step 4 switches it to the type of the selected
        // device.
        this.machApp.switchHardwareType2(AccessLevel.FULL);

        this.database = this.machApp.getDatabase();
        this.credentialStore = new MachCredentialsStorage(this);

        // Lock orientation to portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_loading);

        this.messageView = findViewById(R.id.conn_messages);

        this.loginLayout = findViewById(R.id.layout_login);
        this.connectivityLayout = findViewById(R.id.layout_connectivity);

        this.loginButton = findViewById(R.id.btn_login);

        this.bluetoothToggle = findViewById(R.id.btn_bluetooth);
        // The tags carry the ConnectionType that onProtocolToggled reads back; a toggle without a
        // tag would fail that cast.
        this.bluetoothToggle.setTag(ConnectionType.BLUETOOTH);

        this.wifiToggle = findViewById(R.id.btn_wifi);
        this.wifiToggle.setTag(ConnectionType.WIFI);

        this.lteToggle = findViewById(R.id.btn_lte);
        this.lteToggle.setTag(ConnectionType.LTE);

        this.connectionDetailsButton = findViewById(R.id.btn_connection_details);
        this.productionButton = findViewById(R.id.btn_production);
        this.registerButton = findViewById(R.id.btn_register_device);
        this.logoutButton = findViewById(R.id.btn_logout);
        this.demoButton = findViewById(R.id.btn_demo_mode);
        this.howToUseButton = findViewById(R.id.btn_how_to_use);

        this.connectionStatus = new LoadingIndicator(this);

        // The dev server label is only shown when the backend is already authenticated at creation
        // time.
        if (this.backend.isAuthenticated()) {
            findViewById(R.id.tv_dev_server).setVisibility(View.VISIBLE);
        }

        Log.d(TAG, "onCreate() end");
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Loading activity destroyed.");

        // Removes the listener added in onCreate so the app stops calling into a destroyed
        // activity.
        if (this.machApp != null) {
            this.machApp.removeListener(this);
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {

        Log.d(TAG, "onPause()");

        // Forces the stored credentials to be checked against the backend again on the next
        // resume.
        credentialsValid = false;

        // Stops the 5 second refresh; onResume schedules a new task each time.
        this.refreshTask.cancel();

        // Pairs with registerReceiver in registerListeners, which runs on every resume, so
        // registration and unregistration stay balanced.
        unregisterReceiver(this.connectivityReceiver);

        this.connectionStatus.stop();

        // Detaches click handlers so no tap starts a sequence or navigation while paused; onResume
        // and registerListeners attach them again.
        this.bluetoothToggle.setOnClickListener(null);
        this.wifiToggle.setOnClickListener(null);
        this.lteToggle.setOnClickListener(null);
        this.productionButton.setOnClickListener(null);
        this.demoButton.setOnClickListener(null);
        this.howToUseButton.setOnClickListener(null);
        this.registerButton.setOnClickListener(null);
        this.logoutButton.setOnClickListener(null);

        super.onPause();
    }

    @Override
    protected void onResume() {

        Log.i(TAG, "onResume()");

        super.onResume();

        // Must run before the toggles get their listener below, because registerListeners is what
        // creates protocolToggleListener.
        registerListeners();

        // Updates the login, register and logout button state before the first sequence run.
        checkLoggedIn();

        // Without an account there is no stored device to load; the database read runs on the
        // single-thread executor, off the UI thread.
        if (CloudAccountAuthenticator.getAccount(machApp) != null) {
            this.singleExecutor.execute(this::loadStoredDevice);
        }

        this.logoutButton.setOnClickListener(new LogoutClickListener(this));

        this.bluetoothToggle.setOnClickListener(this.protocolToggleListener);
        this.wifiToggle.setOnClickListener(this.protocolToggleListener);
        this.lteToggle.setOnClickListener(this.protocolToggleListener);

        this.connectionStatus.start();

        // First run immediately, then every 5000 ms; each run returns early while connected or
        // blocked.
        this.refreshTask = this.scheduler.scheduleAtFixedRate(this::refreshConnection, 0, 5 * 1000);

        Log.i(TAG, "onResume() end");
    }

    /**
     * The periodic path passes userAction false, so it never lifts a block; only user actions and
     * connectivity events do.
     */
    private void refreshConnection() {
        startConnectionSequence2(false);
    }

    /**
     * Called when the app moves to the background or to the foreground
     *
     * @param result The new run mode of the app.
     */
    @Override
    public void onModeChanged(RunMode result) {

        Log.d(TAG, "onAppStateChanged(): " + result);

        if (result == RunMode.BACKGROUND) {

            cancelConnectionSequence();

        } else if (result == RunMode.FOREGROUND) {

            unblockConnectionSequence();

            // resume the paused connection sequence
            startConnectionSequence2(true);
        }
    }

    /**
     * Starts one connection sequence unless already connected or blocked. A userAction first lifts
     * the block. On success, hands over to the update or main screen.
     */
    private void startConnectionSequence2(boolean userAction) {
        Log.d(TAG, "ConnSeq 0: startConnectionSequence()");

        // The checks share stateLock with cancel/unblock so a concurrent cancel cannot slip in
        // between them.
        synchronized (this.stateLock) {
            if (userAction) {
                unblockConnectionSequence();
            }

            if (this.connected) {
                Log.w(TAG, "already connected, will not start the connection sequence!");
                return;
            }

            if (this.connectionBlocked) {
                Log.d(TAG, "connection sequence blocked!");
                return;
            }
        }

        // Single-element arrays let step 4 hand the chosen device and protocol to later steps and
        // to the completion callback below.
        final RegisteredDevice[] connectedDevice = {null};
        final ConnectionType[] connectedAddress = {null};

        this.sequenceRunner.submit(
                (task) -> runConnectionSequence(connectedDevice, connectedAddress, task),
                new Callback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {

                        RegisteredDevice targetDevice = connectedDevice[0];
                        ConnectionType connectionType = connectedAddress[0];

                        if (!result) {
                            String deviceName = targetDevice == null ? "NULL" : UiMessages.getDeviceName(LoadingActivity.this, targetDevice);
                            String protocolType = connectionType == null ? "NULL" : connectionType.toString();

                            Log.w(TAG, "Failed to connect to device `" + deviceName + "` via " + protocolType + "! Will not proceed to MainActivity.");
                            return;
                        }

                        // The account can be removed while the sequence runs, e.g. by logout; in
                        // that case no hand-over happens.
                        account = CloudAccountAuthenticator.getAccount(machApp);

                        if (account == null) {
                            Log.d(TAG, "Attempted to connect to MACH after user logged out.");
                            return;
                        }

                        // The cancel check and setting connected are done under one lock. A cancel
                        // that lands after this point can no longer stop the hand-over. From here
                        // on, the refresh task stops starting new sequences.
                        synchronized (stateLock) {
                            if (connectionCancelled) {
                                Log.i(TAG, "The connection sequence has been cancelled! Will not proceed to MainActivity!");
                                return;
                            }

                            connected = true;
                        }

                        Log.i(TAG, "Connected via " + connectionType.toString() + "! To device `"
                                + UiMessages.getDeviceName(LoadingActivity.this, targetDevice) + "`. Proceeding to MainActivity.");

                        // Example: a FULL device reporting a version below V0_97_0 over Bluetooth
                        // or WiFi opens the update screen, while the same device over LTE goes to
                        // MainActivity.
                        String deviceVersion = machApp.getMotorhome().getConfig().getVersion();

                        // FULL devices with an older firmware, not connected via LTE, have to be updated first
                        if (connectionType != ConnectionType.LTE &&
                                targetDevice.getType() == AccessLevel.FULL &&
                                VersionUtils.isLessThan(deviceVersion, Version.V0_97_0.toString())) {
                            openUpdateScreen();
                        } else {
                            proceedToMainActivity2();
                        }
                    }

                    @Override
                    public void onError(Throwable error) {
                        Log.e(TAG, "Error during the connection sequence! Message: " + error.getMessage());
                    }
                });

        Log.d(TAG, "ConnSeq end: startConnectionSequence(), T: " + Thread.currentThread().getName());
    }

    /**
     * Starts the connection sequence to the Mach Communicator
     */
    private void runConnectionSequence(RegisteredDevice[] connectedDevice, ConnectionType[] connectedAddress, Callback callback) {

        if (this.connected) {
            Log.w(TAG, "already connected, cancelling active connection sequence!");
            callback.onError(new IllegalStateException("Already connected!"));
            return;
        }

        if (this.connectionBlocked) {
            Log.d(TAG, "active connection sequence blocked!");
            callback.onSuccess(false);
            return;
        }

        // A cancel left over from before this run is cleared so the new run can proceed; cancels
        // made during the run are still seen by each step and by ConnectionSequenceCallback.
        synchronized (this.stateLock) {
            if (this.connectionCancelled) {
                this.connectionCancelled = false;
            }
        }

        /* 1. check if there is a registered user
         * 2. check if the stored credentials are still valid
         * 3. sync devices and release versions from backend
         * 4. get the selected HW (from db)
         * 5. check for updates
         * 6. start connectivity
         * 7. Sync credentials with database.
         * 8. Fetch mach basic lte drivers
         * 9. check if basic config for selected mach basic exists
         * 10. sync releaseType
         * 11. use selected hw & connectivity to connect to MACH*/
        List<AsyncTasks.AsyncJob<Pair<Boolean, Object>>> connectionTasks = Arrays.asList(
                this::checkRegistration,           // ConnSeq 1
                this::checkStoredCredentials,      // ConnSeq 2
                this::syncBackendData,             // ConnSeq 3
                (task) -> checkConnectivityStart(connectedDevice, connectedAddress, task), // ConnSeq 4
                this::checkForUpdates,             // ConnSeq 5
                (task) -> checkConnectivityStep(connectedAddress, task),   // ConnSeq 6
                this::syncCredentialsStep,         // ConnSeq 7
                (task) -> syncDriversStep(connectedDevice, task),          // ConnSeq 8
                (task) -> syncBasicConfigStep(connectedDevice, task),      // ConnSeq 9
                (task) -> syncReleaseTypeStep(connectedDevice, task),      // ConnSeq 10
                (task) -> connectStep(connectedDevice, connectedAddress, task) // ConnSeq 11
        );

        // ConnectionSequenceCallback treats a result list shorter than connectionTasks as a failed
        // connection.
        AsyncTasks.collectUntilFalse(connectionTasks,
                new ConnectionSequenceCallback(this, callback, connectionTasks));
    }

    /**
     * Checks if the current user is registered or not according to the current logged in state
     *
     * @param task The task callback to be run when the current task is finished
     */
    private void checkRegistration(Callback task) {
        Log.i(TAG, "ConnSeq 1: registration check()");

        if (this.connectionCancelled) {
            Log.e(TAG, "Connection sequence was cancelled. " +
                    "Returning from method startConnectionSequence().");
            task.onSuccess(new Pair<>(false, null));
            return;
        }

        boolean loggedIn = checkLoggedIn();
        Log.i(TAG, "ConnSeq 1: user logged in: " + loggedIn);
        task.onSuccess(new Pair<>(loggedIn, null));
    }

    /**
     * Checks if the current users stored credentials are still valid against the backend server.
     * In case they are not, the stored account is removed.
     *
     * @param task The task callback to be run when the current task is finished
     */
    private void checkStoredCredentials(Callback task) {

        Log.i(TAG, "ConnSeq 2: check if the stored credentials are still valid()");

        if (this.connectionCancelled) {
            Log.i(TAG, "ConnSeq 2: false");
            Log.e(TAG, "Connection sequence was cancelled. " +
                    "Returning from method startConnectionSequence().");
            task.onSuccess(new Pair<>(false, null));
            return;
        }

        if (this.credentialsValid) {
            Log.i(TAG, "ConnSeq 2: true");
            task.onSuccess(new Pair<>(true, null));
            return;
        }

        this.account = CloudAccountAuthenticator.getAccount(this.machApp);

        if (this.account == null) {
            Log.i(TAG, "ConnSeq 2: false");
            Log.e(TAG, "MachAccount instance is NULL. Cannot proceed because" +
                    " user is not logged in.");
            task.onSuccess(new Pair<>(false, null));
            return;
        }

        String email = this.account.getUsername();
        String password = this.account.getPassword();

        // The 3000 is the timeout handed to authenticate. AccountLoginCallback decides between
        // offline, rejected and accepted credentials.
        this.backend.authenticate(email,
                password,
                3000L,
                new AccountLoginCallback(this, email, password, task));
    }

    /**
     * Cancel the current connection sequence. If called, it will block resuming the connection sequence.
     * This happens when the user taps on an item which starts an activity.
     */
    private void cancelConnectionSequence() {

        synchronized (this.stateLock) {
            Log.d(TAG, "cancelling the current connection sequence and blocking");

            this.connectionCancelled = true;
            this.connectionBlocked = true;

            this.sequenceRunner.clearPending();
        }
    }

    /**
     * Synchronizes the mach related data from the remote server.
     *
     * @param task The task callback to be run when the current task is finished
     */
    private void syncBackendData(Callback task) {
        Log.i(TAG, "ConnSeq 3: connSequence backend sync()");

        if (this.connectionCancelled) {
            Log.i(TAG, "ConnSeq 3: false");
            Log.e(TAG, "Connection sequence was cancelled. " +
                    "Returning from method startConnectionSequence().");
            task.onSuccess(new Pair<>(false, null));
            return;
        }

        if (this.dataSynced) {
            Log.i(TAG, "ConnSeq 3: already synced: true");
            task.onSuccess(new Pair<>(true, null));
            return;
        }

        if (!this.backendReachable) {
            Log.i(TAG, "ConnSeq 3: data synchronized!: true");
            task.onSuccess(new Pair<>(true, null));
            return;
        }

        Log.d(TAG, "ConnSeq 3: not synced yet, calling mach cloud");
        postMessage(getString(R.string.activity_loading_synchronizing_data_msg));

        // The step callback is passed both as delegate and as callback; DataSyncCallback only
        // overrides the success path.
        this.backend.syncDevicesLogged(new DataSyncCallback(this, task, task));

    }

    /**
     * Changes the connection protocol of the selected device. If the protocol differs, the connection sequence is cancelled,
     * the user is notified and the connection is reset.
     *
     * @param protocol The connection protocol to be changed to.
     */
    private void changeConnection(ConnectionType protocol) {

        // refresh the visibility of buttons - we cannot do some tasks so they have to be hidden
        refreshDetailsVisibility();

        // Choosing the protocol already in use changes nothing beyond the visibility refresh
        // above.
        if (this.selectedDevice.getConnectionProtocol().equals(protocol)) {
            //if is already current selected protocol we do nothing.
            return;
        }

        // The running sequence is stopped before the protocol changes, so it does not go on with
        // the old one.
        cancelConnectionSequence();

        this.selectedDevice.setConnectionProtocol(protocol);
        // Drops queued messages from the old run so the change message is not overwritten by stale
        // text.
        this.messageSignal.clearPending();

        // post message that connection is changed.
        String msg = this.machApp.getString(
                R.string.activity_loading_change_connection_msg,
                this.selectedDevice.getConnectionProtocol(),
                UiMessages.getDeviceName(this.machApp, this.selectedDevice));

        if (!isFinishing()) {
            runOnUiThread(() -> setMessage(msg));
        }

        this.executor.execute(this::resetConnection);
    }

    /**
     * Refresh the visibility of the details buttons
     */
    private void refreshDetailsVisibility() {

        // Callable from any thread; the update itself is posted to the UI thread.
        if (isFinishing()) {
            return;
        }

        runOnUiThread(this::updateDetailsVisibility);
    }

    /**
     * Sets the UI text of the main user notification TextView to the given text
     *
     * @param text The text to be set to the UI
     */
    private void setMessage(String text) {
        messageView.setText(text);
    }

    /**
     * Shows the bluetooth error dialog with a corresponding string resource id
     *
     * @param msgId The string resource id
     */
    private void showBluetoothError(int msgId) {

        if (isFinishing()) {
            return;
        }

        // Cancel the connection sequence
        cancelConnectionSequence();

        // Show the error dialog
        runOnUiThread(() -> showSettingsDialog(msgId));
    }


    /**
     * Stores the selected device with its changed connection protocol, invalidates the current motorhome and starts the
     * connection sequence again.
     */
    private void resetConnection() {

        // Example: switching to LTE stores the device with the LTE protocol before the motorhome
        // is dropped and a new run starts.
        this.database.upsertPage(this.selectedDevice);
        this.machApp.invalidateMotorhome2();

        unblockConnectionSequence();

        startConnectionSequence2(true);
    }

    /**
     * Resumes the paused connection sequence.
     */
    private void unblockConnectionSequence() {

        synchronized (this.stateLock) {
            Log.d(TAG, "unblocking the connection sequence");

            this.connectionBlocked = false;
        }
    }

    /**
     * Dismissing the dialog attempts a restart, which does nothing while the sequence is still
     * blocked.
     */
    private void showBluetoothDialog(String errMsg) {

        String button = getString(R.string.ok);

        Dialog dialog = new OkDialog(this, errMsg, button);

        dialog.setOnDismissListener(this::onBluetoothDialogDismissed);
        dialog.show();
    }

    private void onBluetoothDialogDismissed(DialogInterface dialog) {

        // attempt to restart the connection sequence
        restartConnectionSequence();
    }

    /**
     * Restart the connection sequence by connecting to MACH again.
     */
    private void restartConnectionSequence() {

        synchronized (this.stateLock) {
            if (this.connectionBlocked) {
                return;
            }
        }

        cancelConnectionSequence();

        startConnectionSequence2(true);
    }

    /**
     * Posts a message onto the UI.
     *
     * @param message The user message text to be dispatched onto the UI
     */
    final void postMessage(String message) {

        if (message == null) {
            return;
        }

        AsyncTasks.AsyncJob<Void> runOnDevices = callback -> showMessage(message, callback);

        this.messageSignal.submit(runOnDevices, new Callback<Void>() {

            @Override
            public void onSuccess(Void result) {
                Log.d(TAG, "message updated to: " + message);
            }

            @Override
            public void onError(Throwable error) {
                Log.e(TAG, "Exception while updating the message!", error);
            }
        });
    }

    /**
     * Hide the connection details button and the connectivity layout
     */
    private void hideConnectionDetails() {
        connectionDetailsButton.setVisibility(View.GONE);
        connectivityLayout.setVisibility(View.GONE);
    }

    /**
     * Connects to a MACH BASIC device via Bluetooth and proceeds to the main activity.
     *
     * @param device The {@link RegisteredDevice} instance of the MACH BASIC device
     */
    private void connectBasicDevice(RegisteredDevice device) {

        if (device == null) {
            return;
        }

        checkMachConnection(ConnectionType.BLUETOOTH, device, new Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                if (!result) {
                    Log.w(TAG, "Connection with MACH basic is not established. Will not proceed to MainActivity.");
                    restartConnectionSequence();
                    return;
                }

                // The user may have logged out while the check ran; in that case there is no
                // hand-over.
                if (CloudAccountAuthenticator.getAccount(machApp) == null) {
                    Log.d(TAG, "Attempted to connect to MACH basic after user logged out.");
                    return;
                }

                proceedToMainActivity2();
            }

            @Override
            public void onError(Throwable error) {
                Log.e(TAG, "Not yet ready for proceeding to Main activity.", error);
                restartConnectionSequence();
            }
        });
    }

    /**
     * Loads the selected device on the executor, unless the connection sequence was cancelled.
     *
     * @param task The task callback to be run when the current task is finished
     */
    private void checkConnectivityStart(RegisteredDevice[] connectedDevice, ConnectionType[] connectedAddress, Callback task) {

        Log.i(TAG, "ConnSeq 4: check connectivity()");

        if (this.connectionCancelled) {
            Log.i(TAG, "ConnSeq 4: false");
            Log.e(TAG, "Connection sequence was cancelled. " +
                    "Returning from method startConnectionSequence().");
            task.onSuccess(new Pair<>(false, null));
            return;
        }

        this.executor.execute(() -> prepareSelectedDevice(task, connectedDevice, connectedAddress));
    }

    /**
     * Retrieves the selected device from the database and stores it together with its connection protocol for the next steps.
     *
     * @param task The task callback to be run when the current task is finished
     */
    private void prepareSelectedDevice(Callback task, RegisteredDevice[] connectedDevice, ConnectionType[] connectedAddress) {

        try {
            Log.d(TAG, "ConnSeq 4: running on executor");

            if (this.selectedDevice == null) {
                this.selectedDevice = this.database.getFirstPage();
            }

            RegisteredDevice device = this.selectedDevice;

            // No registered device: the false result stops the sequence, and the connection
            // details are hidden.
            if (device == null) {
                Log.i(TAG, "ConnSeq 4: HW not registered: false");
                task.onSuccess(new Pair<>(false, false));

                postMessage(getString(R.string.no_registered_device_need_to_add_new));

                if (isFinishing()) {
                    return;
                }

                runOnUiThread(this::hideConnectionDetails);
                return;
            }

            connectedDevice[0] = device;
            showProtocolSelection(device.getConnectionProtocol());

            // deviceKey is read by step 7 for the credentials request.
            synchronized (this.stateLock) {
                this.deviceKey = this.selectedDevice.getMachId();
            }

            // The hardware type has to follow the selected device before the later steps run.
            this.machApp.switchHardwareType2(this.selectedDevice.getType());
            connectedAddress[0] = this.selectedDevice.getConnectionProtocol();

            Log.i(TAG, "ConnSeq 4: true");
            task.onSuccess(new Pair<>(true, true));
        } catch (Throwable t) {
            Log.i(TAG, "ConnSeq 4: Error within the sequence", t);
            task.onError(t);
        }
    }

    /**
     * Checks the backend for an available update of a FULL MACH device
     *
     * @param task The task callback to be run when the current task is finished
     */
    private void checkForUpdates(Callback task) {

        Log.i(TAG, "ConnSeq 5: Check for updates");

        if (this.connectionCancelled) {
            Log.e(TAG, "Connection sequence was cancelled. " +
                    "Returning from method startConnectionSequence().");
            task.onSuccess(new Pair<>(false, null));
            return;
        }

        if (this.backendReachable && !this.updateChecked && this.selectedDevice != null) {

            if (this.selectedDevice.getType() == AccessLevel.FULL) {
                DeviceInfo2 storedDevice =
                        database.getAlias(this.selectedDevice.getMachId());


                // Without stored MACH info there is nothing to compare, so the check is marked
                // done.
                if (storedDevice == null) {
                    this.updateChecked = true;

                    Log.i(TAG, "ConnSeq 5: true");
                    task.onSuccess(new Pair<>(true, null));
                    return;
                }

                // one-time removal of the stored MACH info
                if (!machApp.getBooleanPreference("DeleteMachInfo0")) {
                    database.deleteAliasesForPages(database.getAllPages());
                    machApp.setBooleanPreference("DeleteMachInfo0", true);
                }

                backend.getLatestVersion(storedDevice.getMachId(),
                        storedDevice.getCurrentVersion(),
                        ReleaseChannel.parse(storedDevice.getReleaseType()),
                        new UpdateInfoCallback(this, storedDevice, task));

            } else {
                this.updateChecked = true;
                task.onSuccess(new Pair<>(true, null));
            }
        } else {
            Log.i(TAG, "ConnSeq 5: true");
            task.onSuccess(new Pair<>(true, null));
        }
    }

    /**
     * Checks the bluetooth connectivity
     *
     * @param device The {@link RegisteredDevice} instance of the device to check for bluetooth network connectivity
     */
    @SuppressLint("MissingPermission")
    private boolean checkBluetooth(RegisteredDevice device) {

        Log.d(TAG, "handleBluetoothCheck()");

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        boolean basicDevice = device.getType() == RetryPolicy.AccessLevel.BASIC;

        if (adapter == null) {
            String message = getString(basicDevice ? R.string.bluetooth_not_supported_basic : R.string.bluetooth_not_supported);

            postMessage(message);

            // The update-required flag lets the no-Bluetooth dialog appear only once; later runs
            // just post the message.
            if (!this.machApp.isUpdateRequired()) {
                cancelConnectionSequence();

                if (!isFinishing()) {
                    runOnUiThread(() -> showBluetoothDialog(message));
                }

                this.machApp.setUpdateRequired();
            }
            return false;
        }

        // Step 1: check permission if needed
        int sdk = Build.VERSION.SDK_INT;

        // The separate Bluetooth runtime permissions only exist from Android 12 (S) on.
        if (sdk >= Build.VERSION_CODES.S) {

            String[] permissions = BlePermissions.bluetoothPermissions;

            if (!BlePermissions.hasPermissions(this, permissions)) {

                if (BlePermissions.wasPermissionRequested(this, "android.permission.BLUETOOTH_SCAN")) {
                    this.machApp.setMainShown();
                }

                int result = BlePermissions.requestPermissions(this, permissions, 1338);

                // Any result other than 1 counts as not granted. The main-shown flag limits the
                // blocking error dialog to one showing; it is also set beforehand when the scan
                // permission was already requested once.
                if (result != 1) {
                    int msgId = basicDevice ?
                            R.string.bluetooth_permission_ask_denied_basic :
                            R.string.bluetooth_permission_ask_denied;

                    postMessage(getString(msgId));

                    if (!this.machApp.isMainShown()) {
                        showBluetoothError(msgId);
                        this.machApp.setMainShown();
                    }

                    return false;
                }
            }
        }

        // Step 2: ensure location permissions are granted
        String[] locationPermissions = BlePermissions.locationPermissions;

        if (!BlePermissions.hasPermissions(this, locationPermissions)) {

            // Same once-only dialog rule as above, tracked by the policy-shown flag.
            if (BlePermissions.wasPermissionRequested(this, "android.permission.ACCESS_FINE_LOCATION")) {
                this.machApp.setPolicyShown();
            }

            int result = BlePermissions.requestPermissions(this, locationPermissions, 1337);

            if (result != 1) {
                int msgId = R.string.location_permissions_needed_for_bluetooth;

                postMessage(getString(msgId));

                if (!this.machApp.isPolicyShown()) {
                    showBluetoothError(msgId);
                    this.machApp.setPolicyShown();
                }

                return false;
            }

        }

        // Step 3: enable adapter if the adapter is not enabled yet
        if (!adapter.isEnabled()) {
            // If the adapter cannot be switched on, this run fails; a later Bluetooth state change
            // unblocks the sequence again.
            if (!adapter.enable()) {
                int msgId = basicDevice ? R.string.bluetooth_disabled_basic : R.string.bluetooth_disabled;

                postMessage(getString(msgId));
                return false;
            }
        }

        // Step 4: ensure location services are enabled
        if (sdk >= Build.VERSION_CODES.Q && !AndroidUtils.isLocationEnabled(this)) {
            String message = getString(R.string.location_services_needed_to_detect_mach_device);
            postMessage(message);
            return false;
        }

        // Step 5: ensure device is bonded
        boolean bonded = AndroidUtils.isDeviceBonded(adapter, device.getAddress());

        if (!bonded) {
            String pairingKey = device.getPairingKey();

            // BASIC devices pair with their stored pairing key, or with no PIN when it is null;
            // all other types use the fixed PIN "0000". Bytes use the platform default charset.
            byte[] pinKey =
                    basicDevice
                            ? pairingKey != null ? pairingKey.getBytes() : null
                            : "0000".getBytes();

            bonded = AndroidUtils.scanAndBond(adapter, device.getAddress(), pinKey);

            if (!bonded) {
                String message = getString(R.string.activity_loading_not_paired);
                postMessage(message);
            }

            // A fresh bond returns here without posting the connection message of step 6.
            return bonded;
        }

        // Step 6: post the connection message
        postMessage(machApp.getString(
                R.string.activity_loading_change_connection_msg,
                device.getConnectionProtocol(),
                UiMessages.getDeviceName(this.machApp, device)));

        Log.d(TAG, "handleBluetoothCheck() end: success");
        return true;
    }

    /**
     * Shows the connectivity layout and the toggle buttons available for the type of the device
     *
     * @param protocolType The connection protocol on which we are trying to communicate
     * @param deviceType   The {@link RegisteredDevice} instance of the currently selected device
     */
    private void showConnectivityState(ConnectionType protocolType, RegisteredDevice deviceType) {

        Log.i(TAG, "handleConnectivityCheck() for " + protocolType);

        if (isFinishing()) {
            return;
        }

        runOnUiThread(this::showConnectivityLayout);

        if (deviceType.getType() == AccessLevel.BASIC) {
            setViewVisibility(bluetoothToggle, View.GONE);
            setViewVisibility(wifiToggle, View.GONE);
            setViewVisibility(lteToggle, View.GONE);
        } else if (deviceType.getType() == AccessLevel.BASIC_LTE) {
            setViewVisibility(bluetoothToggle, View.VISIBLE);
            setViewVisibility(wifiToggle, View.GONE);
            setViewVisibility(lteToggle, View.VISIBLE);
        } else if (deviceType.getType() == AccessLevel.FULL) {
            setViewVisibility(bluetoothToggle, View.VISIBLE);
            setViewVisibility(wifiToggle, View.VISIBLE);
            setViewVisibility(lteToggle, View.VISIBLE);
        }
    }

    /**
     * Checks the WiFi connectivity
     *
     * @param device The {@link RegisteredDevice} instance of the device to check for WiFi connectivity
     */
    private boolean checkWifi(RegisteredDevice device) {

        Log.d(TAG, "handleWifiCheck()");

        WifiManager wifiService = (WifiManager) this.machApp.getSystemService(Context.WIFI_SERVICE);

        if (wifiService == null || !wifiService.isWifiEnabled()) {
            postMessage(getString(R.string.wifi_turned_off));
            Log.d(TAG, "handleWifiCheck() end: failed");
            return false;
        }

        Log.d(TAG, "handleWifiCheck() end: passed");

        // get the SSID and display it to the user
        WifiInfo info = wifiService.getConnectionInfo();

        String ssid = info.getSSID();

        // Android reports "<unknown ssid>" when the SSID is not available, and wraps UTF-8 SSIDs
        // in double quotes, which are stripped for display.
        if (ssid != null &&
                !ssid.equals("<unknown ssid>") &&
                info.getSupplicantState() == SupplicantState.COMPLETED) {

            Context context = this.machApp;
            String msg = context.getString(R.string.comm_msg_wifi_connect_wifi_name,
                    UiMessages.getDeviceName(context, device),
                    ssid.replace("\"", ""));

            postMessage(msg);
        } else {
            String msg = this.machApp.getString(
                    R.string.activity_loading_change_connection_msg,
                    device.getConnectionProtocol(),
                    UiMessages.getDeviceName(this.machApp, device));

            postMessage(msg);
        }

        return true;
    }

    /**
     * Checks the internet connectivity through the LTE channel, by the smart phone's internet connection
     *
     * @param device The {@link RegisteredDevice} instance of the device to check for internet
     */
    private boolean checkInternet(RegisteredDevice device) {

        Log.d(TAG, "handleInternetCheck()");

        ConnectivityManager manager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if (manager == null || manager.getActiveNetworkInfo() == null) {

            postMessage(getString(R.string.no_internet_connection));

            Log.d(TAG, "handleInternetCheck() end: failed");
            return false;
        }

        Log.d(TAG, "handleInternetCheck() end: passed");

        postMessage(this.machApp.getString(
                R.string.activity_loading_change_connection_msg,
                device.getConnectionProtocol(),
                UiMessages.getDeviceName(this.machApp, device)));

        return true;
    }

    /**
     * Launches the update activity, which the user has to pass before continuing to use the MACH device.
     */
    private void openUpdateScreen() {

        Log.d(TAG, "openUpdateActivity()");

        // Cancel the connection sequence
        this.sequenceRunner.cancel();

        // The UI listener moves to uiMessageListener so progress messages keep arriving after this
        // screen stops handling config and state.
        Motorhome motorhome = this.machApp.getMotorhome();

        // unregister the activity UI listeners
        motorhome.removeConfigListener(this);
        motorhome.removeStateListener(this);

        // update the UI listener for UI messages
        motorhome.registerEventListener(this.uiMessageListener);

        // go to the update screen
        this.machApp.navigateTo(this, ForceUpdateActivity.class);

        Log.d(TAG, "Switching from Loading to Update activity.");

        // finish the current activity
        finish();
    }

    /**
     * Checks whether the communication with the MACH device through a specific connection protocol is established.
     *
     * @param protocol The connection protocol one wishes to check for connectivity with the device
     * @param device   The {@link RegisteredDevice} instance of the device to check connectivity for
     */
    private void checkMachConnection(ConnectionType protocol, RegisteredDevice device, Callback<Boolean> task) {

        Log.d(TAG, "handleMachConnectionCheck(), protocol: " + protocol + ", device: " + device);

        Motorhome motorhome = this.machApp.getMotorhome();

        // if there is no motorhome, then do nothing
        if (motorhome == null) {
            return;
        }

        // check if communication with MACH is established.
        Pair<Boolean, String> configStatus =
                motorhome.checkConfigurationStatus(this, device);

        if (configStatus.getFirst()) {

            postMessage(getString(R.string.activity_loading_successfully_connected));

            Log.d(TAG, "Connection with MACH is established.");

            task.onSuccess(true);
        } else {
            String message = configStatus.getSecond();

            if (message != null) {
                postMessage(message);
                postMessage(message);
            }

            task.onSuccess(false);
        }
    }

    private void showConnectivityLayout() {
        this.connectivityLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the "Not registered" text
     */
    private void showNotRegistered() {

        // Show the not registered message
        postMessage(getString(R.string.user_not_registered));

        this.connectivityLayout.setVisibility(View.GONE);
        this.loginLayout.setVisibility(View.VISIBLE);

        setViewVisibility(registerButton, View.GONE);
        setViewVisibility(logoutButton, View.GONE);

        refreshDetailsVisibility();
    }

    private static void applyVisibility(View view, int visibility) {
        view.setVisibility(visibility);
    }

    /**
     * Proceeds to the Main UI activity to control and configure the MACH device
     */
    private void proceedToMainActivity2() {

        Log.d(TAG, "proceedToMainActivity()");

        // cancel the connection sequence runner
        this.sequenceRunner.cancel();

        Motorhome motorhome = this.machApp.getMotorhome();

        // unregister the activity UI listeners
        motorhome.removeConfigListener(this);
        motorhome.removeStateListener(this);

        // update the UI listener for UI messages
        motorhome.registerEventListener(this.uiMessageListener);

        // go to the main screen
        this.machApp.navigateTo(this, MainActivity.class);
    }

    /**
     * Checks if the users is logged in
     *
     * @return True if the user has an account stored and assigned for it's usage
     */
    private boolean checkLoggedIn() {

        this.account = CloudAccountAuthenticator.getAccount(this.machApp);

        if (this.account == null) {
            if (!isFinishing()) {
                runOnUiThread(this::showNotRegistered);
            }
            return false;
        }

        // The current user is set before any device connects.
        this.machApp.setCurrentUser(this.account);
        setViewVisibility(registerButton, View.VISIBLE);
        setViewVisibility(logoutButton, View.VISIBLE);

        return true;
    }

    /**
     * Checks the toggle button of a specific protocol type
     *
     * @param protocolType The connection protocol used in the connection with the MACH device
     */
    private void showProtocolSelection(ConnectionType protocolType) {

        if (isFinishing()) {
            return;
        }

        // Protocols without a case leave the toggles as they are.
        switch (protocolType) {
            case WIFI:
                runOnUiThread(this::selectWifiToggle);
                break;
            case BLUETOOTH:
                runOnUiThread(this::selectBluetoothToggle);
                break;
            case LTE:
                runOnUiThread(this::selectLteToggle);
                break;
        }
    }

    /**
     * Shows the settings dialog
     */
    private void showSettingsDialog(int messageId) {
        YesNoDialog dialog = new YesNoDialog(
                this,
                messageId,
                R.string.action_settings,
                R.string.dialog_set_value_cancel_btn_text,
                this::onSettingsResult);

        dialog.show();
    }

    /**
     * Opens the app settings or restarts the connection sequence
     */
    private void onSettingsResult(boolean isChecked) {

        if (isChecked) {
            UiMessages.openAppSettings(this);
        } else {
            restartConnectionSequence();
        }
    }

    /**
     * Sets the visibility of detail buttons for the selectedDevice device accordingly
     */
    private void updateDetailsVisibility() {

        // Details only make sense with both a device and an account.
        boolean visible =
                this.selectedDevice != null &&
                        this.account != null;

        this.connectionDetailsButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Checks the connectivity for the selected connection protocol of the current device.
     */
    private void checkConnectivityStep(ConnectionType[] connectedAddress, Callback callback) {
        Log.i(TAG, "ConnSeq 6: handleConnectivityCheck");

        if (!runConnectivityCheck(connectedAddress[0], this.selectedDevice)) {
            Log.i(TAG, "ConnSeq 6: No connectivity: false");
            callback.onSuccess(new Pair<>(false, false));
            return;
        }

        Log.i(TAG, "ConnSeq 6: true");
        callback.onSuccess(new Pair<>(true, null));
    }

    /**
     * Checks if the signed device credentials have been downloaded into the local secure store.
     *
     * @param callback The task callback to be run when the current task is finished
     */
    private void syncCredentialsStep(Callback callback) {
        Log.i(TAG, "ConnSeq 7: credentials synchronization()");

        if (this.connectionCancelled) {
            Log.i(TAG, "ConnSeq 7: false");
            Log.e(TAG, "Connection sequence was cancelled. " +
                    "Returning from method startConnectionSequence().");
            callback.onSuccess(new Pair<>(false, null));
            return;
        }

        if (!this.backendReachable || this.signedCredentialsStored) {
            Log.i(TAG, "ConnSeq 7: true");
            callback.onSuccess(new Pair<>(true, null));
            return;
        }

        String key = this.deviceKey;

        this.backend.getDeviceDetails(key, new CredentialsSyncCallback(this, key, callback));

    }

    /**
     * Syncs MACH BASIC LTE mach drivers (hjson)
     * In case current selected mach is not MACH BASIC LTE this step is skipped.
     *
     * @param callback The task callback to be run when the current task is finished
     */
    private void syncDriversStep(RegisteredDevice[] connectedDevice, Callback callback) {
        Log.i(TAG, "ConnSeq 8: MACH-BASIC-LTE drivers sync");

        if (this.connectionCancelled) {
            Log.i(TAG, "ConnSeq 8: false");
            Log.e(TAG, "Connection sequence was cancelled. " +
                    "Returning from method startConnectionSequence().");
            callback.onSuccess(new Pair<>(false, null));
            return;
        }

        // if it is not LTE selected mach, skip basic lte drivers sync
        if (connectedDevice[0].getType() != RetryPolicy.AccessLevel.BASIC_LTE) {
            Log.i(TAG, "ConnSeq 8: true");
            callback.onSuccess(new Pair<>(true, null));
            return;
        }

        Log.i(TAG, "Synchronization for MACH-BASIC-LTE drivers in progress.");

        if (!this.backendReachable || this.driversSynced) {
            Log.i(TAG, "ConnSeq 8: No MACH-BASIC-LTE drivers config. Still: true");
            callback.onSuccess(new Pair<>(true, null));
            return;
        }

        // The last stored drivers config id is sent with the version check.
        Integer driversVersion = this.database.getLastDriversConfigId();

        Log.d(TAG, "drivers file version: " + driversVersion);
        this.backend.checkVersion(driversVersion, new DriversSyncCallback(this, callback));
    }

    /**
     * In case selected Mach is MACH BASIC sync config from backend.
     *
     * @param callback The task callback to be run when the current task is finished
     */
    private void syncBasicConfigStep(RegisteredDevice[] connectedDevice, Callback callback) {
        Log.i(TAG, "ConnSeq 9: MACH Basic config sync");

        if (this.connectionCancelled) {
            Log.i(TAG, "ConnSeq 9: false");
            Log.e(TAG, "Connection sequence was cancelled. " +
                    "Returning from method startConnectionSequence().");
            callback.onSuccess(new Pair<>(false, null));
            return;
        }


        // if it is not BASIC or BASIC LTE, skip basic config sync
        if (connectedDevice[0].getType() != RetryPolicy.AccessLevel.BASIC &&
                connectedDevice[0].getType() != RetryPolicy.AccessLevel.BASIC_LTE) {
            Log.i(TAG, "ConnSeq 9: true");
            callback.onSuccess(new Pair<>(true, null));
            return;
        }

        Log.i(TAG, "Config synchronization for MACH-BASIC in progress.");

        if (!this.backendReachable || // if not connected to a backend
                this.basicConfigSynced) // if the config is synced already
        {
            Log.i(TAG, "ConnSeq 9: No basic config. Still: true");
            Log.d(TAG, "Will not check for MACH-BASIC config, because either no internet" +
                    " connection or config was already synchronized.");
            callback.onSuccess(new Pair<>(true, null));
            return;
        }

        String key = connectedDevice[0].getMachId();

        this.backend.getDeviceInfo(key, new BasicConfigSyncCallback(this, key, callback));
    }

    /**
     * In case selected Mach is MACH BASIC sync release type from backend.
     *
     * @param callback The task callback to be run when the current task is finished
     */
    private void syncReleaseTypeStep(RegisteredDevice[] connectedDevice, Callback callback) {
        Log.i(TAG, "10: MACH Basic releaseType sync");

        if (this.connectionCancelled) {
            Log.i(TAG, "10: false");
            Log.e(TAG, "Connection sequence was cancelled. " +
                    "Returning from method startConnectionSequence().");
            callback.onSuccess(new Pair<>(false, null));
            return;
        }

        // if it is not BASIC or BASIC LTE, skip release type sync
        if (connectedDevice[0].getType() != RetryPolicy.AccessLevel.BASIC &&
                connectedDevice[0].getType() != RetryPolicy.AccessLevel.BASIC_LTE) {
            Log.i(TAG, "10: true");
            callback.onSuccess(new Pair<>(true, null));
            return;
        }

        if (!this.backendReachable || // if not connected to a backend
                this.releaseTypeSynced) // if the release type is synced already
        {
            Log.i(TAG, "10: No release type. Still: true");
            Log.d(TAG, "Will not check for MACH-BASIC release type, because either no internet" +
                    " connection or config was already synchronized.");
            callback.onSuccess(new Pair<>(true, null));
            return;
        }

        Log.i(TAG, "releaseType synchronization for MACH in progress.");

        String key = connectedDevice[0].getMachId();

        this.backend.getDeviceStatus(key, new ReleaseTypeSyncCallback(this, key, callback));
    }

    /**
     * Connect to MACH, assign current active motorhome to user, load the config and check for connectivity to MACH.
     *
     * @param connectedDevice  device to which we have connected.
     * @param connectedAddress address via which we have established connection to Mach.
     * @param callback         the task callback to be run when the current task is finished
     */
    private void connectStep(RegisteredDevice[] connectedDevice, ConnectionType[] connectedAddress, Callback callback) {
        Log.i(TAG, "ConnSeq 11: connect()");

        if (this.connectionCancelled) {
            Log.i(TAG, "ConnSeq 11: cancelled. Callback: false");
            Log.e(TAG, "Connection sequence was cancelled. " +
                    "Returning from method startConnectionSequence().");
            callback.onSuccess(new Pair<>(false, null));
            return;
        }

        RegisteredDevice targetDevice = connectedDevice[0];
        ConnectionType protocol = connectedAddress[0];

        if (targetDevice.getType() == AccessLevel.FULL && targetDevice.getToken().isEmpty()) {
            Log.e(TAG, "MACH FULL should have shared secret but it doesn't! " +
                    "Returning from connect()");
            callback.onSuccess(new Pair<>(false, null));
            return;
        }

        this.machApp.connect2(this, this, targetDevice);

        Motorhome motorhome = this.machApp.getMotorhome();

        if (motorhome == null) {
            callback.onError(new IllegalStateException("Cannot connect! Motorhome is NULL!"));
            return;
        }

        // While loading, messages come from the sequence itself; uiMessageListener is registered
        // again when leaving this screen.
        motorhome.unregisterEventListener(this.uiMessageListener);

        // The same callback serves as delegate and as target; ConnectCallback wraps the Boolean
        // result into the step Pair.
        checkMachConnection(protocol, targetDevice, new ConnectCallback(this, callback, callback));
    }

    /**
     * Shows the user message, which will be posted on the UI thread.
     */
    private void showMessage(final String msg, Callback task) {

        // refresh only if the messages actually differ
        if (messageView.getText().equals(msg)) {
            task.onSuccess(null);
            return;
        }

        if (!isFinishing()) {
            runOnUiThread(() -> setMessageText(msg));
        }

        // complete after 2 seconds so the message stays visible to the user
        final long delay = 2 * 1000;

        // Completes after 2000 ms so each message stays visible before the next queued one
        // replaces it. It completes even when the activity is finishing, so the queue never
        // stalls.
        this.scheduler.schedule(() -> completeCallback(task),
                delay);
    }

    private static void completeCallback(Callback task) {
        task.onSuccess(null);
    }

    /**
     * Changes to PUBSUB_CONNECTION, MACHEND_INIT or SYSTEM_POWER_REGIME restart the sequence; the
     * error argument is not used.
     */
    @Override
    public void onStateChanged(Throwable error, Map<String, PropertyValue> state) {

        Log.d(TAG, "valuesUpdate()");

        if (state.containsKey("PUBSUB_CONNECTION") ||
                state.containsKey("MACHEND_INIT") ||
                state.containsKey("SYSTEM_POWER_REGIME")) {
            Log.d(TAG, "updates contain PUBSUB_CONNECTION, calling startConnectionSequence()");
            restartConnectionSequence();
        }

        Log.d(TAG, "valuesUpdate() end");
    }

    @Override
    public void onConfigChanged(MachineData config) {

        String tag = TAG;

        Log.d(tag, "Received MACH configuration file.");

        // The database update runs on the executor, off the listener thread.
        this.executor.execute(() -> updateMachInfo(config));

        RegisteredDevice device = getSelectedDevice();

        // a MACH BASIC device is connected directly via Bluetooth
        boolean basicDevice = (device != null && device.getType() == AccessLevel.BASIC);
        // A BASIC device skips the remaining steps: the sequence is cancelled and blocked, and the
        // device connects directly.
        if (basicDevice) {
            cancelConnectionSequence();
            connectBasicDevice(device);
        } else {
            restartConnectionSequence();
        }

        Log.d(tag, "onConfigurationChanged() end");
    }

    /**
     * Updates the MACH info stored in the database from a received configuration.
     *
     * @param config The received MachineData.
     */
    private void updateMachInfo(MachineData config) {
        String version = config.getVersion();
        String key = config.getMachId();
        ReleaseChannel releaseType = config.getReleaseType();

        if (version != null && releaseType != null && key != null) {
            Log.d(TAG, "Updating MACH info with ID: " + key +
                    " version " + version +
                    " and release type " + releaseType);

            if (this.availableUpdate != null && !this.availableUpdate.isEmpty()) {

                Log.d(TAG, "Available update for MACH" +
                        " version " + version + " is: " + this.availableUpdate);

                if (VersionUtils.isGreaterThan(this.availableUpdate, version)) {
                    database.upsertAlias(key, version, releaseType, this.availableUpdate);
                } else {
                    database.upsertAlias(key, version, releaseType, null);
                }
            } else {
                database.upsertAlias(key, version, releaseType, null);
            }
        }
    }

    private void setMessageText(String newMessage) {
        this.messageView.setText(newMessage);
    }

    /**
     * Safe to call from any thread. The current visibility is compared first, so unchanged views
     * post no UI work.
     */
    private void setViewVisibility(View view, int visibility) {
        if (view.getVisibility() == visibility) {
            return;
        }

        if (isFinishing()) {
            return;
        }

        runOnUiThread(() -> applyVisibility(view, visibility));
    }

    /**
     * Switches the UI state to Wifi connectivity selected
     */
    private void selectWifiToggle() {
        this.wifiToggle.setChecked(true);
        this.bluetoothToggle.setChecked(false);
        this.lteToggle.setChecked(false);
    }

    /**
     * Switches the UI state to Bluetooth connectivity selected
     */
    private void selectBluetoothToggle() {
        this.wifiToggle.setChecked(false);
        this.bluetoothToggle.setChecked(true);
        this.lteToggle.setChecked(false);
    }

    /**
     * Switches the UI state to LTE connectivity selected
     */
    private void selectLteToggle() {
        this.wifiToggle.setChecked(false);
        this.bluetoothToggle.setChecked(false);
        this.lteToggle.setChecked(true);
    }

    /**
     * Registers the button listeners and the connectivity broadcast receiver
     */
    @SuppressLint("MissingPermission")
    private void registerListeners() {

        this.demoButton.setOnClickListener(this::startDemoMode);
        this.productionButton.setOnClickListener(this::openProduction);
        this.registerButton.setOnClickListener(this::openDeviceRegistration);
        this.loginButton.setOnClickListener(this::openLogin);
        this.connectionDetailsButton.setOnClickListener(this::onDetailsClicked);
        // Assigned here so onResume can attach it to the toggles right after this method returns.
        this.protocolToggleListener = this::onProtocolToggled;

        this.howToUseButton.setOnClickListener(this::onHowToUseClicked);

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);

        // Connectivity, Bluetooth and bond changes lift a block so the next refresh can retry. A
        // pairing request is answered with the device PIN.
        BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();

                Log.d(TAG, "connectivityStatusReceiver.onReceive(), action: " + action);

                if (action == null) {
                    Log.w(TAG, "Action is empty. Ignoring");
                    return;
                }

                if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                    if (intent.hasExtra(WifiManager.EXTRA_NEW_STATE)) {
                        // A WiFi or network change may affect backend access, so credentials are
                        // checked again on the next run.
                        LoadingActivity.this.credentialsValid = false;
                        SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                        Log.i(TAG, "Wifi change: EXTRA_NEW_STATE: " + state);
                        unblockConnectionSequence();
                    } else {
                        Log.i(TAG, "Wifi, no change detected, state == null");
                    }
                } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    LoadingActivity.this.credentialsValid = false;

                    Log.i(TAG, "Mobile data change detected");
                    unblockConnectionSequence();
                } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    Log.i(TAG, "Bluetooth state changed " + action);
                    unblockConnectionSequence();
                } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                    Log.i(TAG, "Pairing request received.");

                    RegisteredDevice device = LoadingActivity.this.selectedDevice;
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

                    // Only the first pairing request per activity instance is answered with the
                    // PIN; after that, pinPending is false and requests fall through to
                    // unblocking.
                    if (device != null && adapter != null && pinPending) {
                        String pairingKey = device.getPairingKey();

                        // Same PIN rule as the bonding in checkBluetooth: the pairing key for
                        // BASIC devices, "0000" for the rest.
                        byte[] pin = device.getType() == AccessLevel.BASIC ?
                                pairingKey != null ? pairingKey.getBytes() : null :
                                "0000".getBytes();

                        BluetoothDevice bondable = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                        if (pin != null) {
                            boolean pinOk = bondable.setPin(pin);

                            Log.d(TAG, "Setting PIN result: " + pinOk);
                        }

                        bondable.createBond();
                        pinPending = false;
                        return;
                    }

                    unblockConnectionSequence();
                } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {

                    // forward the bond state change as a local broadcast
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                    // A missing extra gives ERROR, which matches none of the states below, so
                    // nothing is unblocked.
                    int state = intent.getIntExtra(
                            BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);

                    if (state == BluetoothDevice.BOND_NONE) {
                        unblockConnectionSequence();
                    } else if (state == BluetoothDevice.BOND_BONDING) {

                        final String message = "Asking user for BLE pairing PIN code in progress...";
                        Log.i(TAG, message);
                        unblockConnectionSequence();
                    } else if (state == BluetoothDevice.BOND_BONDED) {

                        final String message =
                                "BLE pairing procedure finished. Bonded with target device successfully.";

                        Log.i(TAG, message);
                        unblockConnectionSequence();
                    }
                }

                Log.d(TAG, "connectivityStatusReceiver.onReceive() end");
            }
        };

        this.connectivityReceiver = receiver;

        registerReceiver(receiver, intentFilter);
    }


    /**
     * Runs the connectivity checks with a specific device and network connection
     *
     * @param protocol The connection protocol one wishes to check for connectivity with the selectedDevice
     * @param device   A {@link RegisteredDevice} instance of the selectedDevice to be checked for connectivity
     */
    private boolean runConnectivityCheck(ConnectionType protocol, RegisteredDevice device) {

        showConnectivityState(protocol, device);

        // refresh the visibility of buttons - we cannot do some tasks so they have to be hidden
        refreshDetailsVisibility();

        switch (protocol) {
            case WIFI:
                return checkWifi(device);
            case BLUETOOTH:
                return checkBluetooth(device);
            case LTE:
                return checkInternet(device);
            default:
                Log.e(TAG, "We forgot to add case for: " + protocol);
                return false;
        }
    }

    /**
     * Loads the stored device from the database and shows its connection protocol
     */
    private void loadStoredDevice() {
        this.selectedDevice = this.database.getFirstPage();

        if (this.selectedDevice != null) {
            showProtocolSelection(this.selectedDevice.getConnectionProtocol());
            showConnectivityState(this.selectedDevice.getConnectionProtocol(), this.selectedDevice);
        }
    }

    /**
     * Retrieves the {@link RegisteredDevice} instance
     */
    private RegisteredDevice getSelectedDevice() {
        synchronized (this.stateLock) {
            return this.selectedDevice;
        }
    }

    /**
     * Runs on singleExecutor so the database read stays off the UI thread.
     */
    private void selectProtocolAndLoad(ConnectionType protocol) {
        this.selectedDevice = this.database.getFirstPage();
        changeConnection(protocol);
    }

    /**
     * The toggle state is updated at once. Without a loaded device, loading and the protocol
     * change move to singleExecutor.
     */
    private void onProtocolToggled(View toggleButton) {
        ConnectionType protocol = (ConnectionType) toggleButton.getTag();

        Log.i(TAG, "changed to protocol: " + protocol.toString());

        showProtocolSelection(protocol);

        if (this.selectedDevice != null) {
            changeConnection(protocol);
        } else {
            this.singleExecutor.execute(() -> selectProtocolAndLoad(protocol));
        }
    }

    private void openUrl(String url) {

        // A null URL restarts the sequence instead of opening a browser. The block set when the
        // dialog opened is lifted first, because a restart does nothing while blocked.
        if (url == null) {
            unblockConnectionSequence();

            restartConnectionSequence();
            return;
        }

        Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));

        // A failure such as no app handling the link is only logged.
        try {
            startActivity(browserIntent);
        } catch (Throwable t) {
            Log.e(TAG, "Error opening URL " + url);
        }
    }

    private void showHowToUseDialog() {
        new HowToUseDialog(this, this::openUrl).show();
    }

    /**
     * The sequence stays blocked while the dialog is open.
     */
    private void onHowToUseClicked(View v) {
        cancelConnectionSequence();

        if (isFinishing()) {
            return;
        }

        runOnUiThread(this::showHowToUseDialog);
    }

    /**
     * Asks for confirmation. It then removes the stored accounts and, only if that succeeded,
     * clears local data and opens the login screen.
     */
    private class LogoutClickListener implements View.OnClickListener {

        private LoadingActivity activity;

        public LogoutClickListener(LoadingActivity activity) {
            this.activity = activity;
        }

        /**
         * Runs on the executor: it drops the motorhome, clears the database, then navigates.
         */
        private void logout() {
            LoadingActivity.this.machApp.invalidateMotorhome2();
            LoadingActivity.this.database.clearAll();
            LoadingActivity.this.machApp.navigateTo(LoadingActivity.this, CloudLoginActivity.class);
        }

        private void showLogoutError() {
            UiMessages.showShortToast(LoadingActivity.this, R.string.unexpected_error);
        }

        private void onLogoutConfirmed(GenericConfirmDialog dialog, View b) {
            dialog.dismiss();

            boolean success = CloudAccountAuthenticator.removeAccounts(this.activity);

            if (success) {
                Log.i(TAG, "Logout clicked! Clearing account, database" +
                        " and redirecting to the login screen.");

                executor.execute(this::logout);
            } else {
                Log.e(TAG, "Failed to clear account!");

                if (LoadingActivity.this.isFinishing()) {
                    return;
                }

                LoadingActivity.this.runOnUiThread(this::showLogoutError);
            }
        }


        @Override
        public void onClick(View v) {
            GenericConfirmDialog dialog = new GenericConfirmDialog(
                    this.activity, getString(R.string.fragment_settings_user_logout));

            dialog.setOnConfirmClickListener(b -> onLogoutConfirmed(dialog, b));

            dialog.show();
        }
    }


    /**
     * Turns loading progress counts from the communicators into user messages once this screen has
     * handed over.
     */
    private class UiMessageListener implements Listener<LoadingMessage> {

        @Override
        public void onEvent(LoadingMessage message) {
            final int loadingCount = message.getLoadingCount();

            Log.d(TAG, "received an UI message from the communicators: " + loadingCount);

            String progressMsg = UiMessages.getFormattedString(LoadingActivity.this, loadingCount);

            postMessage(progressMsg);
        }
    }

    /**
     * FULL devices get the connection info dialog for their protocol; the other types get the
     * BASIC dialog with the pairing key. On dismiss, the block is lifted and the sequence
     * restarts.
     */
    private void showDeviceDialog(RegisteredDevice device) {

        if (device.getType() == AccessLevel.FULL) {
            Dialog dialog = new ConnectionInfoDialog(this, device.getConnectionProtocol());

            dialog.show();

            // when dismissed, we restart the connection sequence
            dialog.setOnDismissListener(this::onDeviceInfoDismissed);
        } else {
            Dialog dialog = new BasicConnectionInfoDialog(this, device.getPairingKey());

            dialog.show();
            dialog.setOnDismissListener(this::onDeviceDialogDismissed);
        }
    }

    private void onDetailsClicked(View v) {

        // Blocks the sequence while the dialog is open; onDeviceDialogDismissed or
        // onDeviceInfoDismissed restarts it.
        cancelConnectionSequence();

        // send empty message to UI to remove existing text from previous connection sequence.
        postMessage("");

        RegisteredDevice device = this.selectedDevice;

        if (device == null) {
            return;
        }

        if (isFinishing()) {
            return;
        }

        runOnUiThread(() -> showDeviceDialog(device));
    }

    private void onDeviceDialogDismissed(DialogInterface d) {
        unblockConnectionSequence();
        restartConnectionSequence();
    }

    private void onDeviceInfoDismissed(DialogInterface d) {
        unblockConnectionSequence();
        restartConnectionSequence();
    }

    /**
     * Like registration and login, this stops and blocks the sequence and drops the motorhome
     * before leaving.
     */
    private void openProduction(View v) {

        cancelConnectionSequence();

        this.machApp.invalidateMotorhome2();

        this.machApp.navigateTo(this, ProductionActivity.class);
    }

    private void openDeviceRegistration(View v) {

        cancelConnectionSequence();

        this.machApp.invalidateMotorhome2();

        this.machApp.navigateTo(this, DeviceRegistrationActivity.class);
    }

    private void openLogin(View v) {

        cancelConnectionSequence();

        this.machApp.invalidateMotorhome2();

        this.machApp.navigateTo(this, CloudLoginActivity.class);
    }

    /**
     * Starts the demo mode with a demo device.
     */
    private void startDemoMode(View v) {

        // Cancel the active connection sequence
        cancelConnectionSequence();

        // Use the stored account, or a demo account if none is stored
        Credentials account = CloudAccountAuthenticator.getAccount(this.machApp);

        // Demo mode also works without a stored account by using fixed demo credentials.
        if (account == null) {
            account = new Credentials(
                    "demo",
                    "demo",
                    "user",
                    null);
        }

        machApp.setCurrentUser(account);

        // Switch the app to the demo hardware type
        this.machApp.switchHardwareType2(AccessLevel.DEMO);

        // invalidate the current motorhome
        this.machApp.invalidateMotorhome2();

        RegisteredDevice device = new RegisteredDevice(
                "DEMOMACHID00",
                "DEMO",
                "DEMO DEVICE",
                AccessLevel.DEMO,
                ConnectionType.BLUETOOTH,
                "MTIzNDU2Nzg5MDEyMzQ1Ng==");

        // The demo connection has no activity argument and goes straight to MainActivity when
        // onDemoLoginDone is called.
        machApp.connect2(null, this::onDemoLoginDone, device);
    }

    private void onDemoLoginDone(MachineData data) {
        proceedToMainActivity2();
    }
}
