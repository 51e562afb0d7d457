/*
 * Scans QR codes with the camera and registers the device they describe with the backend. onResume
 * builds a QR-only BarcodeDetector whose processor parses each detection as JSON and checks the
 * machId, type, address and device fields. It then hands a Device to ActivityDeviceRegistrar,
 * which posts it through ApiClient.registerDevice and reacts to the granted, pending or denied
 * status; on a grant it runs the update subscription and a local save before showing a dialog.
 * Status text goes through showMessage, which queues each message for a duration and drops
 * repeats, while a lock-guarded registrationPending flag blocks a second registration while one is
 * in flight. onPause stops the camera and onResume rebuilds it.
 */
package com.misarex.app.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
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

import androidx.core.content.ContextCompat;

import app.callback2.Callback;

import camera.CameraPermission;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.misarex.app.MachApp;
import com.misarex.app.backend.ApiClient;
import com.misarex.app.database.DeviceDatabase;
import com.misarex.app.ui.uiviews.CardTitleView;
import com.misarex.app.ui.uiviews.UiUtils;
import com.misarex.lib.misc.utils.misc.exceptions.CredentialsMissingException;

import common.Mach;

import config.DeviceSettings;

import dialog.LoadingDialog;
import dialog.MessageDialog;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import model.Device;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import misarex.com.machremote.R;

import task.scheduler.Scheduler;
import tasks.TaskUtils;

import util.Result;

public class ScanDeviceActivity extends base.BaseActivity {

    private static final String TAG = ScanDeviceActivity.class.getSimpleName();

    private SurfaceView cameraSurface;
    private CameraSource cameraSource;
    private TextView messageView;
    private ImageView torchIcon;
    private CardTitleView backCard;

    private MachApp app;

