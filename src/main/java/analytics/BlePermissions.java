/*
 * Holds the permission sets the app asks for and checks whether they are granted. The Bluetooth
 * set is chosen once, at class load, from the running SDK level. requestPermissions turns the
 * state of a permission into a status code and records, under the permission name in the
 * "preference" file, whether the system request has already been made. wasPermissionRequested and
 * setPermissionAsked read and write that record.
 */
package analytics;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * This is a helper class to check and request runtime permissions.
 */
public class BlePermissions {

    public static final String[] cameraPermissions;
    public static String[] bluetoothPermissions;
    public static final String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    static {
        // From SDK 31 Bluetooth scanning and connecting are separate runtime permissions. Below
        // that, this set holds only BLUETOOTH_ADMIN.
        if (Build.VERSION.SDK_INT < 31) {
            bluetoothPermissions = new String[]{
                    Manifest.permission.BLUETOOTH_ADMIN,
            };
        } else {
            bluetoothPermissions = new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
            };
        }
        cameraPermissions = new String[]{
                Manifest.permission.CAMERA,
        };
    }

    /**
     * Returns true only if every listed permission is granted, and true for an empty list. Every
     * permission is still checked after one fails.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        boolean granted = true;

        for (String permission : permissions) {
            final boolean permissionGranted = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
            granted = granted && permissionGranted;
        }

        return granted;
    }

    /*
     * Returns 1 when the permission is already granted, 2 when a rationale should be shown,
     * otherwise 3.
     */
    public static int requestPermissions(Activity activity, String[] permissions, int requestId) {
        // The first permission that is granted, has a rationale, or whose stored flag is false
        // decides the result. Because the flag reads true when never stored, the first call for a
        // permission takes the request branch: it stores false and asks the system for the whole
        // array. A later call then returns 3 unless the permission was granted or needs a
        // rationale. After a request the loop moves on to the next permission.
        for (String permission : permissions) {
            if (BlePermissions.hasPermissions(activity, permission)) {
                return 1;
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return 2;
            } else if (!BlePermissions.wasPermissionRequested(activity, permission)) {
                return 3;
            } else {
                BlePermissions.setPermissionAsked(activity, permission, false);
                ActivityCompat.requestPermissions(activity, permissions, requestId);
            }
        }

        // Reached after the request branch has run for every permission, or when the array is
        // empty.
        return 3;
    }

    /**
     * The value is stored under the permission string as key. apply() writes in the background,
     * but later reads in this process already see it.
     */
    private static void setPermissionAsked(Context context, String permission, boolean isFirst) {
        context.getSharedPreferences("preference", Context.MODE_PRIVATE)
                .edit()
                .putBoolean(permission, isFirst)
                .apply();
    }

    /**
     * Both fine and coarse location must be granted. Coarse alone gives false.
     */
    public static boolean hasLocationPermission(Context context) {
        boolean fineLocationGranted = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarseLocationGranted = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        return fineLocationGranted && coarseLocationGranted;
    }

    /**
     * Defaults to true when nothing has been stored for this permission yet.
     */
    public static boolean wasPermissionRequested(Context context, String permission) {
        boolean wasAsked = context.getSharedPreferences("preference", Context.MODE_PRIVATE)
                .getBoolean(permission, true);
        return wasAsked;
    }

}
