/*
 * Runs a firmware update on a Bluetooth device from a zip file through the Nordic DFU library and
 * reports the outcome to a callback. startUpdate stores the callback, lets the subclass prepare
 * through onUpdateStart, registers progressListener and starts BasicDfuService. Listener events
 * log progress and update the active MainActivity's notification, toasts and connection-event
 * flag. On completion, error or abort, the listener unregisters itself, clears the flag, notifies
 * the callback and calls onUpdateEnd. When MainActivity.activeInstance is null, every UI step is
 * skipped.
 */
package dfu;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.uiviews.UiMessages;
import com.misarex.machbasic.updater.dfu.BasicDfuService;

import app.callback2.Callback;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import misarex.com.machremote.R;

@SuppressWarnings("unused")
public abstract class BaseDfuUpdater {

    private static final String LOG_TAG = "DFUUpdater";

    /**
     * Used for string lookups, toasts, listener registration and starting the service.
     */
    private final Context context;
    /**
     * Set by each startUpdate, replacing any earlier one; it is null until then, and null is
     * allowed.
     */
    private Callback<Boolean> callback = null;

    /**
     * Called by startUpdate before the listener is registered and the service starts.
     */
    public abstract void onUpdateStart();
    /**
     * Called from onDfuCompleted, onError, onDfuAborted and onDeviceDisconnected.
     */
    public abstract void onUpdateEnd();

    public BaseDfuUpdater(Context context){
        this.context = context;
    }

    private void showToast(int stringId){
        UiMessages.showToast(context, stringId, Toast.LENGTH_LONG);
    }