    private DeviceDatabase database;
    private ApiClient backend;
    private Scheduler scheduler;
    /**
     * Created in onCreate as an ActivityDeviceRegistrar and called from the detector's processor
     * with each accepted device.
     */
    private DeviceRegistrar registrar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(UiUtils.getAppTheme(this));
        super.onCreate(savedInstanceState);
        // lock activity in portrait mode.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_scan_device);
        app = (MachApp) getApplication();
        database = app.getDatabase();
        backend = app.getApiClient();
        cameraSurface = findViewById(R.id.camera_surface_view);
        messageView = findViewById(R.id.scan_device_dialog_textview);
        torchIcon = findViewById(R.id.scan_device_dialog_torch_icon);
        backCard = findViewById(R.id.return_to_registered_devices);
        backCard.initialize();
        scheduler = app.getScheduler();
        registrar = new ActivityDeviceRegistrar(this);
        // A freshly created activity starts with no registration in flight.
        registrationPending = false;
    }

    /**
     * Detached in onPause and restored by setBackListener in onResume.
     */
    private void removeBackListener() {
        backCard.setOnClickListener(null);
    }

    /**
     * Called on every onResume, so each resume gets a new detector limited to QR codes, wired to
     * the processor below that turns a scanned payload into a registration attempt.
     */
    private BarcodeDetector createDetector() {
        BarcodeDetector detector = new BarcodeDetector.Builder(app)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();

        Detector.Processor<Barcode> processor = new Detector.Processor<Barcode>() {

            private void updateMessage(String message) {
                messageView.setText(message);
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                SparseArray<Barcode> barcodes = detections.getDetectedItems();
                // Only the first barcode of a frame is used; frames with none are ignored.
                if (barcodes.size() == 0)
                    return;
                String code = barcodes.valueAt(0).l;
                Log.d(TAG, "Received detection " + code);
                JSONObject json;
                try {
                    json = new JSONObject(code);
                } catch (JSONException e) {
                    String message = app.getString(R.string.wrong_qr_scanned);
                    if (messageView.getText() != message) {
                        runOnUiThread(() -> updateMessage(message));
                    }
                    return;
                }
                // All four keys must be present. For example
                // {"machId":"ab12","type":"basic","address":"aa:bb","device":"MACH"} yields a
                // Device with machId AB12, address AA:BB, an empty name, type BASIC and default
                // settings.
                if (json.has("machId") && json.has("type") && json.has("address") && json.has("device")) {
                    String machId;
                    String type;
                    String address;
                    String device;
                    try {
                        machId = json.getString("machId");
                        type = json.getString("type");
                        address = json.getString("address");
                        device = json.getString("device");
                        String pin = null;
                        // bluetooth_pin is optional, and an empty value is treated the same as a
                        // missing one, leaving pin null.
                        if (json.has("bluetooth_pin")) {
                            String jsonPin = json.getString("bluetooth_pin");
                            if (!jsonPin.isEmpty()) pin = jsonPin;
                        }
                        // Each empty required field is logged and recorded to Crashlytics, and the
                        // scan is dropped without any on-screen message.
                        if (machId.isEmpty()) {
                            Log.w(TAG, "Could not read the machId!");
                            FirebaseCrashlytics.getInstance().recordException(
                                    new IllegalArgumentException("Invalid MACH id!"));
                            return;
                        }
                        if (type.isEmpty()) {
                            Log.w(TAG, "Could not read the type!");
                            FirebaseCrashlytics.getInstance().recordException(
                                    new IllegalArgumentException("Invalid MACH type!"));
                            return;
                        }
                        if (address.isEmpty()) {
                            Log.w(TAG, "Could not read the machId!");
                            FirebaseCrashlytics.getInstance().recordException(
                                    new IllegalArgumentException("Invalid MACH address!"));
                            return;
                        }
                        if (device.isEmpty()) {
                            Log.w(TAG, "Could not read the machId!");
                            FirebaseCrashlytics.getInstance().recordException(
                                    new IllegalArgumentException("Invalid MACH name!"));
                            return;
                        }
                        // valueOf throws IllegalArgumentException for a type not in
                        // Mach.DeviceType; the catch below turns that into the malformed-code
                        // message.
                        Mach.DeviceType comType = Mach.DeviceType.valueOf(type.toUpperCase());
                        // Only payloads whose device field is exactly MACH are registered; any
                        // other value shows the wrong-QR message.
                        if ("MACH".equals(device)) {
                            Device machDevice = new Device(machId.toUpperCase(), address.toUpperCase(), "",
                                    comType, DeviceSettings.Option.DEFAULT);
                            if (pin != null) {
                                machDevice.setBluetoothPin(pin);
                            }
                            // The detected message is queued before register, which returns at
                            // once if a registration is already pending, so repeated detections of
                            // the same code start no second request.
                            showMessageResource(R.string.qr_code_detected, 1000);
                            registrar.register(machDevice);
                        } else {
                            showMessageResource(R.string.wrong_qr_scanned, 1000);
                        }
                    } catch (Throwable th) {
                        Log.e(TAG, "Error extracting type, address and device from scanned QR code. Error ", th);
                        showMessageResource(R.string.activity_registration_qr_malformed_msg, 1000);
                    }
                } else {
                    showMessageResource(R.string.wrong_qr_scanned, 1000);
                }
            }

            @Override
            public void release() {

            }
        };
        detector.setProcessor(processor);
        return detector;
    }

    private void startCamera(BarcodeDetector detector) {
        // A new CameraSource with autofocus is built around the detector; it starts only once the
        // surface exists, through the callback added below.
        cameraSource = new CameraSource.Builder(this, detector)
                .setAutoFocusEnabled(true).build();
        cameraSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                // Without the camera permission the surface stays empty and nothing starts; on a
                // start failure the user gets a toast and is sent back to
                // DeviceRegistrationActivity.
                if (ContextCompat.checkSelfPermission(ScanDeviceActivity.this, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED)
                    return;
                try {
                    cameraSource.start(surfaceHolder);
                } catch (Exception e) {
                    Log.e(TAG, "Cannot start mobile camera. " +
                            "Error: ", e);
                    UiUtils.showToastResource(app.getApplicationContext(),
                            R.string.cannot_start_camera, Toast.LENGTH_LONG);
                    app.openActivity(ScanDeviceActivity.this, DeviceRegistrationActivity.class);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // Losing the surface stops the camera, the same step onPause takes.
                stopCamera();
            }
        });
        // The torch icon is shown and wired only when the camera permission is granted.
        final CameraPermission permission = new CameraPermission(this);
        if (permission.isGranted()) {
            runOnUiThread(() -> showTorch(permission));
        }
    }

    private void setBackListener() {
        backCard.setOnClickListener(v -> onBackCardClicked(v));
    }

    private void onTorchClicked(CameraPermission permission, View view) {
        // A click before any camera source exists is ignored.
        if (cameraSource != null)
            permission.toggleTorch(cameraSource);
    }

    private void showTorch(CameraPermission permission) {
        torchIcon.setVisibility(View.VISIBLE);
        torchIcon.setOnClickListener(v -> onTorchClicked(permission, v));
    }

    private void onBackCardClicked(View view) {
        app.openActivity(this, DeviceRegistrationActivity.class);
    }

    @Override
    protected void onPause() {
        // The back listener is detached and the camera stopped before pausing; onResume builds a
        // new detector and camera and reattaches the listener, so each visible period has its own
        // pair.
        removeBackListener();
        stopCamera();
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume()");
        BarcodeDetector detector = createDetector();
        startCamera(detector);
        setBackListener();
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity and DeviceRegistrationActivity is then
        // opened, the same target as the back card and the registration dialogs.
        super.onBackPressed();
        app.openActivity(this, DeviceRegistrationActivity.class);
    }

    /**
     * Holds the status-message tasks from showMessage; each task reports completion through the
     * callback that postMessage fires after the message's duration.
     */
    private TaskUtils.TaskQueue<Void> messageQueue = new TaskUtils.TaskQueue<>();

    private void setMessage(String message) {
        if (this.messageView.getText() != message) {
            this.messageView.setText(message);
        }
    }

    private static void runCallback(Callback<Void> callback) {
        callback.onSuccess(null);
    }

    /**
     * Sets the text on the UI thread at once, then has the scheduler complete the task after
     * duration milliseconds; with 1000 the queued task finishes one second later, and its callback
     * clears queuedMessage.
     */
    private void postMessage(String message, long duration, Callback<Void> callback) {
        runOnUiThread(() -> setMessage(message));
        scheduler.schedule(() -> runCallback(callback), duration);
    }

    private void stopCamera() {
        // Does nothing before startCamera has created a camera source.
        if (cameraSource != null) {
            cameraSource.c();
        }
    }

    private void showMessageResource(int id, long duration) {
        showMessage(app.getString(id), duration);
    }

    /**
     * Guards queuedMessage, the most recently queued text, which showMessage compares against to
     * drop repeats.
     */
    private final Object messageLock = new Object();
    private String queuedMessage;

    private void clearQueuedMessage(String message) {
        synchronized (messageLock) {
            // Only the matching text is cleared, so a newer message is not lost: if A and then B
            // are queued, queuedMessage holds B, and A finishing leaves it unchanged.
            if (message.equals(queuedMessage)) queuedMessage = null;
        }
    }

    private void showMessage(String message, long duration) {
        // The same message is not queued again while it is still waiting or showing.
        synchronized (messageLock) {
            if (message.equals(queuedMessage)) return;
            queuedMessage = message;
        }
        // The task wraps postMessage, and the enqueue callback clears the queued text on success
        // or error so the same message can be shown again later.
        TaskUtils.Task task = (callback) -> postMessage(message, duration, callback);
        messageQueue.enqueue(task, new Callback<Void>() {
            @Override
            public void onError(Throwable cause) {
                clearQueuedMessage(message);
                Log.e(TAG, "Exception while updating the message!", cause);
            }

            @Override
            public void onSuccess(Void result) {
                clearQueuedMessage(message);
                Log.d(TAG, "message updated to: " + message);
            }
        });
    }

    /**
     * Runs on an AsyncTask background thread: it reads the device by machId and saves it back,
     * calling the callback's onError on any Throwable and onSuccess otherwise, both from that
     * background thread.
     */
    private static class SaveDeviceTask extends AsyncTask<Void, Void, Void> {
        private final DeviceDatabase database;
        private final String machId;
        private final Callback<Void> callback;

        private SaveDeviceTask(DeviceDatabase database, String machId, Callback<Void> callback) {
            this.database = database;
            this.machId = machId;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... unused) {
            try {
                Device device = database.getDevice(machId);
                database.saveDevice(device);
            } catch (Throwable th) {
                callback.onError(th);
                return null;
            }
            callback.onSuccess(null);
            return null;
        }
    }

    /**
     * Lets the detector's processor hand over a parsed Device without knowing how it is
     * registered.
     */
    private interface DeviceRegistrar {
        void register(Device device);
    }

    /**
     * Guards registrationPending, set by register and cleared by releaseLock when the JSON body
     * cannot be built, the backend reports an error, the status is unknown, or the granted chain
     * fails.
     */
    private final Object lock = new Object();
    private boolean registrationPending;

    private class ActivityDeviceRegistrar implements DeviceRegistrar {
        private final Activity activity;

        ActivityDeviceRegistrar(Activity activity) {
            this.activity = activity;
        }

        private void releaseLock() {
            synchronized (lock) {
                registrationPending = false;
            }
        }

        @Override
        public void register(Device device) {
            // The check and set share one synchronized block, so among many detections of the same
            // code only one starts a backend request while the flag is set.
            synchronized (lock) {
                if (registrationPending) {
                    return;
                } else {
                    registrationPending = true;
                }
            }
            // Wrapped as a Runnable so the nested callbacks below can release the flag.
            Runnable releaseLock = () -> releaseLock();
            Log.e(TAG, "Registering device of type: " + device.getType().toString());
            try {
                // The request body carries the machId, address and type name of the scanned
                // device.
                JSONObject body = new JSONObject();
                body.put("machId", device.getMachId());
                body.put("address", device.getAddress());
                body.put("type", device.getType().toString());
                backend.registerDevice(body, new Callback<Result<ApiClient.RegistrationStatus, JSONObject>>() {
                    private void subscribeToUpdates(Callback<Void> callback) {
                        backend.subscribeToUpdates(callback);
                    }

                    private void saveDevice(String machId, Callback<Void> callback) {
                        new SaveDeviceTask(database, machId, callback).execute();
                    }

                    private void goBack(DialogInterface dialog) {
                        onBackPressed();
                    }

                    // Both the OK button and cancelling go back through onBackPressed, which opens
                    // DeviceRegistrationActivity; showAccessDeniedDialog below behaves the same
                    // way.
                    private void showMessageDialog(String message) {
                        MessageDialog showMessage = new MessageDialog(
                                activity,
                                message,
                                getString(R.string.ok)
                        );
                        showMessage.show();
                        showMessage.setOnOkListener(() -> onBackPressed());
                        showMessage.setOnCancelListener(dialog -> goBack(dialog));
                    }

                    private void onAccessDenied(DialogInterface dialog) {
                        onBackPressed();
                    }

                    private void showAccessDeniedDialog() {
                        MessageDialog accessDenied = new MessageDialog(
                                activity,
                                getString(R.string.activity_registration_access_denied_msg),
                                getString(R.string.ok)
                        );
                        accessDenied.show();
                        accessDenied.setOnOkListener((() -> onBackPressed()));
                        accessDenied.setOnCancelListener(dialog -> onAccessDenied(dialog));
                    }

                    @Override
                    public void onSuccess(Result<ApiClient.RegistrationStatus, JSONObject> result) {
                        Log.d(TAG, "Response from server: " + result.getBody().toString());
                        try {
                            ApiClient.RegistrationStatus status = result.getStatus();
                            // GRANTED starts the post-registration chain, PENDING and DENIED show
                            // a dialog, and any other status throws; every exception in this
                            // block, including JSON errors, reaches onError through the catch
                            // below.
                            switch (status) {
                                case GRANTED: {
                                    String machId = device.getMachId();
                                    // A missing isOwner key throws JSONException here, before the
                                    // chain runs, which ends up as the failure message in onError.
                                    boolean isOwner = result.getBody().getBoolean("isOwner");
                                    // Both tasks, the backend update subscription and the local
                                    // SaveDeviceTask, are handed to TaskUtils.runAll, whose
                                    // callback below shows the outcome.
                                    List<TaskUtils.Task> chain = Arrays.asList(
                                            this::subscribeToUpdates,
                                            (callback) -> saveDevice(machId, callback));
                                    TaskUtils.runAll(chain, new Callback<List<Void>>() {
                                        private void onLoadingDismissed(DialogInterface dialog) {
                                            onBackPressed();
                                        }

                                        private void onLoadingCancelled(DialogInterface dialog) {
                                            onBackPressed();
                                        }

                                        private void showLoadingDialog(String msg) {
                                            Dialog dialog = new LoadingDialog(activity, msg);
                                            dialog.show();
                                            dialog.setOnDismissListener(di -> onLoadingDismissed(di));
                                            dialog.setOnCancelListener(di -> onLoadingCancelled(di));
                                        }

                                        private void onMessageCancelled(DialogInterface dialog) {
                                            onBackPressed();
                                        }

                                        private void showGrantedDialog(int message) {
                                            MessageDialog showMessage = new MessageDialog(
                                                    activity,
                                                    getString(message),
                                                    getString(R.string.ok)
                                            );
                                            showMessage.show();
                                            showMessage.setOnOkListener(() -> onBackPressed());
                                            showMessage.setOnCancelListener(di -> onMessageCancelled(di));
                                        }

                                        @Override
                                        public void onError(Throwable th) {
                                            releaseLock.run();
                                            // A failed subscription or save shows the failure text
                                            // for one second and frees the flag for another scan.
                                            showMessageResource(R.string.activity_registration_device_registration_failed,
                                                    1000);
                                            Log.e(TAG, "Failed to register device!", th);
                                        }

                                        @Override
                                        public void onSuccess(List<Void> unused) {
                                            // BASIC devices stop the camera and show a loading
                                            // dialog with the Bluetooth PIN and reset
                                            // instructions, and dismissing or cancelling it goes
                                            // back; other types show the owner or user access
                                            // text, picked from isOwner.
                                            if (device.getType() == Mach.DeviceType.BASIC) {
                                                String message = activity.getString(R.string.mach_basic_bluetooth_pin_and_reset_instructions,
                                                        device.getName());
                                                stopCamera();
                                                activity.runOnUiThread(() -> showLoadingDialog(message));
                                            } else {
                                                int msg = isOwner ?
                                                        R.string.activity_registration_access_granted_isowner_msg :
                                                        R.string.activity_registration_access_granted_isuser_msg;
                                                Log.i(TAG, "device registered");
                                                activity.runOnUiThread(() -> showGrantedDialog(msg));
                                            }
                                        }
                                    });
                                }
                                break;
                                case PENDING: {
                                    // With exactly one owner the text is prefix, space, email,
                                    // suffix, so one owner a@b gives prefix + " a@b" + suffix;
                                    // otherwise the plural strings are used with only the first
                                    // owner's email and a space before the suffix. An empty owners
                                    // array takes the plural branch, where getJSONObject(0) throws
                                    // and ends in onError.
                                    JSONArray owners = result.getBody().getJSONArray("owners");
                                    String message = null;
                                    if (owners.length() == 1) {
                                        String prefix = UiUtils.getStringByKey(ScanDeviceActivity.this,
                                                "activity_registration_access_pending_msg_prefix");
                                        String suffix = UiUtils.getStringByKey(ScanDeviceActivity.this,
                                                "activity_registration_access_pending_msg_suffix");
                                        message = prefix + " " + owners.getJSONObject(0).getString("email") + suffix;
                                    } else {
                                        String prefix = UiUtils.getStringByKey(ScanDeviceActivity.this,
                                                "activity_registration_access_pending_msg_prefix_plural");
                                        String suffix = UiUtils.getStringByKey(ScanDeviceActivity.this,
                                                "activity_registration_access_pending_msg_suffix_plural");
                                        message = prefix + " " + owners.getJSONObject(0).getString("email") + " " + suffix;
                                    }
                                    Log.i(TAG, "Device registration pending approval. Going to DeviceRegistrationActivity: `" + message + "`");
                                    // Copied into an effectively final local so the lambda can
                                    // capture it.
                                    String finalMessage = message;
                                    activity.runOnUiThread(() -> showMessageDialog(finalMessage));
                                }
                                break;
                                case DENIED: {
                                    activity.runOnUiThread(() -> showAccessDeniedDialog());
                                }
                                break;
                                default:
                                    // The flag is freed before the throw, which the surrounding
                                    // catch hands to onError.
                                    releaseLock.run();
                                    throw new IllegalArgumentException("Invalid registration status: " + status);
                            }
                        } catch (Throwable th) {
                            onError(th);
                        }
                    }

                    @Override
                    public void onError(Throwable th) {
                        // Errors are mapped by type: IOException shows the internet text,
                        // CredentialsMissingException the missing-credentials text, and anything
                        // else the generic failure text, each for three seconds.
                        releaseLock.run();
                        if (th instanceof IOException) {
                            showMessageResource(R.string.register_device_internet_exception, 3000);
                        } else if (th instanceof CredentialsMissingException) {
                            showMessageResource(R.string.activity_registration_device_registration_failed_missing_credentials,
                                    3000);
                        } else {
                            showMessageResource(R.string.activity_registration_device_registration_failed, 3000);
                        }
                        Log.e(TAG, "Failed to register device!:" + th.getMessage(), th);
                    }
                });
            } catch (Throwable th) {
                // A failure building the body frees the flag and is only logged, with no message
                // on screen.
                releaseLock.run();
                Log.e(TAG, "Error constructing JSON for MACH registration", th);
            }
        }
    }
}
