/*
 * Scans six barcodes into text fields and, once every field is filled and the user confirms, sends
 * them as one E-Trailer TPMS record through PelreVoApi.forwardFirmwareRequest. onResume builds a
 * barcode detector and a CameraSource on the SurfaceView, and onPause releases them. Detections
 * arrive off the UI thread: the detected flag under lock lets one code through at a time,
 * fillField places it on the UI thread, and resetDetection reopens scanning when more fields are
 * needed, when the dialog is declined or when the request fails.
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

public class RegisterETrailerTPMSActivity extends AppCompatActivity {

    private static final String TAG = "RegisterETrailerTPMSActivity";
    /**
     * Guards detected, which the detector thread sets and which the UI thread and the network
     * callback clear.
     */
    private final Object lock = new Object();
    /**
     * Fields in fill order; onCreate fixes it as batch ID, serial number, left MAC, right MAC,
     * left QR and right QR, so the first scan goes into the batch ID field.
     */
    private final List<TextView> textFields = new ArrayList<>();
    /**
     * Package-visible so ETrailerInsertCallback can reopen scanning; the constructor binds it to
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
     * True while a scanned code is being placed or while all fields are full and the dialog is
     * pending; any detection during that time is dropped.
     */
    private boolean detected;
    private TextView serialNumberText, batchIdText, leftMacText, rightMacText, leftQrText, rightQrText;

    public RegisterETrailerTPMSActivity() {
        resetDetection = this::resetDetected;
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
                        // Testing and setting the flag happen as one step under the lock, so two
                        // frames arriving close together cannot both get through.
                        if (detected) {
                            return;
                        }
                        detected = true;
                    }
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
                if (ContextCompat.checkSelfPermission(RegisterETrailerTPMSActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                try {
                    camera.start(holder);
                } catch (Exception e) {
                    Log.e(TAG, "Cannot start mobile camera. Error: ", e);
                    UiMessages.showToast(app.getApplicationContext(), R.string.cannot_start_camera, Toast.LENGTH_LONG);
                    app.navigateTo(RegisterETrailerTPMSActivity.this, ProductionActivity.class);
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
        surfaceView.getHolder().addCallback(surfaceCallback);
        // A surface that is already valid will not report surfaceCreated to a newly added
        // callback, so the camera is started directly in that case.
        if (surfaceView.getHolder().getSurface() != null && surfaceView.getHolder().getSurface().isValid()) {
            surfaceCallback.surfaceCreated(surfaceView.getHolder());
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

    private static void clearText(TextView v) {
        v.setText("");
    }

    private void onFieldClicked(TextView v, View view) {
        // Clearing a tapped field frees it to be scanned again, because the next code goes into
        // the first empty field.
        runOnUiThread(() -> clearText(v));
    }

    private static void showFailureToast(Activity activity) {
        UiMessages.showShortToast(activity, R.string.registration_of_etrailer_tpms_failed);
    }

    private void onConfirmResult(Activity activity, boolean result) {
        // Declining clears all six fields and reopens scanning, so the whole set must be scanned
        // again.
        if (!result) {
            resetFields();
            resetDetection.run();
            return;
        }
        try {
            // Fixed type and manufacturer values tag the record; the other six values are the
            // texts of the fields, which were filled in scan order.
            JSONObject production_data = new JSONObject();
            production_data.put("type", "TPMS");
            production_data.put("manufacturer", "E-Trailer");
            production_data.put("serialNumber", serialNumberText.getText());
            production_data.put("batchId", batchIdText.getText());
            production_data.put("leftMac", leftMacText.getText());
            production_data.put("rightMac", rightMacText.getText());
            production_data.put("leftQR", leftQrText.getText());
            production_data.put("rightQR", rightQrText.getText());

            cloudApi.forwardFirmwareRequest(production_data, new ETrailerInsertCallback(this, activity));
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
                getString(R.string.register_etrailer_tpms),
                getString(R.string.confirm),
                getString(R.string.dialog_set_value_cancel_btn_text),
                result -> onConfirmResult(activity, result))
                .show();
    }

    private void fillField(String code) {
        // put the code into the first empty field unless it was already scanned
        for (TextView field : textFields) {
            // A code matching a field before the first empty one is dropped; for example, scanning
            // the batch label twice leaves the serial number field empty and scanning continues.
            if (field.getText().toString().equals(code)) {
                break;
            }
            if (field.getText().length() == 0) {
                field.setText(code);
                break;
            }
        }
        boolean filled = true;
        // Recomputed over every field, so fields the user cleared by tapping count as empty.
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
     * Package-visible for ETrailerInsertCallback; the work is posted to the UI thread, so any
     * thread may call it, and it is skipped once the activity is finishing.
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
        // The success path of ETrailerInsertCallback relies on this navigation to leave the scan
        // screen.
        app.navigateTo(this, ProductionActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(UiMessages.getThemeResId(this));
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_register_etrailer_tpms);
        app = (MachApp) getApplication();
        cloudApi = app.getDataRepository();
        surfaceView = findViewById(R.id.camera_surface_view);
        torchIcon = findViewById(R.id.scan_device_dialog_torch_icon);
        returnCard = findViewById(R.id.return_to_registered_devices);
        returnCard.resetTitleMargin();
        serialNumberText = findViewById(R.id.serial_number_text);
        batchIdText = findViewById(R.id.batch_id_text);
        leftMacText = findViewById(R.id.left_mac_text);
        rightMacText = findViewById(R.id.right_mac_text);
        leftQrText = findViewById(R.id.left_qr_text);
        rightQrText = findViewById(R.id.right_qr_text);
        textFields.add(batchIdText);
        textFields.add(serialNumberText);
        textFields.add(leftMacText);
        textFields.add(rightMacText);
        textFields.add(leftQrText);
        textFields.add(rightQrText);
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
        // registered, instead of one more callback piling up on each resume.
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
        // A new detector and camera are built on every resume, because onPause releases the
        // previous camera.
        BarcodeDetector detector = createDetector();
        startCamera(detector);
        bindReturnButton();
        super.onResume();
    }
}
