/*
 * Scans QR codes with the back camera inside a dialog and passes the first decoded value to a
 * QrCodeListener. The constructor inflates the layout, builds a BarcodeDetector limited to QR
 * codes, and wraps it in a CameraSource. The preview starts only once the SurfaceView's surface
 * exists and the camera permission is granted. Detections are posted to the UI thread, where
 * codeHandled lets the listener fire once before the dialog cancels itself. The torch icon toggles
 * the flash through TorchController, or is hidden when the device has no flash. onStop releases
 * the camera.
 */
package app.dialogs

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import analytics.TorchController
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import com.misarex.app.ui.uiviews.UiMessages
import misarex.com.machremote.R

class ScanQrCodeDialog(
    private val activity: Activity,
    private val listener: QrCodeListener
): Dialog(activity) {

    /**
     * Assigned in startCamera during construction, so onStop, surfaceDestroyed and the torch click
     * always find it set.
     */
    private lateinit var cameraSource: CameraSource

    private val torchController: TorchController

    private val surfaceView: SurfaceView

    private val torchIcon: ImageView

    private val cancelButton: Button

    /**
     * Set on the UI thread once a code has been passed to the listener.
     */
    private var codeHandled = false

    init {
        setCancelable(true)

        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        setContentView(R.layout.scan_qr_code_dialog)

        torchController = TorchController(activity)
        surfaceView = findViewById(R.id.camera_surface_view)
        torchIcon = findViewById(R.id.scan_device_dialog_torch_icon)
        cancelButton = findViewById(R.id.button_cancel)

        cancelButton.setOnClickListener(this::onCancelClick)

        // Runs after the views are looked up, because startCamera registers the surface callback
        // and the torch click on them.
        startCamera(createDetector())
    }

    companion object {
        private val TAG = ScanQrCodeDialog::class.java.simpleName
    }

    private fun onCancelClick(view: View) {
        cancel()
    }

    override fun onStop() {
        super.onStop()
        // Releases the camera once the dialog stops. The surface callback only stops it.
        cameraSource.release()
    }

    private fun createDetector() : BarcodeDetector {
        val barcodeDetector = BarcodeDetector.Builder(activity)
            .setBarcodeFormats(Barcode.QR_CODE)
            .build()

        barcodeDetector.setProcessor(object : Detector.Processor<Barcode> {
            override fun release() {}

            override fun receiveDetections(detections: Detector.Detections<Barcode>) {
                val barcodes = detections.detectedItems

                // When several codes are in view, only the item at index 0 is used.
                if(barcodes.size() > 0){
                    val qrCode: String = barcodes.valueAt(0)!!.displayValue
                    Log.d(TAG, "Received QR code detection ${qrCode}")
                    activity.runOnUiThread {
                        // Several frames can report a code before cancel takes effect. This flag
                        // is read and set only on the UI thread, so only the first posted result
                        // reaches the listener.
                        if (!codeHandled) {
                            codeHandled = true
                            listener.onCodeScanned(qrCode)
                            cancel()
                        }
                    }
                }
            }
        })

        return barcodeDetector
    }

    private fun startCamera(barcodeDetector: BarcodeDetector) {
        val screen = UiMessages.getScreenSizeDp(activity)

        cameraSource = CameraSource.Builder(activity, barcodeDetector)
            .setFacing(CameraSource.CAMERA_FACING_BACK)
            .setRequestedPreviewSize(screen[0], screen[1])
            .setAutoFocusEnabled(true)
            .build()

        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            @SuppressLint("MissingPermission")
            override fun surfaceCreated(holder: SurfaceHolder) {

                // A dim amount of 0 removes the darkening behind the dialog so the camera preview
                // stays fully visible.
                window!!.attributes = window!!.attributes.apply {
                    dimAmount = 0f
                }

                // Without the camera permission the preview never starts and nothing is detected.
                // The dialog stays open until it is cancelled.
                if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    return
                }

                try {
                    cameraSource.start(holder)
                } catch (ex: java.lang.Exception) {
                    Log.e(TAG, "Cannot start your mobile camera. Error ", ex)
                }
            }

            override fun surfaceChanged(p0: SurfaceHolder, p1: Int, p2: Int, p3: Int) {}

            override fun surfaceDestroyed(p0: SurfaceHolder) {
                // The camera is stopped whenever the preview surface goes away.
                cameraSource.stop()
            }
        })

        if(!torchController.hasFlash()){
            // The icon's container is hidden on the UI thread, so no torch click listener is ever
            // attached.
            activity.runOnUiThread { hideTorchIcon() }
        }
        else{
            torchIcon.setOnClickListener(this::onTorchClick)
        }
    }

    private fun hideTorchIcon() {
        val element : LinearLayout = findViewById(R.id.relative_layout_icon_torch)
        element.visibility = LinearLayout.GONE
    }

    private fun onTorchClick(view: View){
        torchController.toggleTorch(cameraSource)
    }
}
