/*
 * Drives the screen that scans a device's QR code with the camera and registers the device it
 * describes. Each resume builds a fresh QR-only detector and camera source, so scanning restarts
 * on every resume and stops on pause. A detected code is parsed as JSON; if it is not JSON, the
 * raw text is sent to the server for lookup first. A valid device is passed to
 * RegisterDeviceHandler, which asks the server for its access status. If access is granted, it
 * syncs the device list, then merges the pairing key and firmware into the stored record, and
 * shows a result dialog. Status text goes through updateQueue, and each message job finishes only
 * after its display delay.
 */
package com.misarex.app.ui.activity.device;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import app.callback2.Callback;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.misarex.app.MachApp;
import com.misarex.app.database.MachRepository;
import com.misarex.app.ui.activity.LoadingActivity;
import com.misarex.app.ui.uiviews.CardTitleView;
import com.misarex.app.ui.uiviews.UiMessages;
import com.misarex.lib.misc.utils.misc.exceptions.CredentialsMissingException;

import app.device3.Transport.ConnectionType;

import app.dialogs.OkDialog;
import app.dialogs.ResetInstructionsDialog;

import app.pelrevo.PelreVoApi;
import app.pelrevo.PelreVoApi.AuthStatus;

import codec.RetryPolicy.AccessLevel;

import app.model.RegisteredDevice;

import analytics.AppConstants;
import analytics.TorchController;

import misarex.com.machremote.R;

import task.scheduler.AsyncTasks;
import task.scheduler.AsyncTasks.AsyncJob;
import task.scheduler.AsyncTasks.LatestOnlyRunner;
import task.scheduler.Scheduler;

