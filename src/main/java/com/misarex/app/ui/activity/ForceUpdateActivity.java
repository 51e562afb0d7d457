/*
 * Runs a forced two-stage update for the primary stored device: the update is first downloaded
 * from the cloud and then transferred to the device. On creation the activity registers a state
 * listener on the Motorhome client. On a background thread, checkStoredUpdate then picks the
 * starting stage from what the database and file store hold. Download results go through
 * startDownload to onDownloadSucceeded or onDownloadFailed, and transfer results go through
 * TransferResultCallback to onTransferSucceeded or onTransferFailed; each handler records
 * updateStatus and then posts view changes with runOnUiThread. The dialogs after each stage store
 * the WIFI or BLUETOOTH protocol and return to LoadingActivity.
 */
package com.misarex.app.ui.activity;

import static com.misarex.app.ui.activity.UpdateStatus.*;
import static app.config.ReleaseChannel.parse;
import static java.lang.String.format;

import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.misarex.app.MachApp;
import com.misarex.app.database.MachRepository;
import com.misarex.app.ui.uiviews.UiMessages;

import app.callback2.Callback;
import app.callback.ForwardingCallback;
import app.pelrevo.PelreVoApi;
import app.config.ReleaseChannel;
import app.device3.Motorhome;
import app.device3.PropertyValue;
import app.device3.Transport;
import app.dialogs.OkDialog;
import app.dialogs.YesNoDialog;
import app.fenraro.FenraRoManager;
import app.fenraro.MachUpdater;
import app.model.DeviceInfo2;
import app.model.RegisteredDevice;
import app.utils.NetworkMonitor;
import task.scheduler.Scheduler;
import misarex.com.machremote.R;
import app.device.state.DeviceStateValue;
import mach.storage.FenraRoStorage;

import java.util.Map;

public class ForceUpdateActivity extends AppCompatActivity {

    private static final String TAG = ForceUpdateActivity.class.getSimpleName();
    private Motorhome.StateListener connectionListener;
    /**
     * Current stage. showExitPrompt reads it to pick the back-press warning, and onConnectionEvent
     * reads it to decide whether a lost connection aborts a transfer; it stays PAUSED until
     * checkStoredUpdate or a stage method changes it.
     */
    private UpdateStatus updateStatus = UPDATE_PAUSED;
    private MachApp app;
    private Motorhome machClient;
    private DeviceInfo2 deviceInfo;
    private MachRepository database;
    private PelreVoApi cloudApi;
    /**
     * Updater used for startUpdate; cancelUpdateTasks sets it to null, after which startTransfer
     * only shows the transfer views.
     */
    private MachUpdater transferManager;
    /**
     * Primary device loaded by checkStoredUpdate; the retry handlers and both protocol switches
     * read and update this object.
     */
    private RegisteredDevice device;
    /**
     * Updater used for download; cancelUpdateTasks sets it to null, after which downloadUpdate
     * only shows the progress views.
     */
    private MachUpdater downloader;
    private NetworkMonitor connection;
    private FenraRoStorage fileStore;
    /**
     * Last PUBSUB connection state from onConnectionEvent; it starts true, so a transfer may begin
     * before any state event arrives.
     */
    private boolean connected = true;
    private LinearLayout downloadLayout;
    private TextView updateVersionText;
    private TextView downloadProgressText;
    private ProgressBar downloadProgressBar;
    private Button retryDownloadButton;
    private LinearLayout transferLayout;
    private TextView transferVersionText;
    private TextView transferProgressText;
    private ProgressBar transferProgressBar;
    private Button retryTransferButton;
    private ImageView iconView;
    /**
     * Both listeners are created once in bindViews and handed to the updaters each time a stage
     * starts; each posts its text update to the UI thread.
     */
    private FenraRoManager.ProgressListener downloadProgressCallback;
    private FenraRoManager.ProgressListener transferProgressCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        setTheme(UiMessages.getThemeResId(this));
        setContentView(R.layout.activity_update);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        app = (MachApp) getApplication();
        connection = app.getLocationService();
        database = app.getDatabase();
        cloudApi = app.getDataRepository();
        fileStore = new FenraRoStorage(app);
        machClient = app.getMotorhome();
        Scheduler executor = app.getNetworkClient();
        // The four-argument updater gets no Motorhome client and is used here only to download,
        // while the six-argument one also gets machClient and the event log and performs the
        // transfer.
        downloader = new MachUpdater(this, cloudApi, database, executor);
        transferManager = new MachUpdater(this, cloudApi, machClient, database, app.getEventLog(), executor);
        bindViews();

