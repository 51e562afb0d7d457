/*
 * Drives a screen that checks for, downloads and then installs a software update on the connected
 * MACH. Work runs in three stages. The check asks the repository for the latest version and
 * records the answer in the database. The download pulls the update onto the phone through one
 * MachUpdater. The install first probes the live connection, then hands the update to a second
 * MachUpdater. Database reads and network calls run off the main thread through AsyncTask.execute,
 * while every view change is posted back with runOnUiThread. Two fields, machConnected and
 * connectionLost, track connection state from pub/sub events and from the install probe, and
 * onDestroy reads them to decide whether to return to the loading screen.
 */
package app.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.callback2.Callback;
import app.callback.ForwardingCallback;
import app.config.ReleaseChannel;
import app.device3.Transport.ConnectionType;
import app.device3.PropertyValue;
import app.device3.Motorhome;
import app.device.state.DeviceStateValue;
import app.dialogs.OkDialog;
import app.dialogs.UpdateInfoDialog;
import app.dialogs.YesNoDialog;
import app.pelrevo.PelreVoApi;
import app.fenraro.FenraRoManager.ProgressListener;
import app.fenraro.MachUpdater;
import app.model.DeviceInfo2;
import app.model.RegisteredDevice;
import app.utils.NetworkMonitor;
import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.LoadingActivity;
import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.uiviews.CardTitleView;
import com.misarex.app.ui.uiviews.UiMessages;
import machine.data.MachineData;
import mach.storage.FenraRoStorage;
import task.scheduler.Scheduler;
import com.misarex.app.database.MachRepository;

import java.util.Map;

import org.json.JSONObject;

import misarex.com.machremote.R;

public class MachFullUpdateFragment extends MachFragment {

    /**
     * Tag used for every log line in this class.
     */
    private static final String LOG_TAG = MachFullUpdateFragment.class.getSimpleName();

    private TextView versionText;
    private TextView downloadVersionText;
    private TextView installVersionText;
    private TextView connectionText;

    private TextView downloadProgressText;
    private TextView installProgressText;
    private LinearLayout downloadLayout;
    private LinearLayout installLayout;

    private ImageView connectionWarningIcon;
    private Button checkButton;
    private Button downloadButton;
    private Button installButton;

    private MainActivity mainActivity;
    private Motorhome machConnection;
    private NetworkMonitor updateSettings;
    /**
     * Passed as the timeout to fetchNotification when probing the connection before an install.
     */
    private int CONNECTION_TIMEOUT = 3000;

    /**
     * Created on the first download, reused for later downloads, and set back to null by
     * cancelPendingTasks so the next download builds a fresh one.
     */
    private MachUpdater downloadTask;
    /**
     * Built like downloadTask but for the install transfer. It is created lazily after a
     * successful connection probe and cleared in cancelPendingTasks.
     */
    private MachUpdater installTask;
    private MachRepository database;
    private PelreVoApi updateRepository;
    private FenraRoStorage updateStore;
    private Scheduler settingsStore;

    /**
     * Cached update record for this machine. It is reread from the database before downloading and
     * installing, and after each successful version lookup, so it reflects the latest stored
     * alias.
     */
    private DeviceInfo2 updateInfo;
    /**
     * Device loaded by loadInitialState. Its id and connection protocol drive every check,
     * download and install call.
     */
    private RegisteredDevice machDevice;

    /**
     * Stored as fields so the same listener instances can be attached to the updater tasks
     * whenever those are recreated.
     */
    private ProgressListener downloadProgressListener;
    private ProgressListener installProgressListener;
    private MachApp machApp;
    /**
     * Starts as true so the screen assumes a live connection until a pub/sub event or a failed
     * probe says otherwise.
     */
    private boolean machConnected = true;
    /**
     * A latch: it becomes true on the first disconnect event and is never reset, so onDestroy
     * still sends the user to the loading screen after a reconnect.
     */
    private boolean connectionLost = false;

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreateView");
        // The layout must be inflated before bindViews looks up the views inside it.
        View layout = inflater.inflate(R.layout.fragment_mach_full_update, container, false);

