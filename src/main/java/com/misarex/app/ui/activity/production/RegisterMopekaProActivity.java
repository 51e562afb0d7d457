/*
 * Scans a batch ID and a serial number barcode into two text fields and, after the user confirms,
 * sends them as one Mopeka Pro record through PelreVoApi.forwardFirmwareRequest. onResume builds a
 * barcode detector and a CameraSource on the SurfaceView, and onPause releases them. The detector
 * thread passes one code at a time through the detected flag under lock, fillField places it on
 * the UI thread, and resetDetection reopens scanning after each partial fill, after a declined
 * dialog, after a bad serial number, after a failure and after a successful registration.
 */
package com.misarex.app.ui.activity.production;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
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

import com.misarex.app.MachApp;
import com.misarex.app.ui.uiviews.CardTitleView;
import com.misarex.app.ui.uiviews.UiMessages;

import app.pelrevo.PelreVoApi;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import app.dialogs.YesNoDialog;

import org.json.JSONObject;

import analytics.TorchController;

import misarex.com.machremote.R;

public class RegisterMopekaProActivity extends AppCompatActivity {

    private static final String TAG = "RegisterMopekaProActivity";
    /**
     * Guards detected, which the detector thread sets and which the UI thread and the network
     * callback clear.
     */
    private final Object lock = new Object();
    /**
     * Fields in fill order; onCreate adds the batch ID first and the serial number second, so the
     * first scan is taken as the batch ID.
     */
    private final List<TextView> textFields = new ArrayList<>();
    /**
     * Package-visible so MopekaInsertCallback can reopen scanning; the constructor binds it to
     * resetDetected.
     */
    final Runnable resetDetection;
    private PelreVoApi cloudApi;
    private MachApp app;
    private CameraSource camera;
    private SurfaceHolder.Callback surfaceCallback;
    private SurfaceView surfaceView;
    private ImageView torchIcon;
    private CardTitleView returnCard;
    /**
     * True while a code is being placed or while both fields are full and the dialog is pending;
     * detections in that time are dropped.
     */
    private boolean detected;
    private TextView serialNumberText, batchIdText;

    public RegisterMopekaProActivity() {
        resetDetection = this::resetDetected;
    }

    private static void clearText(TextView v) {
        v.setText("");
    }

