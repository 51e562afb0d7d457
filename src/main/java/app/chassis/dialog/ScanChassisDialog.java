/*
 * Scans a CODE_128 barcode with the camera and hands the chassis number it encodes to a
 * ChassisScanListener. onCreate finds the views and builds a barcode detector, then startCamera
 * wraps it in a CameraSource. That source is started when the preview surface is created and
 * stopped and released when the surface is destroyed. Each frame the detector processes first
 * checks network access and shows its state, then parses the first barcode as an int. The first
 * number that parses updates the status text, goes to the listener and cancels the dialog; later
 * frames are ignored. A torch toggle is wired only if the device has a flash.
 */
package app.chassis.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.utils.AndroidUtils;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

import analytics.TorchController;

import misarex.com.machremote.R;

public class ScanChassisDialog extends Dialog {

    private final Activity activity;
    /**
     * Holds the same object as this so the anonymous callbacks below can cancel the dialog without
     * a qualified this.
     */
    private final Dialog dialog;
    private final ChassisScanListener listener;

    private static final String TAG = ScanChassisDialog.class.getSimpleName();

    private SurfaceView cameraView;
    /**
     * Built in startCamera, set to null when the surface is destroyed, and rebuilt when a new
     * surface is created, so it may be null between those two events.
     */
    private CameraSource cameraSource;
    private TextView textView;
    private TorchController torchController;
    private ImageView imageView;

    public ScanChassisDialog(Activity activity, ChassisScanListener listener) {
        super(activity);
        this.activity = activity;
        this.listener = listener;
        dialog = this;
    }

