/*
 * Test helper that gives the phone a back camera and fires surface-created callbacks. It finds the
 * Camera inside the screen's CameraSource field by reflection and feeds its preview callback NV21
 * frames in which ZXing has drawn the code. keepInViewOf repeats this, idling the main looper
 * between frames, until the read check passes.
 */
package stubs.devices;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stands in for a printed code (a QR code or a CODE_128 bar code on a label) held in front of the
 * phone's back camera. The phone gets a back camera from Robolectric's camera shadow; once a
 * screen's camera preview runs, showTo hands that camera one NV21 preview frame of its preview size
 * in which the code is drawn black on white, or keepInViewOf goes on handing it frames.
 */
public final class PrintedCode {

    private final BarcodeFormat format;
    private final String text;

    public PrintedCode(BarcodeFormat format, String text) {
        this.format = format;
        this.text = text;
    }

    /** The phone has one camera, on its back. */
    public static void installBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** The window has laid out the view's surface: the holder's callbacks hear it was created. */
    public static void surfaceCreated(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    /**
     * The code comes into view of the camera that screen (an activity or a dialog) runs: the
     * camera's preview delivers one frame showing it.
     */
    public void showTo(Object screen) throws WriterException {
        Camera camera = openCamera(screen);
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frame(size.width, size.height));
    }

    /**
     * The code stays in view while the preview runs, a frame every 100 ms of real time with the
     * main looper run in between, until the screen has read it (at most 5 s).
     */
    public void keepInViewOf(Object screen, BooleanSupplier read) throws WriterException, InterruptedException {
        for (int i = 0; i < 50 && !read.getAsBoolean(); i++) {
            showTo(screen);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!read.getAsBoolean()) {
            throw new AssertionError(text + " was not read by " + screen);
        }
    }

    /** Luminance plane with the code at full size, then the chroma plane at neutral grey. */
    private byte[] frame(int width, int height) throws WriterException {
        BitMatrix code = new MultiFormatWriter().encode(text, format, width, height);
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                nv21[y * width + x] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        return nv21;
    }

    /** The camera the screen's camera source has opened; the screen keeps the source in a field. */
    private static Camera openCamera(Object screen) {
        Object source = fieldOfType(screen, com.google.android.gms.vision.CameraSource.class);
        Camera camera = source == null ? null : (Camera) fieldOfType(source, Camera.class);
        if (camera == null) {
            throw new IllegalStateException("no camera preview runs on " + screen);
        }
        return camera;
    }

    private static Object fieldOfType(Object owner, Class<?> type) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (type.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    try {
                        return field.get(owner);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return null;
    }
}