    /**
     * Dropped when no activity is active; otherwise it is posted through runOnUiThread so the
     * toast is shown on the UI thread.
     */
    private void showToastOnUiThread(int stringId) {
        MainActivity mainActivity = MainActivity.activeInstance;
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> showToast(stringId));
        }
    }

    /**
     * Passes state and text to the active activity's custom notification; does nothing when none
     * is active.
     */
    private void setUpdating(boolean state, String text){
        MainActivity activeInstance = MainActivity.activeInstance;
        if (activeInstance != null){
            activeInstance.showCustomNotification(state, text);
        }
    }

    /**
     * The listener is registered before the service starts so no early event is missed. Connection
     * events stay ignored on the activity until a terminal event or a disconnect clears the flag.
     */
    public void startUpdate(String deviceAddress, String filePath, Callback<Boolean> callback){
        this.callback = callback;
        onUpdateStart();
        DfuServiceListenerHelper.registerProgressListener(context, progressListener);
        // Android 8.0 and later need a notification channel before the service can post its
        // notification.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(context);
        }
        MainActivity activeInstance = MainActivity.activeInstance;
        if (activeInstance != null) activeInstance.setIgnoreConnectionEvents(true);
        DfuServiceInitiator starter = new DfuServiceInitiator(deviceAddress);
        // Keeps the existing bond, reads the firmware from the zip at filePath, and waits 400 ms
        // before preparing each data object.
        starter.setKeepBond(true);
        starter.setZip(filePath);
        starter.setPrepareDataObjectDelay(400L);
        // BasicDfuService runs the transfer; its events come back through the registered listener.
        starter.start(context, BasicDfuService.class);
    }

    /**
     * One listener instance per updater, created with it and registered again by every
     * startUpdate.
     */
    private final DfuProgressListener progressListener = new DfuProgressListenerAdapter() {

        @Override
        public void onProgressChanged(@NonNull String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            // Only logs; the percent is not shown in the UI.
            super.onProgressChanged(deviceAddress, percent, speed, avgSpeed, currentPart, partsTotal);
            Log.i(LOG_TAG, "MTU update progress changed to: " + percent + " percent.");
        }

        @Override
        public void onDeviceConnecting(@NonNull String deviceAddress) {
            super.onDeviceConnecting(deviceAddress);
            Log.i(LOG_TAG, "Device with address " + deviceAddress + " is connecting...");
        }

        @Override
        public void onDfuProcessStarting(@NonNull String deviceAddress) {
            super.onDfuProcessStarting(deviceAddress);
            Log.i(LOG_TAG, "DFU update starting...");
            // Turns the activity's update notification on; later events replace its text.
            setUpdating(true, context.getString(R.string.basic_dfu_update_starting_message));
        }

        @Override
        public void onEnablingDfuMode(@NonNull String deviceAddress) {
            super.onEnablingDfuMode(deviceAddress);
            Log.i(LOG_TAG, "Enabling DFU mode on device " + deviceAddress);
        }

        @Override
        public void onDfuProcessStarted(@NonNull String deviceAddress) {
            super.onDfuProcessStarted(deviceAddress);
            Log.i(LOG_TAG, "DFU update started.");
            setUpdating(true, context.getString(R.string.basic_dfu_update_started_message));
            showToastOnUiThread(R.string.basic_dfu_update_started);
        }

        // The flag is reset before the callback runs, and onUpdateEnd runs last. The library calls
        // onDeviceDisconnected just before this, so implementations see onUpdateEnd twice per
        // update. The listener is unregistered here, so no later update's events reach it.
        @Override
        public void onDfuCompleted(@NonNull String deviceAddress) {
            super.onDfuCompleted(deviceAddress);
            Log.i(LOG_TAG, "DFU update completed.");
            setUpdating(false, "");
            showToastOnUiThread(R.string.basic_update_finished);
            DfuServiceListenerHelper.unregisterProgressListener(context, this);
            MainActivity activeInstance = MainActivity.activeInstance;
            if (activeInstance != null) activeInstance.setIgnoreConnectionEvents(false);
            if (callback != null) callback.onSuccess(true);
            onUpdateEnd();
        }

        @Override
        public void onDeviceConnected(@NonNull String deviceAddress) {
            super.onDeviceConnected(deviceAddress);
            Log.i(LOG_TAG, "Device with address " + deviceAddress + " connected.");
        }

        @Override
        public void onDeviceDisconnecting(@NonNull String deviceAddress) {
            super.onDeviceDisconnecting(deviceAddress);
            Log.i(LOG_TAG, "Device with address " + deviceAddress + " is disconnecting.");
        }

        @Override
        public void onFirmwareValidating(@NonNull String deviceAddress) {
            super.onFirmwareValidating(deviceAddress);
            Log.i(LOG_TAG, "Validating DFU firmware...");
        }

        @Override
        public void onDeviceDisconnected(@NonNull String deviceAddress) {
            super.onDeviceDisconnected(deviceAddress);
            Log.i(LOG_TAG, "Device with address " + deviceAddress + " just disconnected.");
            // Unlike the terminal events, this leaves the listener registered and the callback
            // untouched.
            MainActivity activeInstance = MainActivity.activeInstance;
            if (activeInstance != null) activeInstance.setIgnoreConnectionEvents(false);
            setUpdating(false, "");
            onUpdateEnd();
        }

        @Override
        public void onError(@NonNull String deviceAddress, int error, int errorType, String message) {
            super.onError(deviceAddress, error, errorType, message);
            Log.e(LOG_TAG, "onError() code: " + error + " and message: " + message);
            setUpdating(false, "");
            showToastOnUiThread(R.string.basic_update_failed);
            DfuServiceListenerHelper.unregisterProgressListener(context, this);
            MainActivity activeInstance = MainActivity.activeInstance;
            if (activeInstance != null) activeInstance.setIgnoreConnectionEvents(false);
            if (callback != null) callback.onError(new RuntimeException("Updating DFU failed with error code: " + error + ", type: " + errorType + " and message: " + message));
            onUpdateEnd();
        }

        @Override
        public void onDfuAborted(@NonNull String deviceAddress) {
            super.onDfuAborted(deviceAddress);
            Log.i(LOG_TAG, "DFU update aborted.");
            setUpdating(false, "");
            showToastOnUiThread(R.string.basic_update_failed);
            DfuServiceListenerHelper.unregisterProgressListener(context, this);
            MainActivity activeInstance = MainActivity.activeInstance;
            if (activeInstance != null) activeInstance.setIgnoreConnectionEvents(false);
            if (callback != null) callback.onError(new RuntimeException("DFU update aborted!"));
            onUpdateEnd();
        }
    };
}