        // Kept in a field so onDestroy removes the same listener object; a new method reference
        // would be a different object.
        connectionListener = this::onConnectionEvent;
        machClient.addStateListener(connectionListener);
        // The database reads and the stage decision run off the UI thread, and every view change
        // they cause goes through runOnUiThread.
        AsyncTask.execute(this::checkStoredUpdate);
        Log.d(TAG, "onCreate() end");
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "Destroying activity...");
        super.onDestroy();
        // Detaches from the icon drawable, the Motorhome client and both updaters;
        // cancelUpdateTasks also sets the updaters to null.
        iconView.setImageDrawable(null);
        machClient.removeStateListener(connectionListener);
        cancelUpdateTasks();
    }

    private void bindViews() {
        downloadLayout = findViewById(R.id.update_download_layout);
        updateVersionText = findViewById(R.id.update_version);
        downloadProgressText = findViewById(R.id.download_progress);
        retryDownloadButton = findViewById(R.id.try_download_again_button);
        downloadProgressBar = findViewById(R.id.download_progress_bar);

        transferLayout = findViewById(R.id.update_transfer_layout);
        transferVersionText = findViewById(R.id.update_transfer_version);
        transferProgressText = findViewById(R.id.transfer_progress);
        transferProgressBar = findViewById(R.id.transfer_progress_bar);
        retryTransferButton = findViewById(R.id.try_transfer_again_button);

        iconView = findViewById(R.id.icon);
        ImageView backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(this::onBackClicked);
        retryDownloadButton.setOnClickListener(this::onRetryDownloadClicked);
        retryTransferButton.setOnClickListener(this::onRetryTransferClicked);
        downloadProgressCallback = this::postDownloadProgress;
        transferProgressCallback = this::postTransferProgress;
    }

    private void showDownloadProgress() {
        downloadLayout.setVisibility(View.VISIBLE);
        retryDownloadButton.setVisibility(View.GONE);
        downloadProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * A retry restarts the stage with the device and info loaded earlier; a retried download
     * fetches the latest version again first.
     */
    private void onRetryDownloadClicked(View v) {
        startDownload(device.getMachId(), deviceInfo);
    }

    private void onRetryTransferClicked(View v) {
        tryTransferUpdate(device.getMachId(), deviceInfo);
    }

    /**
     * The updater passes a version label and a progress number, and the number becomes text for
     * the progress resource: for example, 42 is formatted as "42" into R.string.progress.
     */
    private void postDownloadProgress(String version, int progress) {
        runOnUiThread(() -> updateDownloadProgressText(version, progress));
    }

    private void updateDownloadProgressText(String version, int progress) {
        updateVersionText.setText(format(getString(R.string.update), version));
        downloadProgressText.setText(format(getString(R.string.progress), String.valueOf(progress)));
    }

    /**
     * Adapts the Boolean result of downloadUpdate to the success and failure handlers; the Boolean
     * value itself is not inspected.
     */
    private void startDownload(String machId, DeviceInfo2 deviceInfo) {
        downloadUpdate(machId, deviceInfo, new Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
                onDownloadSucceeded();
            }

            @Override
            public void onError(Throwable throwable) {
                onDownloadFailed();
            }
        });
    }

    private void onDownloadFailed() {
        // The status is recorded even while the activity is closing, and only the view update is
        // skipped; runOnUiThread lets this run from any callback thread.
        updateStatus = UPDATE_DOWNLOAD_FAILED;
        if (isFinishing() || isDestroyed()) {
            return;
        }
        runOnUiThread(this::showDownloadFailed);
    }

    private void showDownloadFailed() {
        downloadProgressBar.setVisibility(View.GONE);
        retryDownloadButton.setVisibility(View.VISIBLE);
        downloadProgressText.setText(getString(R.string.download_stopped));
        new OkDialog(this, getString(R.string.update_download_failed), getString(R.string.ok)).show();
    }

    private void onDownloadSucceeded() {
        Log.d(TAG, "Showing update succeeded message to the user.");
        updateStatus = UPDATE_DOWNLOAD_FINISHED;
        if (isFinishing() || isDestroyed()) {
            return;
        }
        runOnUiThread(this::showDownloadFinished);
    }

    private void showDownloadFinished() {
        downloadLayout.setVisibility(View.GONE);
        transferLayout.setVisibility(View.VISIBLE);
        OkDialog dialog = new OkDialog(this, getString(R.string.update_download_finished), getString(R.string.ok));
        dialog.show();
        // Confirming stores WIFI for the device and opens the loading screen; tryTransferUpdate
        // refuses to transfer over any other protocol.
        dialog.setOkAction(this::startWifiSetupInBackground);
    }

    /**
     * Fetches the latest version, which also refreshes deviceInfo in the database, and downloads
     * it if one came back. If downloader is already null, only the progress views are shown and
     * callback is never called.
     */
    private void downloadUpdate(String machId, DeviceInfo2 deviceInfo, Callback<Boolean> callback) {
        runOnUiThread(this::showDownloadProgress);
        if (downloader != null) {
            updateStatus = UPDATE_DOWNLOAD_STARTED;
            downloader.setProgressListener(downloadProgressCallback);
            fetchUpdateVersion(machId, deviceInfo.getCurrentVersion(), parse(deviceInfo.getReleaseType()), new Callback<String>() {
                @Override
                public void onSuccess(String version) {
                    // Set as soon as the version lookup answers, before it is known whether a
                    // download is needed, so a back press warns about cancelling a download from
                    // here on.
                    updateStatus = UPDATE_DOWNLOAD_IN_PROGRESS;
                    // A null version skips the download and is reported as success, which leads to
                    // the download-finished dialog.
                    if (version == null) {
                        callback.onSuccess(true);
                    } else {
                        if (downloader == null) {
                            callback.onError(new IllegalStateException("Error fetching update versions. Instance of downloadUpdater is null!"));
                        } else {
                            // Uses the deviceInfo parameter, not the field that fetchUpdateVersion
                            // has just reloaded.
                            downloader.download(machId, deviceInfo.getCurrentVersion(), parse(deviceInfo.getReleaseType()), new Callback<Void>() {
                                @Override
                                public void onSuccess(Void data) {
                                    Log.d(TAG, "Downloading update finished!");
                                    callback.onSuccess(true);
                                }

                                @Override
                                public void onError(Throwable throwable) {
                                    Log.e(TAG, "Downloading update failed!", throwable);
                                    callback.onError(throwable);
                                }
                            });
                        }
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                    Log.e(TAG, "Error fetching available update from backend.", throwable);
                    callback.onError(throwable);
                }
            });
        }
    }

    /**
     * downloadUpdate fills the second parameter with the current version. On success the result is
     * stored as an alias row and the deviceInfo field is reloaded before the caller sees the
     * version; onError is not overridden, so ForwardingCallback, built with the caller's callback,
     * handles errors.
     */
    private void fetchUpdateVersion(String machId, String deviceName, ReleaseChannel channel, Callback<String> callback) {
        cloudApi.getLatestVersion(machId, deviceName, channel, new ForwardingCallback<String>(callback) {
            @Override
            public void onSuccess(String version) {
                database.upsertAlias(machId, deviceName, channel, version);
                deviceInfo = database.getAlias(machId);
                callback.onSuccess(version);
            }
        });
    }

    /**
     * No device or no alias leaves the status PAUSED and does nothing. An unknown update version,
     * or one not found in the file store, starts a download. For example, a known update version
     * with hasUpdate returning true goes straight to tryTransferUpdate.
     */
    private void checkStoredUpdate() {
        device = database.getFirstPage();
        if (device == null) {
            updateStatus = UPDATE_PAUSED;
            Log.d(TAG, "No primary device stored in the database, returning from MACH updater.");
            return;
        }
        String machId = device.getMachId();
        deviceInfo = database.getAlias(machId);
        if (deviceInfo == null) {
            updateStatus = UPDATE_PAUSED;
            Log.d(TAG, "MACH info is null, returning from MACH updater.");
            return;
        }

        String version = deviceInfo.getUpdateVersion();
        if (version == null) {
            Log.d(TAG, "Update version from " + deviceInfo.getCurrentVersion() + " is unknown.");
            startDownload(machId, deviceInfo);
        } else {
            // The stored update is looked up by device type, current version, release channel,
            // target version and the fixed file suffix.
            boolean isUpdateStored = fileStore.hasUpdate(device.getType().toString(), deviceInfo.getCurrentVersion(), parse(deviceInfo.getReleaseType()), version, "_mach_update.json");
            Log.d(TAG, "Is update for " + deviceInfo.getCurrentVersion() + " stored? " + isUpdateStored);

            if (!isUpdateStored) {
                startDownload(machId, deviceInfo);
            } else {
                tryTransferUpdate(machId, deviceInfo);
            }
        }
    }

    /**
     * Checks run in order: activity alive, PUBSUB connected, stored protocol WIFI. The first
     * failing check shows its dialog and stops; only when all pass does the transfer start on a
     * background thread.
     */
    private void tryTransferUpdate(String machId, DeviceInfo2 deviceInfo) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (!connected) {
            Log.d(TAG, "MACH is not connected. Cannot transfer update!");
            runOnUiThread(this::showNotConnectedDialog);
            return;
        }
        if (device.getConnectionProtocol() != Transport.ConnectionType.WIFI) {
            runOnUiThread(this::showWifiRequiredDialog);
            return;
        }
        AsyncTask.execute(() -> transferUpdateToMach(machId, deviceInfo));
    }

    private void transferUpdateToMach(String machId, DeviceInfo2 deviceInfo) {
        // While the online connection is up, the user is asked to remove the SIM instead of transferring.
        if (connection.connected.get() && connection.isOnline()) {
            // The try covers only posting the dialog; this branch never starts the transfer, and
            // showRemoveSimDialog leaves a retry button for later.
            try {
                runOnUiThread(this::showRemoveSimDialog);
            } catch (Throwable t) {
                Log.e(TAG, "Error showing dialog for removing SIM from MACH.");
            }
        } else {
            startTransfer(machId, deviceInfo, new TransferResultCallback(this));
        }
    }

    /**
     * Package-private so TransferResultCallback can call it; it follows the same record-then-post
     * pattern as the download handlers.
     */
    final void onTransferSucceeded() {
        Log.d(TAG, "Update transfer to MACH succeeded.");
        updateStatus = UPDATE_TRANSFER_FINISHED;
        if (isFinishing() || isDestroyed()) {
            return;
        }
        runOnUiThread(this::showTransferFinished);
    }

    private void startWifiSetupInBackground() {
        AsyncTask.execute(this::finishWifiSetup);
    }

    /**
     * Runs on a background thread because it writes to the database. The WIFI protocol is saved
     * before the updaters are cancelled, the client is invalidated and the loading screen is
     * opened.
     */
    private void finishWifiSetup() {
        device.setConnectionProtocol(Transport.ConnectionType.WIFI);
        database.upsertPage(device);
        cancelUpdateTasks();
        app.invalidateMotorhome2();
        runOnUiThread(this::openLoadingScreen);
    }

    /**
     * The status moves to STARTED and, if the updater still exists, straight to IN_PROGRESS before
     * startUpdate is called; success is passed on as true.
     */
    private void startTransfer(String machId, DeviceInfo2 deviceInfo, Callback<Boolean> callback) {
        updateStatus = UPDATE_TRANSFER_STARTED;
        runOnUiThread(this::showTransferStarted);
        if (transferManager != null) {
            // Transfer progress arrives through the notification listener, not the progress
            // listener used for downloads.
            transferManager.setNotificationListener(transferProgressCallback);
            updateStatus = UPDATE_TRANSFER_IN_PROGRESS;
            transferManager.startUpdate(machId, deviceInfo.getCurrentVersion(), parse(deviceInfo.getReleaseType()), new Callback<Void>() {
                @Override
                public void onSuccess(Void data) {
                    Log.d(TAG, "Update transfer finished successfully.");
                    callback.onSuccess(true);
                }

                @Override
                public void onError(Throwable throwable) {
                    Log.e(TAG, "Update transfer failed with error: " + throwable.getMessage(), throwable);
                    callback.onError(throwable);
                }
            });
        }
    }

    final void onTransferFailed() {
        Log.e(TAG, "Update transfer failed!");
        updateStatus = UPDATE_TRANSFER_FAILED;
        if (isFinishing() || isDestroyed()) {
            return;
        }
        runOnUiThread(this::showTransferFailed);
    }

    private void postTransferProgress(String version, int progress) {
        runOnUiThread(() -> updateTransferProgressText(version, progress));
    }

    private void updateTransferProgressText(String version, int progress) {
        transferVersionText.setText(format(getString(R.string.update), version));
        transferProgressText.setText(format(getString(R.string.progress), String.valueOf(progress)));
    }

    private void showTransferStarted() {
        downloadLayout.setVisibility(View.GONE);
        transferLayout.setVisibility(View.VISIBLE);
        retryTransferButton.setVisibility(View.GONE);
        transferProgressBar.setVisibility(View.VISIBLE);
    }

    private void showTransferFinished() {
        transferProgressBar.setVisibility(View.GONE);
        retryTransferButton.setVisibility(View.GONE);
        transferProgressText.setText(getString(R.string.transfer_completed));
        OkDialog dialog = new OkDialog(this, getString(R.string.transfer_completed_explanation), getString(R.string.ok));
        dialog.show();
        dialog.setOkAction(this::finishBluetoothSetupInBackground);
    }

    private void finishBluetoothSetupInBackground() {
        AsyncTask.execute(this::finishBluetoothSetup);
    }

    /**
     * Counterpart of finishWifiSetup after a successful transfer: it stores BLUETOOTH for the
     * device, cancels the updaters, invalidates the client and returns to LoadingActivity.
     */
    private void finishBluetoothSetup() {
        device.setConnectionProtocol(Transport.ConnectionType.BLUETOOTH);
        database.upsertPage(device);
        cancelUpdateTasks();
        app.invalidateMotorhome2();
        app.navigateTo(this, LoadingActivity.class);
    }

    private void showTransferFailed() {
        transferProgressBar.setVisibility(View.GONE);
        retryTransferButton.setVisibility(View.VISIBLE);
        transferProgressText.setText(getString(R.string.transfer_stopped));
        new OkDialog(this, getString(R.string.update_transfer_stopped), getString(R.string.ok)).show();
    }

    /**
     * Each updater is cancelled once and then set to null, so later calls skip it, and
     * downloadUpdate and startTransfer skip their work after that.
     */
    private void cancelUpdateTasks() {
        if (transferManager != null) {
            Log.d(TAG, "Cancelling update transfer.");
            transferManager.cancel();
            transferManager = null;
        }
        if (downloader != null) {
            Log.d(TAG, "Cancelling update download.");
            downloader.cancel();
            downloader = null;
        }
    }

    /**
     * OK action of the not-connected dialog; it drops both updaters and the client before going
     * back to loading.
     */
    private void returnToLoading() {
        cancelUpdateTasks();
        app.invalidateMotorhome2();
        app.navigateTo(this, LoadingActivity.class);
    }

    private void showNotConnectedDialog() {
        OkDialog dialog = new OkDialog(this, getString(R.string.mach_not_connected_transfer_update), getString(R.string.confirm));
        dialog.show();
        dialog.setOkAction(this::returnToLoading);
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed()");
        runOnUiThread(this::showExitPrompt);
    }

    private void showExitPrompt() {
        // For example, during UPDATE_TRANSFER_IN_PROGRESS the prompt warns about cancelling the
        // transfer, while STARTED, FINISHED, FAILED and PAUSED states get the plain exit prompt.
        int stringId = updateStatus == UPDATE_DOWNLOAD_IN_PROGRESS ? R.string.update_download_cancel_warning : (updateStatus == UPDATE_TRANSFER_IN_PROGRESS ? R.string.update_transfer_cancel_warning : R.string.exit_application_prompt);
        new YesNoDialog(ForceUpdateActivity.this, stringId, this::exitIfConfirmed).show();
    }

    /**
     * Only a confirmed answer cancels the updaters and closes the task; declining leaves any
     * running stage untouched.
     */
    private void exitIfConfirmed(boolean confirmed) {
        if (confirmed) {
            cancelUpdateTasks();
            finishAndRemoveTask();
        }
    }

    /**
     * The on-screen back button leaves without the confirmation that the system back press shows.
     */
    private void onBackClicked(View v) {
        cancelUpdateTasks();
        app.invalidateMotorhome2();
        app.navigateTo(this, LoadingActivity.class);
    }

    private void showWifiRequiredDialog() {
        OkDialog dialog = new OkDialog(this, getString(R.string.mach_transfer_update_wifi_explanation), getString(R.string.ok));
        dialog.show();
        dialog.setOkAction(this::startWifiSetupInBackground);
    }

    /**
     * Puts the transfer section into its stopped state with the retry button visible, so the
     * transfer can be retried after the SIM is removed.
     */
    private void showRemoveSimDialog() {
        OkDialog dialog = new OkDialog(ForceUpdateActivity.this, getString(R.string.update_transfer_remove_sim_explanation), getString(R.string.ok));
        dialog.show();
        downloadLayout.setVisibility(View.GONE);
        transferLayout.setVisibility(View.VISIBLE);
        transferProgressBar.setVisibility(View.GONE);
        retryTransferButton.setVisibility(View.VISIBLE);
        transferProgressText.setText(getString(R.string.transfer_stopped));
    }

    /**
     * Reads only the PUBSUB_CONNECTION entry. It counts as connected when the enum status string
     * matches DeviceStateValue.ON's value under String.matches, which is a whole-string regex
     * match. A loss during an in-progress transfer cancels the updaters and shows the
     * connection-lost dialog; any other loss only blocks the next transfer attempt.
     */
    public void onConnectionEvent(Throwable error, Map<String, PropertyValue> state) {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        if (state.containsKey("PUBSUB_CONNECTION")) {
            boolean connected = state.get("PUBSUB_CONNECTION").asEnumStatus().value.matches(DeviceStateValue.ON.value);
            Log.d(TAG, "Got PUBSUB connection event. Connected: " + connected);
            this.connected = connected;

            if (!connected && updateStatus == UPDATE_TRANSFER_IN_PROGRESS) {
                cancelUpdateTasks();
                runOnUiThread(this::showConnectionLostDialog);
            }
        }
    }

    private void showConnectionLostDialog() {
        OkDialog dialog = new OkDialog(this, getString(R.string.mach_connection_lost_update_transfer), getString(R.string.confirm));
        dialog.show();
        dialog.setOkAction(this::exitToLoading);
    }

    private void exitToLoading() {
        app.invalidateMotorhome2();
        app.navigateTo(this, LoadingActivity.class);
    }

    private void openLoadingScreen() {
        Log.d(TAG, "Switching activity to Loading!");
        app.navigateTo(this, LoadingActivity.class);
    }
}