    private BarcodeDetector createDetector() {
        BarcodeDetector detector = new BarcodeDetector.Builder(app)
                .setBarcodeFormats(0)
                .build();
        detector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                // Only the barcode at index 0 is used; a frame with no barcodes leaves detected
                // unchanged.
                if (barcodes.size() != 0) {
                    String code = barcodes.valueAt(0).rawValue;
                    Log.d(TAG, "Received detection " + code);
                    // only one scanned code is handled until detection is reset
                    synchronized (lock) {
                        // Testing and setting the flag are one step under the lock, so two close
                        // frames cannot both get through.
                        if (detected) {
                            return;
                        }
                        detected = true;
                    }
                    // Called outside the lock; it only posts the code to the UI thread.
                    onCodeScanned(code);
                }
            }
        });
        return detector;
    }

    private void startCamera(BarcodeDetector detector) {
        camera = new CameraSource.Builder(this, detector)
                .setAutoFocusEnabled(true)
                .build();
        surfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Without camera permission the preview is not started and no message is shown.
                if (ContextCompat.checkSelfPermission(RegisterMopekaProActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                try {
                    camera.start(holder);
                } catch (Exception e) {
                    Log.e(TAG, "Cannot start mobile camera. Error: ", e);
                    UiMessages.showToast(app.getApplicationContext(), R.string.cannot_start_camera, Toast.LENGTH_LONG);
                    app.navigateTo(RegisterMopekaProActivity.this, ProductionActivity.class);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                stopCamera();
            }
        };
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(surfaceCallback);
        // If the surface survived the pause, surfaceCreated will not fire again, so start now.
        if (surfaceHolder.getSurface() != null && surfaceHolder.getSurface().isValid()) {
            surfaceCallback.surfaceCreated(surfaceHolder);
        }
        TorchController torchController = new TorchController(this);
        // The torch icon stays hidden unless the device has a flash.
        if (torchController.hasFlash() && !isFinishing()) {
            runOnUiThread(() -> showTorchButton(torchController));
        }
    }

    private void clearReturnClick() {
        returnCard.setOnClickListener(null);
    }

    private void bindReturnButton() {
        returnCard.setOnClickListener(this::returnToProduction);
    }

    private void showTorchButton(TorchController torchController) {
        torchIcon.setVisibility(View.VISIBLE);
        torchIcon.setOnClickListener(v -> toggleTorch(torchController, v));
    }

    private void toggleTorch(TorchController torchController, View v) {
        // The icon listener outlives onPause, which sets camera to null, so a tap in that state
        // does nothing.
        if (camera != null) {
            torchController.toggleTorch(camera);
        }
    }

    private void returnToProduction(View v) {
        app.navigateTo(this, ProductionActivity.class);
    }

    private void resetDetected() {
        synchronized (lock) {
            detected = false;
        }
    }

    private void onFieldClicked(TextView v, View view) {
        // Clearing a tapped field frees it to be scanned again, since the next code fills the
        // first empty field.
        runOnUiThread(() -> clearText(v));
    }

    private static void showWrongSerialToast(Activity activity) {
        UiMessages.showShortToast(activity, R.string.wrong_mopeka_serial_number);
    }

    private static void showFailureToast(Activity activity) {
        UiMessages.showShortToast(activity, R.string.registration_of_mopeka_pro_failed);
    }

    private void onConfirmResult(Activity activity, boolean result) {
        // Declining clears both fields and reopens scanning.
        if (!result) {
            resetFields();
            resetDetection.run();
            return;
        }
        // the serial number has to consist of at least two space-separated parts
        if (serialNumberText.getText().toString().split(" ", 2).length < 2) {
            if (activity.isFinishing()) {
                return;
            }
            activity.runOnUiThread(() -> showWrongSerialToast(activity));
            resetFields();
            resetDetection.run();
            return;
        }
        try {
            JSONObject production_data = new JSONObject();
            // Unlike the E-Trailer record there is no manufacturer entry; only the type, batch ID
            // and serial number are sent.
            production_data.put("type", "mopeka");
            production_data.put("batchId", batchIdText.getText());
            production_data.put("serialNumber", serialNumberText.getText());

            cloudApi.forwardFirmwareRequest(production_data, new MopekaInsertCallback(this, activity));
        } catch (Throwable e) {
            Log.d(TAG, "Error inserting sensor in production database. Error: " + e.getMessage());
            if (activity.isFinishing()) {
                return;
            }
            activity.runOnUiThread(() -> showFailureToast(activity));
            resetFields();
            resetDetection.run();
        }
    }

    private void showConfirmDialog() {
        Activity activity = this;
        new YesNoDialog(this,
                getString(R.string.register_mopeka_pro),
                getString(R.string.confirm),
                getString(R.string.dialog_set_value_cancel_btn_text),
                result -> onConfirmResult(activity, result))
                .show();
    }

    private void fillField(String code) {
        // put the code into the first empty field unless it was already scanned
        for (TextView field : textFields) {
            // A code matching a field before the first empty one is dropped; for example, scanning
            // the batch label twice leaves the serial number field empty.
            if (field.getText().toString().equals(code)) {
                break;
            }
            if (field.getText().length() == 0) {
                field.setText(code);
                break;
            }
        }
        boolean filled = true;
        // Recomputed over both fields, so a field the user cleared by tapping counts as empty.
        for (TextView field : textFields) {
            filled = filled & field.getText().length() > 0;
        }
        // detected stays true here, so no scan can change the fields while the dialog is open.
        if (filled) {
            if (isFinishing()) {
                return;
            }
            runOnUiThread(this::showConfirmDialog);
        } else {
            resetDetection.run();
        }
    }

    /**
     * camera is null before the first resume and after onPause, so a later surfaceDestroyed has
     * nothing to stop.
     */
    private void stopCamera() {
        if (camera != null) {
            camera.stop();
        }
    }

    private void onCodeScanned(String code) {
        Log.d(TAG, "updateTextFields: called with code " + code);
        // Moves the code from the detector thread to the UI thread, since fillField reads and
        // writes views.
        runOnUiThread(() -> fillField(code));
    }

    static String getTag() {
        return TAG;
    }

    /**
     * Package-visible for MopekaInsertCallback; the work is posted to the UI thread, so any thread
     * may call it, and it is skipped once the activity is finishing.
     */
    final void resetFields() {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(this::clearTextFields);
    }

    private void clearTextFields() {
        for (TextView field : textFields) {
            field.setText("");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back handling runs first, then the user is sent to ProductionActivity.
        app.navigateTo(this, ProductionActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(UiMessages.getThemeResId(this));
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_register_mopeka_pro);
        app = (MachApp) getApplication();
        cloudApi = app.getDataRepository();
        surfaceView = findViewById(R.id.camera_surface_view);
        torchIcon = findViewById(R.id.scan_device_dialog_torch_icon);
        returnCard = findViewById(R.id.return_to_registered_devices);
        returnCard.resetTitleMargin();
        serialNumberText = findViewById(R.id.serial_number_text);
        batchIdText = findViewById(R.id.batch_id_text);
        textFields.add(batchIdText);
        textFields.add(serialNumberText);
        detected = false;
        for (TextView v : textFields) {
            // Each listener captures its own field, so a tap clears only that one.
            v.setOnClickListener(view -> onFieldClicked(v, view));
        }
    }

    @Override
    protected void onPause() {
        // The return click is removed and the camera released on pause. onResume restores both.
        clearReturnClick();
        // The old callback is removed so that only the one added by the next startCamera stays
        // registered, rather than one more on each resume.
        surfaceView.getHolder().removeCallback(surfaceCallback);
        stopCamera();
        if (camera != null) {
            // Set to null after release so that stopCamera and toggleTorch see no camera until the
            // next resume.
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume()");
        // A new detector and camera are built on every resume, because onPause releases the previous
        // camera.
        BarcodeDetector detector = createDetector();
        startCamera(detector);
        bindReturnButton();
        super.onResume();
    }
}