import util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanDeviceActivity extends AppCompatActivity {

    private static final String TAG = "ScanDeviceActivity";

    private SurfaceView cameraSurfaceView;

    /**
     * Local device store; RegisterDeviceTask reads and upserts the scanned device's record here.
     */
    MachRepository deviceDatabase;

    PelreVoApi machClient;
    MachApp app;
    /**
     * Receives each valid scanned device; set to a RegisterDeviceHandler in onCreate.
     */
    DeviceScanListener registrationHandler;

    /**
     * Camera source bound to the current detector; replaced on each resume and released before
     * replacement and in onDestroy.
     */
    private CameraSource barcodeScanner;
    TextView messageView;
    private ImageView torchIcon;
    private Scheduler scheduler;
    private CardTitleView returnButton;
    /**
     * True while a registration request is in flight, so repeated detections of the same code do
     * not start parallel registrations; read and written only under registeringLock.
     */
    private boolean registering;
    private final Object registeringLock = new Object();

    /**
     * Message-display jobs are submitted here; each job completes only after its message has
     * stayed on screen for the requested delay.
     */
    private LatestOnlyRunner<Void> updateQueue = new LatestOnlyRunner<>();

    /**
     * Does nothing if the camera source has not been built yet.
     */
    private void onTorchClick(final TorchController torch, final View view) {
        if (barcodeScanner != null)
            torch.toggleTorch(barcodeScanner);
    }

    /**
     * Called on the UI thread from startCamera, and only when the device reports a flash.
     */
    private void showTorchButton(final TorchController torch) {
        torchIcon.setVisibility(View.VISIBLE);
        torchIcon.setOnClickListener(view -> onTorchClick(torch, view));
    }

    private void onReturnClick(final View view) {
        // Goes back to the registered-devices screen.
        app.navigateTo(this, DeviceRegistrationActivity.class);
    }

    private void setMessage(final String message) {
        if (messageView.getText() != message)
            messageView.setText(message);
    }

    /**
     * Completes a message job with a null result once its display delay has passed.
     */
    private static void notifyCallback(Callback<Void> callback) {
        callback.onSuccess(null);
    }

    /**
     * Shows the message, then calls back after the delay.
     * @param message message to set
     * @param delayMs time to stay on this message.
     * @param callback: will only be called after the delay, not after updating the message!
     */
    private void showMessageThenCallback(final String message, final long delayMs, Callback<Void> callback) {
        // While finishing, no text is posted and callback is never invoked, so the job stays open.
        if (isFinishing()) return;
        runOnUiThread(() -> setMessage(message));
        // The callback fires delayMs after scheduling, not after the text is set; for example,
        // 1000 keeps this job open for one second.
        scheduler.schedule(() -> notifyCallback(callback), delayMs);
    }

    final void stopScanning() {
        if (barcodeScanner != null) barcodeScanner.stop();
    }

    final void showMessage(final int textId, final long delayMs) {
        // Resolves the string resource through the application context, then queues it like any
        // other message.
        updateMessage(app.getString(textId), delayMs);
    }

    /**
     * @param message: message to show.
     * @param delayMs: period to show this message in milliseconds.
     */
    private void updateMessage(final String message, final long delayMs) {
        // The job sets the text and completes only after the delay, so the logged success marks
        // the end of the display period.
        AsyncJob<Void> job = callback -> showMessageThenCallback(message, delayMs, callback);
        updateQueue.submit(job, new Callback<Void>() {
            @Override
            public void onSuccess(Void x) {
                Log.d(TAG, "message updated to: " + message);
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "Exception while updating the message!", e);
            }
        });
    }

    /**
     * Reached only after a successful registration, from the success or info dialogs.
     */
    final void openLoadingScreen() {
        app.navigateTo(this, LoadingActivity.class);
    }

    /**
     * Receives QR detections from the barcode detector, validates their JSON content, and hands a
     * built RegisteredDevice to registrationHandler.
     */
    private class QrDetectionListener implements Detector.Processor<Barcode> {

        // set while the QR content is being looked up online
        private final boolean[] handled;

        /**
         * The array is shared with each QrResultCallback, so a lookup result can clear the flag
         * this listener checks.
         */
        QrDetectionListener(final boolean[] handled) {
            this.handled = handled;
        }

        /**
         * Requires the four keys machId, type, address and device; if any is missing, the wrong-QR
         * message is shown. The keys bluetooth_pin and hardwareType are optional and are ignored
         * when empty.
         */
        final void handleQrContent(final String rawValue, JSONObject json) {
            if (!json.has("machId") || !json.has("type") || !json.has("address") || !json.has("device")) {
                showMessage(R.string.wrong_qr_scanned, 1000);
            } else {
                try {
                    final String machId = json.getString("machId");
                    final String type = json.getString("type");
                    final String address = json.getString("address");
                    final String device = json.getString("device");
                    String pairingKey = null;
                    if (json.has("bluetooth_pin") && !json.getString("bluetooth_pin").isEmpty()) {
                        pairingKey = json.getString("bluetooth_pin");
                    }
                    String deviceFirmware = null;
                    if (json.has("hardwareType") && !json.getString("hardwareType").isEmpty()) {
                        deviceFirmware = json.getString("hardwareType");
                    }
                    // An empty required value is only logged and reported to Crashlytics; no
                    // message is shown to the user.
                    if (machId.isEmpty()) {
                        Log.w(ScanDeviceActivity.TAG, "Could not read the machId!");
                        FirebaseCrashlytics.getInstance().recordException(new IllegalArgumentException("Invalid MACH id!"));
                    } else if (type.isEmpty()) {
                        Log.w(ScanDeviceActivity.TAG, "Could not read the type!");
                        FirebaseCrashlytics.getInstance().recordException(new IllegalArgumentException("Invalid MACH type!"));
                    } else if (address.isEmpty()) {
                        Log.w(ScanDeviceActivity.TAG, "Could not read the machId!");
                        FirebaseCrashlytics.getInstance().recordException(new IllegalArgumentException("Invalid MACH address!"));
                    } else if (device.isEmpty()) {
                        Log.w(ScanDeviceActivity.TAG, "Could not read the machId!");
                        FirebaseCrashlytics.getInstance().recordException(new IllegalArgumentException("Invalid MACH name!"));
                    } else {
                        // Uppercases type with Locale.ROOT before valueOf; an unknown name throws
                        // IllegalArgumentException, which the catch below turns into the
                        // malformed-QR message.
                        final AccessLevel accessLevel = AccessLevel.valueOf(type.toUpperCase(Locale.ROOT));
                        // Only a device value of exactly "MACH" is accepted; any other value gets
                        // the wrong-QR message.
                        if ("MACH".equals(device)) {
                            // machId and address are uppercased with the default locale; the third
                            // argument is passed as an empty string.
                            final RegisteredDevice scannedDevice = new RegisteredDevice(
                                    machId.toUpperCase(), address.toUpperCase(), "",
                                    accessLevel, ConnectionType.DEFAULT
                            );
                            if (pairingKey != null) {
                                scannedDevice.setPairingKey(pairingKey);
                            }
                            if (deviceFirmware != null) {
                                scannedDevice.setFirmware(deviceFirmware);
                            }
                            // The whole raw QR text is stored as the model.
                            scannedDevice.setModel(rawValue);
                            showMessage(R.string.qr_code_detected, 1000);
                            // Starts registration; repeated calls while one is in flight are
                            // ignored by the handler.
                            registrationHandler.onDeviceFound(scannedDevice);
                        } else {
                            showMessage(R.string.wrong_qr_scanned, 1000);
                        }
                    }
                } catch (Throwable err) {
                    Log.e(
                            ScanDeviceActivity.TAG,
                            "Error extracting type, address and device from scanned QR code. Error ",
                            err
                    );
                    showMessage(R.string.activity_registration_qr_malformed_msg, 1000);
                }
            }
        }

        @Override
        public void release() { }

        @Override
        public final void receiveDetections(final Detector.Detections<Barcode> detections) {
            // Only the first detected barcode is used when several are in view.
            final SparseArray<Barcode> barcodes = detections.getDetectedItems();
            if (barcodes.size() != 0) {
                final String rawValue = barcodes.valueAt(0).rawValue;
                Log.d(TAG, "Received detection " + rawValue);

                // While a server lookup is pending, further detections are dropped, so the same
                // code is not looked up again on every frame.
                if (handled[0]) {
                    return;
                }

                try {
                    // Content that parses as JSON is handled directly; anything else falls into
                    // the catch and is resolved by the server.
                    JSONObject json = new JSONObject(rawValue);
                    handleQrContent(rawValue, json);
                } catch (JSONException e) {
                    // not JSON: let the server resolve the QR content
                    handled[0] = true;
                    machClient.lookupQr(
                            rawValue,
                            new QrResultCallback(rawValue)
                    );
                }
            }
        }

        /**
         * Handles the server's answer for non-JSON QR content and clears the lookup flag on both
         * success and error.
         */
        class QrResultCallback implements Callback<String> {

            final String qrContent;

            QrResultCallback(final String qrContent) {
                this.qrContent = qrContent;
            }

            private void setMessage(String message) {
                // Sets the text directly, without going through the message queue.
                messageView.setText(message);
            }

            @Override
            public void onSuccess(final String response) {
                // Clearing the flag first lets scanning resume even if the response cannot be
                // parsed.
                handled[0] = false;
                try {
                    // The response is expected to be the same JSON form a QR code can carry, so it
                    // goes through the same validation.
                    JSONObject json = new JSONObject(response);
                    handleQrContent(qrContent, json);
                } catch (JSONException e1) {
                    final String message = app.getString(R.string.wrong_qr_scanned);
                    if (messageView.getText() != message) {
                        runOnUiThread(() -> setMessage(message));
                    }
                }
            }

            @Override
            public void onError(final Throwable err) {
                handled[0] = false;
                Log.e(ScanDeviceActivity.TAG, "Error getting MACH QR code content from QR: " + qrContent, err);
                // Network failure and unreadable content share one message.
                showMessage(R.string.activity_registration_qr_malformed_or_no_internet, 1000);
            }
        }
    }

    private void clearReturnClickListener() {
        returnButton.setOnClickListener(null);
    }

    /**
     * Builds a detector that reports QR codes only, with its own fresh lookup flag, so a pending
     * lookup from an earlier resume does not block the new detector.
     */
    private BarcodeDetector createDetector() {
        final BarcodeDetector detector = new BarcodeDetector.Builder(app)
                .setBarcodeFormats(Barcode.QR_CODE).build();

        final boolean[] handled = { false };

        detector.setProcessor(new QrDetectionListener(handled));
        return detector;
    }

    private void startCamera(final BarcodeDetector detector) {
        // Releases the previous camera source because onResume builds a new one each time.
        if (barcodeScanner != null) barcodeScanner.release();
        barcodeScanner = new CameraSource.Builder(this, detector)
                .setAutoFocusEnabled(true)
                .build();

        final SurfaceHolder.Callback cameraCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceChanged(final SurfaceHolder surface, final int format, final int width, final int height) { }

            @Override
            public void surfaceCreated(final SurfaceHolder surface) {
                // Without camera permission the preview never starts, and nothing is shown to the
                // user.
                if (ContextCompat.checkSelfPermission(ScanDeviceActivity.this, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                try {
                    barcodeScanner.start(surface);
                } catch (final Exception err) {
                    // If the camera cannot start, a toast is shown and the user is sent back to
                    // the registration screen.
                    Log.e(ScanDeviceActivity.TAG, "Cannot start mobile camera. Error: ", err);
                    UiMessages.showToast(app.getApplicationContext(), R.string.cannot_start_camera, Toast.LENGTH_LONG);
                    app.navigateTo(ScanDeviceActivity.this, DeviceRegistrationActivity.class);
                }
            }

            @Override
            public void surfaceDestroyed(final SurfaceHolder surface) {
                // Stops the camera when the preview surface goes away.
                stopScanning();
            }
        };

        cameraSurfaceView.getHolder().addCallback(cameraCallback);
        // When the surface already exists, as it can after a pause, surfaceCreated will not fire
        // for the newly added callback, so it is called directly to start the camera.
        if (cameraSurfaceView.getHolder().getSurface() != null && cameraSurfaceView.getHolder().getSurface().isValid()) {
            cameraCallback.surfaceCreated(cameraSurfaceView.getHolder());
        }

        final TorchController torchController = new TorchController(this);
        // The torch button stays hidden on devices without a flash.
        if (torchController.hasFlash() && !isFinishing()) {
            runOnUiThread(() -> showTorchButton(torchController));
        }
    }

    private void setReturnClickListener() {
        returnButton.setOnClickListener(view -> onReturnClick(view));
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, the registration screen is opened explicitly.
        super.onBackPressed();

        app.navigateTo(this, DeviceRegistrationActivity.class);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that the inflated views use
        // it.
        setTheme(UiMessages.getThemeResId(this));
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_scan_device);

        app = (MachApp) getApplication();

        deviceDatabase = app.getDatabase();
        machClient = app.getDataRepository();

        cameraSurfaceView = findViewById(R.id.camera_surface_view);
        messageView = findViewById(R.id.scan_device_dialog_textview);
        torchIcon = findViewById(R.id.scan_device_dialog_torch_icon);
        returnButton = findViewById(R.id.return_to_registered_devices);
        returnButton.resetTitleMargin();

        app.sendScreenEvent(AppConstants.Screen.SCREEN_MACH_REGISTER_NEW_DEVICE.name());
        // Message delays are scheduled on the application's network client.
        scheduler = app.getNetworkClient();
        registrationHandler = new RegisterDeviceHandler();
        registering = false;
    }

    @Override
    protected void onPause() {
        // Clears the return listener and stops the camera before pausing; onResume restores both.
        clearReturnClickListener();
        stopScanning();
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume()");
        // Each resume gets a new detector and camera source, so the lookup flag starts cleared.
        startCamera(createDetector());
        setReturnClickListener();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (barcodeScanner != null) barcodeScanner.release();
        super.onDestroy();
    }

    /**
     * Merges a scanned device's pairing key and firmware into its stored record on an AsyncTask
     * background thread; the callback is invoked on that thread.
     */
    static class RegisterDeviceTask extends AsyncTask<Void, Void, Void> {

        private final MachRepository database;
        private final RegisteredDevice device;
        private final Callback<Void> callback;

        @Override
        protected Void doInBackground(final Void... nothing) {
            // be smart about upserting/overwriting values!
            try {
                // Loads the stored record by machId; any failure here, including a missing record,
                // goes to callback.onError.
                final RegisteredDevice matchingPage = database.getPage(device.getMachId());
                // Only non-null values overwrite stored fields, so a QR code without a pin or
                // hardware type keeps the existing values.
                if (device.getPairingKey() != null) {
                    matchingPage.setPairingKey(device.getPairingKey());
                }
                if (device.getFirmware() != null) {
                    matchingPage.setFirmware(device.getFirmware());
                }
                database.upsertPage(matchingPage);
            } catch (final Throwable err) {
                callback.onError(err);
                return null;
            }
            callback.onSuccess(null);
            return null;
        }

        RegisterDeviceTask(final MachRepository database, final RegisteredDevice device, final Callback<Void> callback) {
            this.database = database;
            this.device = device;
            this.callback = callback;
        }
    }

    /**
     * Receives a device decoded from a scanned QR code.
     */
    interface DeviceScanListener {
        void onDeviceFound(RegisteredDevice device);
    }

    /**
     * Starts a server authorization request for a scanned device and reacts to the returned
     * status.
     */
    class RegisterDeviceHandler implements DeviceScanListener {

        private void resetRegistering() {
            synchronized (registeringLock) {
                registering = false;
            }
        }

        @Override
        public void onDeviceFound(final RegisteredDevice device) {

            // Check and set happen in one synchronized block, so only one caller can move
            // registering from false to true.
            synchronized (registeringLock) {
                if (registering)
                    return;
                else
                    registering = true;
            }

            // Handed to the callback so the flag can be cleared on error paths; it is not cleared
            // after granted, pending or denied results, whose dialogs leave the screen.
            final Runnable resetRunnable = () -> resetRegistering();

            Log.e(ScanDeviceActivity.TAG, "Registering device of type: " + device.getType());

            try {
                // The server request carries machId, address and the access level as text.
                final JSONObject json = new JSONObject();
                json.put("machId", device.getMachId());
                json.put("address", device.getAddress());
                json.put("type", device.getType().toString());

                machClient.getAuthStatus(json, new RegistrationCallback(device, resetRunnable));
            } catch (final Throwable err) {
                // If the request cannot be built, scanning may trigger a new registration attempt.
                resetRunnable.run();
                Log.e(ScanDeviceActivity.TAG, "Error constructing JSON for MACH registration", err);
            }

        }

        class RegistrationCallback implements Callback<Pair<AuthStatus, JSONObject>>
        {
            final RegisteredDevice device;
            final Runnable resetRunnable;

            RegistrationCallback(final RegisteredDevice deviceToRegister, final Runnable resetRunnable) {
                device = deviceToRegister;
                this.resetRunnable = resetRunnable;
            }

            /**
             * First granted step: syncs the device list with the server.
             */
            private void submitRegistration(Callback<Void> residual) {
                machClient.syncDevices(residual);
            }

            /**
             * Second granted step: merges the scanned pin and firmware into the stored record.
             */
            private void runSaveTask(final RegisteredDevice device, Callback<Void> residual) {
                new RegisterDeviceTask(deviceDatabase, device, residual).execute();
            }

            private void onPendingDismissed(DialogInterface dialog) {
                onBackPressed();
            }

            /**
             * After OK or cancel, the user returns through onBackPressed to the registration
             * screen.
             */
            private void showPendingDialog(final String fullPendingMessage) {
                final OkDialog dialog = new OkDialog(
                        ScanDeviceActivity.this,
                        fullPendingMessage,
                        ScanDeviceActivity.this.getString(R.string.ok)
                );
                dialog.show();
                dialog.setOkAction(() -> onBackPressed());
                dialog.setOnCancelListener((dialog2) -> onPendingDismissed(dialog2));
            }

            @Override
            public void onSuccess(final Pair<AuthStatus, JSONObject> result) {
                final AuthStatus status;
                Log.d(ScanDeviceActivity.TAG, "Response from server: " + result.getSecond().toString());
                try {
                    status = result.getFirst();
                    switch (status) {
                        case GRANTED:
                            // A missing isOwner field throws JSONException, which is routed to
                            // onError.
                            boolean isOwner = result.getSecond().getBoolean("isOwner");
                            // Steps are listed sync first, then save; collectInOrder receives them
                            // in that order along with a callback that decides the final dialog.
                            ArrayList<AsyncJob<Void>> steps = new ArrayList<>(2);
                            steps.add((residual) -> submitRegistration(residual));
                            steps.add((residual) -> runSaveTask(device, residual));
                            AsyncTasks.collectInOrder(steps, new RegistrationResultCallback(isOwner));
                            break;
                        case PENDING:
                            JSONArray owners = result.getSecond().getJSONArray("owners");
                            String pendingMessage = "";
                            // With exactly one owner, the singular strings surround that owner's
                            // email. Otherwise the plural strings name only the first owner's
                            // email; for example, three owners give the plural prefix, owners[0]'s
                            // email, and the plural suffix. An empty array throws at
                            // getJSONObject(0) and goes to onError.
                            if (owners.length() == 1) {
                                pendingMessage = UiMessages.resolveString(ScanDeviceActivity.this, "activity_registration_access_pending_msg_prefix") + " ";
                                pendingMessage += owners.getJSONObject(0).getString("email");
                                pendingMessage += UiMessages.resolveString(ScanDeviceActivity.this, "activity_registration_access_pending_msg_suffix");
                            } else {
                                pendingMessage = UiMessages.resolveString(ScanDeviceActivity.this, "activity_registration_access_pending_msg_prefix_plural") + " ";
                                pendingMessage += owners.getJSONObject(0).getString("email") + " ";
                                pendingMessage += UiMessages.resolveString(ScanDeviceActivity.this, "activity_registration_access_pending_msg_suffix_plural");
                            }
                            // The owner suffix string is added on a new line after the pending
                            // text.
                            final String fullPendingMessage = pendingMessage + "\n" + getString(R.string.device_registration_owner_suffix);
                            Log.i(ScanDeviceActivity.TAG, "Device registration pending approval. Going to DeviceRegistrationActivity: `" + fullPendingMessage + "`");
                            if (!isFinishing()) runOnUiThread(() -> showPendingDialog(fullPendingMessage));
                            break;
                        case DENIED:
                            if (!isFinishing()) runOnUiThread(()-> showDeniedDialog());
                            break;
                        default:
                            // Clears the flag before throwing; the catch below passes the
                            // exception to onError, which clears it again.
                            resetRunnable.run();
                            throw new IllegalArgumentException("Invalid registration status: " + status);
                    }
                } catch (final Throwable err) {
                    onError(err);
                }
            }

            private void onDeniedCancelled(DialogInterface dialog) {
                onBackPressed();
            }

            /**
             * After OK or cancel on the denied dialog, the user returns through onBackPressed.
             */
            private void showDeniedDialog() {
                final OkDialog dialog = new OkDialog(
                        ScanDeviceActivity.this,
                        ScanDeviceActivity.this.getString(R.string.activity_registration_access_denied_msg),
                        ScanDeviceActivity.this.getString(R.string.ok)
                );
                dialog.show();
                dialog.setOkAction(() -> onBackPressed());
                dialog.setOnCancelListener((dialog2) -> onDeniedCancelled(dialog2));
            }

            @Override
            public void onError(final Throwable err) {
                // Clears the flag so the next detection can retry.
                resetRunnable.run();
                // IOException and CredentialsMissingException get their own messages; all other
                // errors share a generic failure message. Each is shown for three seconds.
                if (err instanceof IOException) {
                    showMessage(R.string.register_device_internet_exception, 3000);
                } else if (err instanceof CredentialsMissingException) {
                    showMessage(R.string.activity_registration_device_registration_failed_missing_credentials, 3000);
                } else {
                    showMessage(R.string.activity_registration_device_registration_failed, 3000);
                }
                Log.e(ScanDeviceActivity.TAG, "Failed to register device!:" + err.getMessage(), err);
            }

            /**
             * Picks the final dialog once both granted steps have completed.
             */
            class RegistrationResultCallback implements Callback<List<Void>>
            {
                final boolean isOwner;

                RegistrationResultCallback(boolean isOwner) {
                    this.isOwner = isOwner;
                }

                private void onDismissed(DialogInterface dialog) { openLoadingScreen(); }
                private void onCancelled(DialogInterface dialog) { openLoadingScreen(); }
                private void onCancelDialog(DialogInterface dialog) { openLoadingScreen(); }

                /**
                 * Dismissing or cancelling the instructions dialog opens the loading screen.
                 */
                private void showInfoDialog(final String message) {
                    ResetInstructionsDialog dialog = new ResetInstructionsDialog(
                            ScanDeviceActivity.this,
                            message
                    );
                    dialog.show();
                    dialog.setOnDismissListener((dialog2) -> onDismissed(dialog2));
                    dialog.setOnCancelListener((dialog2) -> onCancelled(dialog2));
                }

                /**
                 * OK and cancel both open the loading screen.
                 */
                private void showSuccessDialog(final int msgId) {
                    final OkDialog dialog = new OkDialog(
                            ScanDeviceActivity.this,
                            ScanDeviceActivity.this.getString(msgId),
                            ScanDeviceActivity.this.getString(R.string.ok)
                    );
                    dialog.show();
                    dialog.setOkAction(() -> openLoadingScreen());
                    dialog.setOnCancelListener((dialog2) -> onCancelDialog(dialog2));
                }

                @Override
                public void onSuccess(final List<Void> result) {
                    // BASIC and BASIC_LTE devices get a dialog showing the pairing key, which may
                    // be null if the QR code had none, along with reset instructions. Scanning is
                    // stopped first so the camera does not keep detecting behind the dialog.
                    if (device.getType() == AccessLevel.BASIC ||
                            device.getType() == AccessLevel.BASIC_LTE) {
                        // basic devices get the bluetooth pin and reset instructions
                        final String message = ScanDeviceActivity.this.getString(
                                R.string.mach_basic_bluetooth_pin_and_reset_instructions,
                                device.getPairingKey()
                        );
                        stopScanning();
                        if (!isFinishing()) runOnUiThread(()-> showInfoDialog(message));
                    } else {
                        // Other access levels get an owner or user success message depending on
                        // the server's isOwner flag.
                        final int id = (isOwner) ? R.string.activity_registration_access_granted_isowner_msg : R.string.activity_registration_access_granted_isuser_msg;
                        Log.i(ScanDeviceActivity.TAG, "device registered");
                        if (!isFinishing()) runOnUiThread(()-> showSuccessDialog(id));
                    }
                }

                @Override
                public void onError(final Throwable err) {
                    // A failed sync or save clears the flag so scanning can trigger registration
                    // again.
                    resetRunnable.run();
                    showMessage(R.string.activity_registration_device_registration_failed, 1000);
                    Log.e(ScanDeviceActivity.TAG, "Failed to register device!", err);
                }
            }
        }
    }
}