    /**
     * Builds the barcode detector that reports the scanned vehicle chassis ID.
     */
    private BarcodeDetector buildDetector() {
        // Only CODE_128 barcodes are reported; other formats in view produce no detections.
        BarcodeDetector detector = new BarcodeDetector.Builder(this.activity)
                .setBarcodeFormats(Barcode.CODE_128).build();
        detector.setProcessor(new Detector.Processor<Barcode>() {

            // Frames keep coming until cancel lands; only the first chassis ID is reported.
            private boolean detected;

            private void showInternetNeeded() {
                textView.setText(R.string.internet_connection_needed);
            }

            private void showInternetOk() {
                textView.setText(R.string.internet_connection_ok);
            }

            @Override
            public void release() {

            }

            // Runs once for each processed frame, so every text change here is posted with
            // runOnUiThread rather than set directly.
            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // Check network connection and notify the user if not connected
                if (!AndroidUtils.isNetworkConnected(activity)) {
                    activity.runOnUiThread(this::showInternetNeeded);
                    return;
                } else {
                    // The network check runs before a barcode is read, so no chassis ID is
                    // reported while the device is offline.
                    activity.runOnUiThread(this::showInternetOk);
                }
                SparseArray<Barcode> barcodes = detections.getDetectedItems();
                // Frames with no barcode in view end here with no change to the status text.
                if (barcodes.size() == 0) {
                    return;
                }
                // When several barcodes are in one frame, only the first entry of the array is
                // used.
                String barcodeNumbers = barcodes.valueAt(0).rawValue;
                Log.d(TAG, "Received vehicle chassis ID detection " + barcodeNumbers);
                int chassisValue;
                try {
                    // A raw value of "12345" becomes 12345; a value such as "AB12" or
                    // "9999999999", which is beyond int range, throws and is skipped.
                    chassisValue = Integer.parseInt(barcodeNumbers);
                } catch (NumberFormatException nfe) {
                    Log.w(TAG, "Ignoring non-numeric vehicle chassis ID " + barcodeNumbers);
                    return;
                }
                // This check comes after parsing, so barcodes that do not parse never set the flag
                // and scanning goes on.
                if (detected) {
                    return;
                }
                detected = true;
                // The status text is posted first, then the listener gets the number and the
                // dialog is cancelled.
                showStatusResource(R.string.vehicle_barcode_detected, chassisValue);
                listener.onChassisDetected(chassisValue);
                dialog.cancel();
            }
        });
        return detector;
    }

    private void startCamera(BarcodeDetector detector) {
        // This first source wraps the detector built in onCreate; later ones are rebuilt in
        // surfaceCreated.
        cameraSource = new CameraSource.Builder
                (activity, detector).setAutoFocusEnabled(true).build();


        // The camera can start only once the preview surface exists, so starting and stopping
        // follow the surface's lifecycle.
        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                if (ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                } else {
                    Window _win = ScanChassisDialog.this.getWindow();
                    if (_win != null) {
                        WindowManager.LayoutParams _winParams = _win.getAttributes();
                        // A dim amount of zero keeps the area behind the dialog from being
                        // darkened while the preview runs.
                        _winParams.dimAmount = 0.0f;
                        _win.setAttributes(_winParams);
                    }
                    try {
                        // After surfaceDestroyed has nulled the source, a new detector and source
                        // are built here so a recreated surface can show the preview again.
                        if (cameraSource == null) {
                            cameraSource = new CameraSource.Builder
                                    (activity, buildDetector()).setAutoFocusEnabled(true).build();
                        }
                        cameraSource.start(surfaceHolder);

                    } catch (IOException ie) {
                        Log.e(TAG, "Cannot start your mobile camera. Error ", ie);
                    }
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
                //ignore
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // Stop, then release, then null; the null tells the next surfaceCreated to build a
                // fresh source instead of reusing a released one.
                cameraSource.stop();
                cameraSource.release();
                cameraSource = null;
            }
        });
        torchController = new TorchController(activity);
        if (!torchController.hasFlash()) {
            // Posted to the UI thread because it changes the visibility of a view.
            activity.runOnUiThread(this::hideTorchIcon);
        } else {
            imageView.setOnClickListener(this::onTorchClicked);
        }
    }

    private void bindExitButton() {
        Button chassisNumberBtn = (Button) findViewById(R.id.scan_vehicle_chassis_exit);
        chassisNumberBtn.setOnClickListener(this::onExitClicked);
    }

    /**
     * Hides the torch icon when the device has no flash
     */
    private void hideTorchIcon() {
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(
                R.id.relative_layout_icon_torch);
        relativeLayout.setVisibility(View.GONE);
    }

    /**
     * Method used to turn on the torch and turn it off when the image is pressed
     *
     * @param view the view which has been pressed
     */
    private void onTorchClicked(View view) {
        // The source is null between surface destruction and re-creation, so a tap in that window
        // does nothing.
        if ((torchController != null) && (cameraSource != null)) {
            torchController.toggleTorch(cameraSource);
        }
    }

    /**
     * Method holds the exit feature  of the scan vehicle chassis dialog
     *
     * @param view the clicked view
     */
    private void onExitClicked(View view) {
        dialog.cancel();
    }


    /**
     * Set status text to status string of message and a separate result value on the same line
     *
     * @param message Message template of status text
     * @param value   Value to be appended to the end of status text
     */
    private void showStatus(String message, int value) {
        // With a message of "Chassis" and a value of 42, the text shown is "Chassis 42".
        String statusMsg = message + " " + value;
        textView.setText(statusMsg);
    }

    /**
     * Lookup status message string resource then call showStatus
     *
     * @param value Value to be appended to the end of the status message
     * */
    private void showStatusResource(int statusRes, int value) {
        // The string is looked up on the calling thread and only the text change is posted to the
        // UI thread.
        String message = activity.getString(statusRes);
        if (textView.getText() != message) {
            activity.runOnUiThread(() -> showStatus(message, value));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_vehicle_chassis_dialog);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // These three views must be found before startCamera and before any frame arrives, since
        // the surface callback, torch wiring and detector callbacks all use them.
        cameraView = (SurfaceView) findViewById(R.id.camera_surface_view);
        textView = (TextView) findViewById(R.id.scan_chassis_dialog_textview);
        imageView = (ImageView) findViewById(R.id.scan_device_dialog_torch_icon);
        bindExitButton();
        // The detector is built before the camera source that feeds it frames.
        startCamera(buildDetector());
    }

    public interface ChassisScanListener {
        void onChassisDetected(int chassisNumber);
    }
}