        // Services are pulled from the application only when the fragment is attached.
        // suppressReconnect is set while this screen is shown and cleared again in onDestroy.
        this.mainActivity = (MainActivity) getActivity();
        if (this.mainActivity != null) {
            machApp = (MachApp) mainActivity.getApplication();
            updateSettings = machApp.getLocationService();
            database = machApp.getDatabase();
            updateRepository = machApp.getDataRepository();
            updateStore = new FenraRoStorage(machApp);
            machConnection = machApp.getMotorhome();
            settingsStore = machApp.getNetworkClient();

            mainActivity.suppressReconnect = true;
        }

        CardTitleView titleView = layout.findViewById(R.id.fragment_mach_update_ctv);
        titleView.setIconVisibility(View.GONE);
        titleView.resetTitleMargin();

        bindViews(layout);
        // The database reads and the silent first version check run on a background thread so that
        // view creation is not blocked.
        AsyncTask.execute(this::loadInitialState);
        return layout;
    }

    private void onCheckClick(final View v) {
        this.checkForUpdates(true);
    }

    /**
     * Despite the target's name, installUpdate performs only the download stage and then reports
     * success or failure.
     */
    private void onDownloadClick(final View v) {
        AsyncTask.execute(this::installUpdate);
    }

    private void onInstallClicked(final View v) {
        // Starts the install path on a background thread, because startInstallFlow reads the
        // database before touching the connection.
        AsyncTask.execute(this::startInstallFlow);
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy called in " + LOG_TAG);
        if (mainActivity != null) {
            mainActivity.suppressReconnect = false;
        }

        // Leaving the screen after any disconnect, or while disconnected, routes through the
        // loading screen so the connection gets set up again.
        if (!machConnected || connectionLost) {
            machApp.navigateTo(mainActivity, LoadingActivity.class);
        }

        // Cancels running transfers and detaches their listeners so they do not call back into a
        // destroyed fragment.
        this.cancelPendingTasks();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        Log.d(LOG_TAG, "onPause called in " + LOG_TAG);
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d(LOG_TAG, "onResume called in " + LOG_TAG);
        super.onResume();
    }

    @Override
    public void onStateChanged(Throwable error, Map<String, PropertyValue> parameters) {
        Activity activity = this.getActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        if (parameters.containsKey("PUBSUB_CONNECTION")) {
            PropertyValue connectionStatus = parameters.get("PUBSUB_CONNECTION");
            if (connectionStatus != null && !connectionStatus.isNull()) {
                // String.matches treats the ON value as a regular expression; connected is true
                // only when the whole status string matches it.
                boolean connected = connectionStatus.asEnumStatus().value.matches(DeviceStateValue.ON.value);
                Log.d(LOG_TAG, "Got connection event in MachFullUpdater. Connected: " + connected);
                if (!connected) {
                    connectionLost = true;
                }
                machConnected = connected;
                // The flags are updated on the caller's thread, while the label and warning icon
                // are redrawn on the UI thread.
                activity.runOnUiThread(this::updateConnectionStatus);
            }
        }
    }

    @Override
    public void onConfigChanged(MachineData parameters) {
        // A null version leaves the current label unchanged.
        String version = parameters.getVersion();
        if (version != null) {
            Activity activity = this.getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // The localized "current version" string is built off the UI thread; only the setText
            // is posted.
            String currentVersion = activity.getString(R.string.current_version, version);

            activity.runOnUiThread(() -> setVersionText(currentVersion));
        }
    }

    /**
     * Wired as the download progress listener in bindViews. It may be called from any thread, so
     * it hands the view update to the UI thread.
     */
    private void postDownloadProgress(final String version, final int progress) {
        Activity activity = this.getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        activity.runOnUiThread(() -> showDownloadProgress(version, progress));
    }

    private void showDownloadProgress(String updateVersion, int progress) {
        // Shows the version being downloaded and its progress. For example, version "1.1" and
        // progress 40 fill the update and progress format strings with "1.1" and "40".
        downloadVersionText.setText(String.format(getString(R.string.update), updateVersion));
        downloadProgressText.setText(String.format(getString(R.string.progress), String.valueOf(progress)));
    }

    /**
     * Install counterpart of postDownloadProgress, attached to installTask as its notification
     * listener.
     */
    private void postInstallProgress(final String version, final int progress) {
        Activity activity = this.getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        activity.runOnUiThread(() -> showInstallProgress(version, progress));
    }

    private void showInstallProgress(String updateVersion, int progress) {
        installVersionText.setText(String.format(getString(R.string.update), updateVersion));
        installProgressText.setText(String.format(getString(R.string.progress), String.valueOf(progress)));
    }

    /**
     * Despite its name, this shows a modal OK dialog rather than a toast. It can be called from
     * any thread and does nothing once the activity is finishing.
     */
    private void showToast(String text) {
        final Activity activity = this.getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        activity.runOnUiThread(() -> this.showMessageDialog(activity, text));
    }

    private void showMessageDialog(Activity activity, String message) {
        OkDialog dialog = new OkDialog(activity,
                message,
                getString(R.string.close));
        dialog.show();
    }

    /**
     * Re-enables the download button so the user can retry, reports the failure, and resets the
     * download labels to their "no update" state.
     */
    private void onDownloadFailed() {
        final Activity activity = this.getActivity();
        Log.d(LOG_TAG, "Showing update download failed message to the user.");
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        setButtonEnabled(downloadButton, true);
        showToast(getString(R.string.downloading_update_failed));
        activity.runOnUiThread(this::showDownloadNoUpdate);

    }

    /**
     * After a successful download the download section is hidden and the install section shown, so
     * the install button becomes the next step.
     */
    private void onDownloadSucceeded() {
        final Activity activity = this.getActivity();
        Log.d(LOG_TAG, "Showing update download succeeded message to the user.");
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        this.setButtonEnabled(downloadButton, true);
        this.showDownloadLayout(false);
        this.showInstallLayout(true);
        this.showToast(getString(R.string.download_update_successful));
        activity.runOnUiThread(this::resetDownloadStatus);
    }

    private void showDownloadNoUpdate() {
        downloadVersionText.setText(R.string.no_update);
        downloadProgressText.setText(R.string.no_progress);
    }

    /**
     * Can be called from background callbacks; the visibility change itself is always applied on
     * the UI thread.
     */
    private void showDownloadLayout(boolean visible) {
        final Activity activity = this.getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        activity.runOnUiThread(() -> setDownloadLayoutVisible(visible));
    }

    private void setDownloadLayoutVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden section also frees its space in the layout.
        int downloadingState = visible ? View.VISIBLE : View.GONE;
        downloadLayout.setVisibility(downloadingState);
    }

    private void resetDownloadStatus() {
        downloadVersionText.setText(R.string.no_update);
        downloadProgressText.setText(R.string.no_progress);
    }

    private void showInstallLayout(boolean visible) {
        Activity activity = this.getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        activity.runOnUiThread(() -> setInstallLayoutVisible(visible));
    }

    private void setInstallLayoutVisible(boolean visible) {
        int installState = visible ? View.VISIBLE : View.GONE;
        installLayout.setVisibility(installState);
    }

    private void resetInstallStatus() {
        installVersionText.setText(R.string.no_update);
        installProgressText.setText(R.string.no_progress);
    }

    private void resetInstallTexts() {
        installVersionText.setText(R.string.no_update);
        installProgressText.setText(R.string.no_progress);
    }

    /**
     * After a finished transfer both sections are hidden and the check button re-enabled, then a
     * dialog explains that the transfer is complete.
     */
    private void onInstallSucceeded() {
        Log.d(LOG_TAG, "Update installation on MACH succeeded.");
        final Activity activity = this.getActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        this.setButtonEnabled(installButton, true);
        activity.runOnUiThread(this::resetInstallTexts);
        this.setButtonEnabled(checkButton, true);
        this.showDownloadLayout(false);
        this.showInstallLayout(false);

        activity.runOnUiThread(() -> this.showTransferCompleteDialog(activity));
    }

    private void showTransferCompleteDialog(Activity activity) {
        OkDialog dialog = new OkDialog(activity, getString(R.string.transfer_completed_explanation),
                getString(R.string.close));

        // Closing the dialog, by any means, stops leftover tasks, invalidates the current
        // Motorhome and opens the loading screen. The first two steps run on a background thread,
        // and navigation is posted back to the UI thread.
        dialog.setOnDismissListener(dialog1 -> AsyncTask.execute(() -> {
            cancelPendingTasks();
            machApp.invalidateMotorhome2();
            activity.runOnUiThread(() -> openLoadingScreen(activity));
        }));
        dialog.show();
    }

    /**
     * Tasks are cancelled before their listeners are cleared, and the fields are then set to null.
     * The next download or install therefore constructs a new MachUpdater instead of reusing a
     * cancelled one.
     */
    private void cancelPendingTasks() {
        if (installTask != null) {
            Log.d(LOG_TAG, "Cancelling update installation.");
            installTask.cancel();
            installTask.clearNotificationListener();
            installTask = null;
        }
        if (downloadTask != null) {
            Log.d(LOG_TAG, "Cancelling update download.");
            downloadTask.cancel();
            downloadTask.clearProgressListener();
            downloadTask = null;
        }
    }

    private void openLoadingScreen(Activity activity) {
        machApp.navigateTo(activity, LoadingActivity.class);
    }

    @SuppressLint("SetTextI18n")
    private void setVersionText(String version) {
        versionText.setText(version);
    }

    /**
     * Runs on a background thread: it loads the first stored device and its alias record, then
     * does a version check that shows no messages (shouldNotify false).
     */
    private void loadInitialState() {
        this.machDevice = database.getFirstPage();
        updateInfo = database.getAlias(machDevice.getMachId());
        checkForUpdates(false);
    }

    /**
     * Called when hasUpdate reports the version as present, so the screen moves straight to the
     * install-ready state.
     */
    private void onUpdateStored(String newVersion, boolean notifyUser) {
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        Log.d(LOG_TAG, "Update " + newVersion + " is stored on mobile device.");
        activity.runOnUiThread(() -> showUpdateReadyState(notifyUser, newVersion));
    }

    /**
     * Shows the install section, hides the download section and, for user-initiated checks, tells
     * the user the version can be installed.
     */
    private void showUpdateReadyState(boolean showMessage, String version) {
        this.setButtonEnabled(checkButton, true);
        this.showDownloadLayout(false);
        this.showInstallLayout(true);
        if (showMessage) {
            this.showToast(getString(R.string.update_version_available_proceed_to_installation, version));
        }
    }

    private void showUpdateMechanisms(Activity activity) {
        UpdateInfoDialog dialog = new UpdateInfoDialog(activity,
                getString(R.string.update_mechanisms),
                getString(R.string.update_mechanism_usb_info),
                getString(R.string.update_mechanism_lte_info),
                getString(R.string.update_mechanism_local_info),
                getString(R.string.close));
        dialog.show();
    }

    /**
     * The info icon opens a dialog describing the USB, LTE and local update mechanisms.
     */
    private void onMechanismInfoClick(View v) {
        Activity activity = this.getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        activity.runOnUiThread(() -> showUpdateMechanisms(activity));
    }

    private void onDownloadInfoClick(View v) {
        this.showToast(getString(R.string.download_update_info));
    }

    private void onInstallInfoClick(View v) {
        this.showToast(getString(R.string.install_update_info));
    }

    /**
     * The warning icon is visible only while disconnected; tapping it offers to reconnect.
     */
    private void onConnectionIconClick(View v) {
        Activity activity = this.getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        activity.runOnUiThread(() -> showNotConnectedDialog(activity));
    }

    /**
     * Must run on the UI thread; onStateChanged posts it there after updating machConnected.
     */
    private void updateConnectionStatus() {
        if (machConnected) {
            connectionText.setText(R.string.connected_to_mach);
            connectionWarningIcon.setVisibility(View.GONE);
        } else {
            connectionText.setText(R.string.not_connected_to_mach);
            connectionWarningIcon.setVisibility(View.VISIBLE);
        }
    }

    private void showNotConnectedDialog(Activity activity) {
        final int messageId;
        // Picks the explanation text for the device's protocol: WIFI and LTE have their own text,
        // and any other value gets the Bluetooth text.
        if (machDevice.getConnectionProtocol() == ConnectionType.WIFI) {
            messageId = R.string.not_connected_to_mach_explanation_wifi;
        } else if (machDevice.getConnectionProtocol() == ConnectionType.LTE) {
            messageId = R.string.not_connected_to_mach_explanation_lte;
        } else {
            messageId = R.string.not_connected_to_mach_explanation_bluetooth;
        }

        YesNoDialog dialog = new YesNoDialog(activity, messageId,
                R.string.connect,
                R.string.dialog_set_value_cancel_btn_text,
                choice -> onReconnectChoice(activity, choice));
        dialog.show();
    }

    /**
     * The reconnect attempt is made only when the user chose to connect, the machine is still
     * disconnected, and a Motorhome instance exists.
     */
    private void onReconnectChoice(Activity activity, boolean reconnect) {
        if (!reconnect || machConnected) {
            return;
        }
        if (machConnection == null) {
            return;
        }

        machConnection.tryConnect2();
        UiMessages.showToastResource(activity, R.string.attempting_to_reconnect);
    }

    @SuppressLint("SetTextI18n")
    private void bindViews(View layout) {
        downloadLayout = layout.findViewById(R.id.download_layout);
        installLayout = layout.findViewById(R.id.install_layout);
        versionText = layout.findViewById(R.id.versionMach);
        downloadProgressText = layout.findViewById(R.id.download_progress_textview);
        downloadVersionText = layout.findViewById(R.id.download_update_version_textview);

        installProgressText = layout.findViewById(R.id.install_progress_textview);
        installVersionText = layout.findViewById(R.id.install_update_version_textview);

        ImageView mechanismInfo = layout.findViewById(R.id.fenraRoWork_info);
        mechanismInfo.setOnClickListener(this::onMechanismInfoClick);

        ImageView downloadInfo = layout.findViewById(R.id.download_update_info);
        downloadInfo.setOnClickListener(this::onDownloadInfoClick);

        ImageView installInfo = layout.findViewById(R.id.install_update_info);
        installInfo.setOnClickListener(this::onInstallInfoClick);

        connectionText = layout.findViewById(R.id.connected_to_mach_text_view);
        connectionWarningIcon = layout.findViewById(R.id.connected_to_mach_exclamation);
        connectionWarningIcon.setOnClickListener(this::onConnectionIconClick);

        checkButton = layout.findViewById(R.id.check_for_updates_button);
        checkButton.setOnClickListener(this::onCheckClick);
        downloadButton = layout.findViewById(R.id.download_button);
        downloadButton.setOnClickListener(this::onDownloadClick);
        installButton = layout.findViewById(R.id.install_button);
        installButton.setOnClickListener(this::onInstallClicked);

        // Method references adapt the two post methods, each taking a version string and a
        // progress int, into ProgressListener instances.
        downloadProgressListener = this::postDownloadProgress;
        installProgressListener = this::postInstallProgress;
    }

    /**
     * Decides which section to show from the lookup result. shouldNotify is true for the check
     * button and false for the initial load; it only controls whether a message dialog appears.
     */
    private void checkForUpdates(boolean shouldNotify) {
        String machId = machDevice.getMachId();

        this.fetchLatestVersion(machId, updateInfo.getCurrentVersion(),
                ReleaseChannel.parse(updateInfo.getReleaseType()), new Callback<String>() {
            @Override
            public void onSuccess(String newVersion) {
                Activity activity = MachFullUpdateFragment.this.getActivity();
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }

                // An empty or null answer means no newer version, so both sections are hidden.
                if (newVersion == null || newVersion.isEmpty()) {
                    setButtonEnabled(checkButton, true);
                    showDownloadLayout(false);
                    showInstallLayout(false);
                    if (shouldNotify) {
                        showToast(getString(R.string.mach_software_up_to_date));
                    }
                } else {
                    // hasUpdate is asked about this device type, current version, channel and
                    // candidate version, using the "_mach_update.json" suffix. Its answer selects
                    // the install path or the download path.
                    boolean isNewVersion = updateStore.hasUpdate(machDevice.getType().toString(),
                            updateInfo.getCurrentVersion(), ReleaseChannel.parse(updateInfo.getReleaseType()),
                            newVersion, "_mach_update.json");
                    if (isNewVersion) {
                        onUpdateStored(newVersion, shouldNotify);
                    } else {
                        // Example: current "1.0", latest "1.1", and hasUpdate false. The download
                        // section is shown and, if the user started the check, a dialog reports
                        // that 1.1 was found.
                        setButtonEnabled(checkButton, true);
                        showDownloadLayout(true);
                        if (shouldNotify) {
                            showToast(getString(R.string.found_available_update, newVersion));
                        }
                    }
                }
            }

            // On lookup failure the check falls back to the update version cached in the database
            // record.
            @Override
            public void onError(Throwable error) {
                Activity activity = MachFullUpdateFragment.this.getActivity();
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }

                String newVersion = updateInfo.getUpdateVersion();
                // No cached update, or a cached update equal to the current version, is treated as
                // nothing to do; only a user-started check reports the failure.
                if (newVersion == null || newVersion.equals(updateInfo.getCurrentVersion())) {
                    if (shouldNotify) {
                        showToast(getString(R.string.unable_to_fetch_update_versions));
                    }
                } else {
                    boolean isNewVersion = updateStore.hasUpdate(machDevice.getType().toString(),
                            updateInfo.getCurrentVersion(),
                            ReleaseChannel.parse(updateInfo.getReleaseType()),
                            newVersion,
                            "_mach_update.json");
                    if (isNewVersion) {
                        onUpdateStored(newVersion, shouldNotify);
                    } else {
                        // Unlike the success path, this branch posts its view updates through
                        // runOnUiThread.
                        activity.runOnUiThread(() -> notifyDownloadNeeded(newVersion, shouldNotify));
                    }
                }
            }

            // Shows the download section and hides the install section.
            private void notifyDownloadNeeded(String newVersion, boolean shouldNotify) {
                Log.d(LOG_TAG, "Update version " + newVersion + " needs to be downloaded.");
                setButtonEnabled(checkButton, true);
                showDownloadLayout(true);
                showInstallLayout(false);
                if (shouldNotify) {
                    showToast(getString(R.string.update_version_needs_to_be_downloaded, newVersion));
                }
            }
        });
    }

    /**
     * Wraps the caller's callback so that a successful lookup is saved before the caller sees it;
     * onError is not overridden here, so ForwardingCallback's own handling applies to failures.
     */
    private void fetchLatestVersion(String deviceId,
                                    String version,
                                    ReleaseChannel channel,
                                    Callback<String> callback) {

        this.updateRepository.getLatestVersion(deviceId, version, channel,
                new ForwardingCallback<String>(callback) {
                    @Override
                    public void onSuccess(String newVersion) {
                        // The new latest version is upserted for this device, version and channel.
                        // updateInfo is then reloaded so the checks in checkForUpdates read the
                        // stored record.
                        database.upsertAlias(deviceId, version, channel, newVersion);
                        updateInfo = database.getAlias(deviceId);
                        callback.onSuccess(newVersion);
                    }
                });
    }

    // Background
    private void downloadUpdate(Callback<Boolean> callback) {
        // Rereads the alias so the download uses the newest stored versions instead of a stale
        // cache.
        String machId = machDevice.getMachId();
        updateInfo = this.database.getAlias(machId);

        // The button stays disabled until onDownloadSucceeded or onDownloadFailed turns it back
        // on.
        this.setButtonEnabled(downloadButton, false);
        if (downloadTask == null) {
            downloadTask = new MachUpdater(mainActivity, updateRepository, database, settingsStore);
            downloadTask.setProgressListener(downloadProgressListener);
        }

        // With no pending update version for the current version, nothing is downloaded and
        // success is reported at once. The install section then appears anyway.
        String version = updateInfo.getUpdateVersion(updateInfo.getCurrentVersion());
        if (version == null || version.isEmpty()) {
            callback.onSuccess(true);
        } else {
            downloadTask.download(machId, updateInfo.getCurrentVersion(),
                    ReleaseChannel.parse(updateInfo.getReleaseType()), new Callback<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    Log.d(LOG_TAG, "Downloading update finished!");
                    callback.onSuccess(true);
                }

                @Override
                public void onError(Throwable error) {
                    Log.e(LOG_TAG, "Downloading updates failed!", error);
                    callback.onError(error);
                }
            });
        }
    }

    // Background
    private void installUpdate() {
        // Bridges the download result to the UI handlers: any success, including the no-download
        // case, goes to onDownloadSucceeded, and any error goes to onDownloadFailed.
        downloadUpdate(new Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                onDownloadSucceeded();
            }

            @Override
            public void onError(Throwable error) {
                onDownloadFailed();
            }
        });
    }

    // Background
    private void startInstallFlow() {
        String machId = machDevice.getMachId();
        updateInfo = this.database.getAlias(machId);

        // This uses the cached flag from pub/sub events or an earlier probe; no live check has run
        // yet at this point.
        if (!machConnected) {
            Activity activity = this.getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            Log.d(LOG_TAG, "MACH is not connected. Cannot install update!");
            activity.runOnUiThread(() -> showMachNotConnectedDialog(activity));
            return;
        }

        ConnectionType protocol = machDevice.getConnectionProtocol();
        // Any protocol other than WIFI stops here and asks the user to switch to Wi-Fi instead of
        // installing.
        if (protocol != ConnectionType.WIFI) {
            Activity activity = this.getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            activity.runOnUiThread(() -> confirmWifiInstall(activity));
            return;
        }

        // Returns silently without showing a message; the install button has not been disabled yet
        // on this path.
        if (machConnection == null) {
            return;
        }

        // Disabled before probing so that repeated taps cannot start overlapping installs while
        // the probe runs.
        this.setButtonEnabled(installButton, false);
        machConnection.fetchNotification(CONNECTION_TIMEOUT, new Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                Activity activity = MachFullUpdateFragment.this.getActivity();
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }

                // A probe answer proves the link works, so the flag is corrected even if an
                // earlier event had cleared it.
                machConnected = true;
                setButtonEnabled(installButton, false);
                if (installTask == null) {
                    // This updater is built with the live Motorhome and the event log, unlike the
                    // download one, and reports progress through its notification listener.
                    installTask = new MachUpdater(activity, updateRepository, machConnection, database, machApp.getEventLog(), settingsStore);
                    installTask.setNotificationListener(installProgressListener);
                }

                // Success hands off to onInstallSucceeded, and failure to onTransferFailed, which
                // re-enables the button.
                installTask.startUpdate(machId, updateInfo.getCurrentVersion(),
                        ReleaseChannel.parse(updateInfo.getReleaseType()), new Callback<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        Log.d(LOG_TAG, "Update transfer finished successfully.");
                        onInstallSucceeded();
                    }

                    @Override
                    public void onError(Throwable error) {
                        Log.e(LOG_TAG, "Update transfer failed with error: " + error.getMessage(), error);
                        onTransferFailed();
                    }
                });
            }

            @Override
            public void onError(Throwable error) {
                Activity activity = MachFullUpdateFragment.this.getActivity();
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }

                // A failed probe marks the machine as disconnected, which onDestroy later reads,
                // and re-enables install for a retry.
                machConnected = false;
                setButtonEnabled(installButton, true);
                activity.runOnUiThread(() -> promptReconnect(activity));
            }

            private void promptReconnect(Activity activity) {
                OkDialog dialog = new OkDialog(activity,
                        getString(R.string.mach_not_connected_transfer_update),
                        getString(R.string.confirm));
                dialog.show();
                // The OK action is attached after show(); pressing OK triggers a reconnect
                // attempt.
                dialog.setOkAction(() -> reconnect(activity));
            }

            private void reconnect(Activity activity) {
                if (machConnection == null) {
                    return;
                }

                machConnection.tryConnect2();
                UiMessages.showToastResource(activity, R.string.attempting_to_reconnect);
            }
        });
    }

    /**
     * Resets the install labels and offers a retry through the re-enabled button.
     */
    private void onTransferFailed() {
        Log.e(LOG_TAG, "Update transfer failed!");
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        setButtonEnabled(installButton, true);
        showToast(getString(R.string.update_transfer_failed_retry));
        activity.runOnUiThread(this::resetInstallStatus);
    }

    private void confirmWifiInstall(Activity activity) {
        YesNoDialog dialog = new YesNoDialog(activity,
                R.string.mach_update_install_only_wifi,
                R.string.confirm,
                R.string.dialog_set_value_cancel_btn_text,
                choice -> onWifiConfirm(activity, choice));
        dialog.show();
    }

    /**
     * Declining leaves the protocol unchanged and only makes sure the install button is usable.
     */
    private void onWifiConfirm(Activity activity, boolean confirm) {
        if (confirm) {
            AsyncTask.execute(() -> transferUpdateOverWifi(activity));
        } else {
            setButtonEnabled(installButton, true);
        }
    }

    /**
     * Runs on a background thread: it saves WIFI as the device protocol, stops tasks, and
     * invalidates the Motorhome before moving to the loading screen, which is expected to connect
     * again using the saved protocol.
     */
    private void transferUpdateOverWifi(Activity activity) {
        machDevice.setConnectionProtocol(ConnectionType.WIFI);
        database.upsertPage(machDevice);
        cancelPendingTasks();

        machApp.invalidateMotorhome2();
        activity.runOnUiThread(() -> openLoadingScreenAfterInstall(activity));
    }

    private void openLoadingScreenAfterInstall(Activity activity) {
        machApp.navigateTo(activity, LoadingActivity.class);
    }

    /**
     * Shown when an install is attempted while machConnected is false; OK attempts a reconnect.
     */
    private void showMachNotConnectedDialog(Activity activity) {
        OkDialog dialog = new OkDialog(activity,
                getString(R.string.mach_not_connected_transfer_update),
                getString(R.string.confirm));

        dialog.show();
        dialog.setOkAction(() -> reconnectMach(activity));
    }

    private void reconnectMach(Activity activity) {
        if (machConnection == null) {
            return;
        }

        machConnection.tryConnect2();
        UiMessages.showToastResource(activity, R.string.attempting_to_reconnect);
    }

    /**
     * Safe to call from background callbacks: the state change is posted to the UI thread, and it
     * is dropped once the activity is finishing.
     */
    private void setButtonEnabled(Button button, boolean enabled) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(() -> setButtonState(button, enabled));
    }

    /**
     * Disabled buttons are also dimmed to 25% opacity so the state is visible; enabling restores
     * full opacity.
     */
    private static void setButtonState(Button button, boolean state) {
        button.setEnabled(state);
        if (state) {
            button.setAlpha(1.0F);
        } else {
            button.setAlpha(0.25F);
        }
    }
}
