package analytics;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.util.Log;

import com.google.android.gms.vision.CameraSource;

import java.lang.reflect.Field;

/**
 * This is a helper class that encapsulates the logic for enable/disable
 * the devices torch light.
 */
public class TorchController {

    private final static String TAG = "e";
    private final Activity activity;
    /**
     * This flag tracks what this instance last set, not the camera's actual state, so it assumes
     * the torch starts off.
     */
    private boolean torchOn = false;

    /**
     * Creates an instance of a torch light controller.
     * @param activity activity used to query the device features
     */
    public TorchController(Activity activity) {
        this.activity = activity;
    }

    /**
     * Is device has a flash light to enable its' torch mode?
     * @return true, if such feature is present, otherwise false.
     */
    public boolean hasFlash() {
        return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Toggles the torch light state of the camera held by the given camera source.
     * The camera is reached through reflection on the first field of type {@link Camera}.
     */
    public void toggleTorch(CameraSource cameraSource) {
        // Without a flash unit the call does nothing and the flag is left unchanged.
        if (!hasFlash()) return;

        // The camera is found by type rather than by name. Only the first Camera field is used.
        final Field[] fields = CameraSource.class.getDeclaredFields();
        for (Field field : fields) {
            if (field.getType() != Camera.class) {
                continue;
            }
            field.setAccessible(true);
            try {
                Camera camera = (Camera) field.get(cameraSource);
                // A null camera leaves the flash and the flag untouched.
                if (camera != null) {
                    Camera.Parameters params = camera.getParameters();
                    if (!torchOn) {
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    } else {
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    }
                    torchOn = !torchOn;
                    camera.setParameters(params);
                }
            } catch (Throwable ignore) {
                Log.e(TAG, "Error toggling torch light state.", ignore);
            }
            // Stops after the first Camera field, even if toggling it failed.
            break;
        }
    }
}
