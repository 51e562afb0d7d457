/*
 * Runs the demo controller's tire-sensor screen through forgetting and relinking the first tire's
 * sensor. It uses the app, server, open, idle, waitFor and motorhome of DemoScreenTest. A QR frame
 * rendered with ZXing is fed to the scan dialog's camera through its preview callback. The test
 * then checks that the backend stored the sensor with that QR text, and that the controller's
 * state reports the sensor's backend id as TIRE_1_ADDRESS.
 */
package app.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import app.dialogs.ScanQrCodeDialog;
import app.dialogs.TireSensorLinkDialog;

import com.google.android.gms.vision.CameraSource;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import misarex.com.machremote.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import stubs.server.CloudBackend;

@RunWith(RobolectricTestRunner.class)
public class TireSensorFragmentTest extends DemoScreenTest {

    /**
     * This text is encoded into the camera frame and is expected back as the stored sensor's "qr"
     * field.
     */
    private static final String SENSOR_QR = "ETR-TPMS-4B1A227E05";

    @Test
    public void scannedTireSensorCodeIsRegisteredAndLinksTheSensor() throws Exception {
        // the demo user's cloud account, with the demo controller registered to it
        server.backend.addAccount("demo", "demo", "user");
        // The demo account is listed as a user of the demo controller. The backend record gets an
        // empty address and secret.
        server.backend.produce("DEMOMACHID00", "DEMO", "", "").users.add("demo");
        // the phone's back camera, which the user lets the app use
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers camera id 0 as a back-facing camera, so the scan dialog has a camera to open.
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The test reads this list while the state listener appends to it. A copy-on-write list
        // keeps those reads consistent across threads.
        List<String> addresses = new CopyOnWriteArrayList<>();
        motorhome().addStateListener((error, state) -> {
            // Every reported address is kept in order, so the test can check both the empty
            // address left by forgetting and the new sensor id.
            if (state.containsKey("TIRE_1_ADDRESS")) {
                addresses.add(state.get("TIRE_1_ADDRESS").asString());
            }
        });

        open(R.id.nav_vehicle, "Vehicle");
        TireSensorFragment tires = open(R.id.tire_sensor_linear_layout, "TireSensorsFragment");
        // the user forgets the first tire's sensor (long press, confirm), then links a new one to it
        View card = tires.getView().findViewById(R.id.tire_sensor_card_1);
        long down = SystemClock.uptimeMillis();
        // This is a long press: the up event keeps the same down time and comes one second later
        // on the looper's clock, so the long-press timeout fires first.
        card.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        card.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        ShadowDialog.getLatestDialog().findViewById(R.id.forget_tire_sensor_button_yes).performClick();
        idle();
        // Forgetting the sensor shows up in the controller's state as an empty TIRE_1_ADDRESS.
        assertTrue(addresses.contains(""));
        card.performClick();
        idle();
        TireSensorLinkDialog link = (TireSensorLinkDialog) ShadowDialog.getLatestDialog();
        link.findViewById(R.id.qr_code_image_view).performClick();
        idle();

        ScanQrCodeDialog scan = (ScanQrCodeDialog) ShadowDialog.getLatestDialog();
        ShadowSurfaceView.FakeSurfaceHolder surface =
                shadowOf((SurfaceView) scan.findViewById(R.id.camera_surface_view)).getFakeSurfaceHolder();
        // The fake holder does not create a surface by itself. The test invokes the dialog's
        // callbacks as the system would before the camera is reached.
        for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
            callback.surfaceCreated(surface);
        }
        // the camera sees the sensor's QR code; the camera is reached as TorchController reaches it
        Camera camera = fieldOfType(fieldOfType(scan, CameraSource.class), Camera.class);
        // The frame is sized to the camera's own preview size, so the detector reads it with the
        // dimensions it expects.
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(qrFrame(SENSOR_QR, size.width, size.height));

        CloudBackend.Device demo = server.backend.device("DEMOMACHID00");
        assertTrue(waitFor(() -> !demo.sensors.isEmpty()));
        JSONObject sensor = demo.sensors.values().iterator().next();
        assertEquals(SENSOR_QR, sensor.getString("qr"));
        // The map holds a single sensor, so its only key is the sensor's id.
        String sensorId = demo.sensors.keySet().iterator().next();
        assertTrue(waitFor(() -> addresses.contains(sensorId)));
        assertEquals(View.GONE, card.findViewById(R.id.tire_sensor_unlinked_ll).getVisibility());
    }

    /** An NV21 camera frame showing the QR code of text on white. */
    private static byte[] qrFrame(String text, int width, int height) throws Exception {
        // The code takes three quarters of the shorter side and is centred. For example, a 640x480
        // preview gives side 360, left 140, top 60, and a frame of 640*480*3/2 = 460800 bytes.
        int side = Math.min(width, height) * 3 / 4;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // An NV21 frame is a full-size luminance plane followed by interleaved chroma at a quarter
        // resolution per channel, which adds half the luminance size.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        // Setting the chroma to 128 makes the frame colourless, so only the luminance carries the
        // picture.
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (code.get(x, y)) {
                    // Dark modules are drawn as luminance 0, and only the luminance plane is
                    // written.
                    frame[(top + y) * width + left + x] = 0;
                }
            }
        }
        return frame;
    }

    private static <T> T fieldOfType(Object owner, Class<T> type) throws IllegalAccessException {
        // Only fields declared by the owner's own class are searched, not inherited ones. The
        // first field whose type matches exactly is returned.
        for (Field field : owner.getClass().getDeclaredFields()) {
            if (field.getType() == type) {
                field.setAccessible(true);
                return type.cast(field.get(owner));
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " in " + owner.getClass().getSimpleName());
    }
}
