/*
 * Static helpers for an Android app: reading and writing files under the app's internal files
 * directory, Bluetooth bonding checks with a scan-then-bond routine, connectivity and location
 * checks, and small number and timing helpers. Most file helpers resolve a relative name against
 * context.getFilesDir(). When the target is absent they return null or an empty array instead of
 * throwing. Methods marked @SneakyThrows let checked IO or reflection exceptions escape without
 * declaring them. scanAndBond ties the Bluetooth pieces together: it checks isDeviceBonded, starts
 * a BLE scan whose BleScanCallback calls bondDevice on a matching address, and polls the bond list
 * until it succeeds, times out or the calling thread is interrupted.
 */
package app.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;

import androidx.core.location.LocationManagerCompat;

import com.misarex.lib.mach.devices.error.RequestFailedException;

import codec.RetryPolicy;

import app.callback2.Callback;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;

public class AndroidUtils {

    /**
     * Returns false when the system hands back no LocationManager; otherwise the answer comes from
     * LocationManagerCompat.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && LocationManagerCompat.isLocationEnabled(locationManager);
    }

    /**
     * Shared guard for the Bluetooth helpers: it logs and returns false for a null adapter or a
     * null address, so callers can dereference both afterwards. It does not check the address
     * format or whether it is empty.
     */
    private static boolean isAdapterAndAddressValid(BluetoothAdapter adapter, String address) {
        if (adapter == null) {
            Log.e("AndroidUtils", "Bluetooth adapter is null. Cannot check if device is bonded!");
            return false;
        } else if (address == null) {
            Log.e("AndroidUtils",
                "Bluetooth address is NULL! Cannot check if it is bonded already.");
            return false;
        }
        return true;
    }

    /* Tries bonding with a device given the adapter and device */
    public static void bondDevice(BluetoothAdapter adapter, BluetoothDevice device, byte[] pin) {
        // A null device is ignored silently. Otherwise the pin, if given, is set before
        // createBond, and any exception is logged and swallowed. The createBond result is only
        // logged, never returned, so callers judge success by bond state, as scanAndBond does by
        // polling isDeviceBonded.
        if (device == null) {
            return;
        }

        String address = device.getAddress();

        if (!isAdapterAndAddressValid(adapter, address)) {
            return;
        }

        try {
            Log.d("AndroidUtils", "Executing bonding process with device: " + address);
            if (pin != null) {
                device.setPin(pin);
            }
            boolean result = device.createBond();
            Log.d("AndroidUtils", "Bonding with device: " + address + " finished with result: " + result);
        } catch (Exception e) {
            Log.e("AndroidUtils", "Bonding failed!", e);
        }
    }

    /**
     * Returns true if the directory under getFilesDir already exists or createDirectory made it;
     * the write helpers skip writing when this is false. Only existence is checked, so a plain
     * file with that name also counts as present.
     */
    private static boolean ensureDirectory(Context context, String directoryName) {
        boolean exists = false;
        String dirPath = RetryPolicy.joinPath(context.getFilesDir().getAbsolutePath(), directoryName);
        File dir = new File(dirPath);
        if (!dir.exists()) {
            boolean result = createDirectory(context, directoryName);
            Log.i("AndroidUtils", "New directory " + directoryName + " created with results: " + result);
            exists = result;
        } else {
            exists = true;
        }

        return exists;
    }

    /**
     * Creates the directory and any missing parents under getFilesDir via mkdirs. An existing path
     * returns true at once. A SecurityException is logged and yields false, as does a mkdirs call
     * that returns false.
     */
    public static boolean createDirectory(Context context, String directoryName) {
        String dirPath = RetryPolicy.joinPath(context.getFilesDir().getAbsolutePath(), directoryName);
        File dir = new File(dirPath);
        if (dir.exists()) {
            Log.e("AndroidUtils", "createDirectory: exists already!!!");
            return true;
        }
        boolean makeDirs = false;
        try {
            makeDirs = dir.mkdirs();
            if (makeDirs) {
                Log.i("AndroidUtils", "Folder with name: " + directoryName + " just created. " +
                        "Its absolute path is: " + dir.getAbsolutePath());
            }
        } catch (SecurityException ex) {
            Log.e("AndroidUtils", "Security exception while creating directory: "
                    + directoryName + " Probably disabled permission to use internal device storage.");
        }
        return makeDirs;
    }


    /**
     * Rounds number down to fewest multiples of n.
     * E.g: 34 with multiplier 5 gets rounded to 30.
     *          29 with multiplier 10 gets rounded to 20.
     *
     * @return Rounded number
     */
    public static int floorToMultiple(double number, int multiplier) {
        // Divides first, floors, then multiplies back, so negative input rounds toward negative
        // infinity: -3 with multiplier 5 gives floor(-0.6) = -1, times 5 = -5.
        return (int) (Math.floor(number / multiplier) * multiplier);
    }

    /**
     * A missing directory yields an empty array. Otherwise the value of dir.listFiles() is passed
     * straight back, and that call can itself return null, for instance when the path is a plain
     * file.
     */
    public static File[] listFiles(Context context, String directoryName) {
        String dirPath = RetryPolicy.joinPath(context.getFilesDir().getAbsolutePath(), directoryName);
        File dir = new File(dirPath);
        if (!dir.exists()) {
            return new File[]{};
        }
        File[] list = new File[]{};
        try {
            list = dir.listFiles();
        } catch (SecurityException ex) {
            Log.e("AndroidUtils", "Security exception while listing files inside directory: "
                    + directoryName + " Probably disabled permission to use internal device storage.");
        }
        return list;
    }

    public static String getAndroidId(Context context) {
        // Prefixes the Settings.Secure ANDROID_ID value with the letter A.
        return "A" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }


    /*****************
     * BLUETOOTH BONDING UTILS *
     ******************/

    public static boolean isDeviceBonded(BluetoothAdapter adapter, String deviceMacAddress) {

        // Returns true only if the trimmed address equals a bonded device's address exactly. The
        // comparison is case-sensitive, so the letter case must match what the adapter reports.
        if (!isAdapterAndAddressValid(adapter, deviceMacAddress)) {
            return false;
        }

        deviceMacAddress = deviceMacAddress.trim();

        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
        for (BluetoothDevice device : pairedDevices) {
            if (deviceMacAddress.equals(device.getAddress())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // No active network counts as disconnected; otherwise the result is
        // NetworkInfo.isConnected().
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }


    /**
     * Walks up the parents of the relative fileName, collecting each one as a directory under
     * getFilesDir, then creates them from the outermost inward with mkdir so each parent exists
     * before its child. For "a/b/c.txt" the list is [files/a/b, files/a], created as files/a and
     * then files/a/b. The method returns files/a/b/c.txt without creating the file itself. mkdir
     * results are ignored, so directories that already exist cause no error.
     */
    public static File prepareFile(Context ctx, String fileName) {
        File rootPath = ctx.getFilesDir();

        File file = new File(fileName);

        ArrayList<File> dirs = new ArrayList<File>();

        while (file.getParentFile() != null) {
            file = file.getParentFile();
            dirs.add(new File(rootPath.getAbsolutePath(), file.getPath()));
        }


        for (int i = dirs.size() - 1; i >= 0; i--) {
            dirs.get(i).mkdir();
        }

        return new File(rootPath.getAbsolutePath(), fileName);
    }


    /**
     * Decodes with the platform default charset, which is UTF-8 on Android; returns null when the
     * file is absent.
     */
    public static String readText(Context ctx, String fileName) {
        byte[] bytes = readBytes(ctx, fileName);
        if (bytes == null) {
            return null;
        }


        return new String(bytes);
    }


    /**
     * directory is joined to fileName and the result is then resolved under getFilesDir by
     * readBytes, so directory must be relative to that folder.
     */
    public static String readTextInDirectory(Context context, String directory, String fileName) throws IOException {
        String fullFilePath = RetryPolicy.joinPath(directory, fileName);
        byte[] bytes = readBytes(context, fullFilePath);
        if (bytes == null) {
            return null;
        }

        return new String(bytes);
    }

    /**
     * Returns null when the file is absent; BitmapFactory.decodeFile also returns null for content
     * it cannot decode.
     */
    public static Bitmap loadBitmap(Context context, String localPath) {
        String absolutePathOnDisk = RetryPolicy.joinPath(context.getFilesDir().getAbsolutePath(), localPath);
        File file = new File(absolutePathOnDisk);
        if (!file.exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    @SneakyThrows
    public static byte[] readBytes(Context ctx, String fileName) {
        String absolutePath = RetryPolicy.joinPath(ctx.getFilesDir().getAbsolutePath(), fileName);
        File file = new File(absolutePath);
        if (!file.exists()) {
            return null;
        }

        byte[] buffer = new byte[4096];

        int read;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            while (fileInputStream.available() > 0) {
                read = fileInputStream.read(buffer);
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    /**
     * As in readTextInDirectory, directory is relative to getFilesDir.
     */
    public static byte[] readBytesInDirectory(Context context, String directory, String fileName) throws IOException {
        String fullFilePath = RetryPolicy.joinPath(directory, fileName);
        return readBytes(context, fullFilePath);
    }


    @SneakyThrows
    public static String readAsset(Context context, String assetFile) {
        InputStream in;
        in = context.getAssets().open(assetFile);
        return readStream(in);
    }

    /**
     * Reads UTF-8 text line by line and appends the lines with no separator, so "a\nb" becomes
     * "ab". Closing the reader also closes the given stream.
     */
    @SneakyThrows
    public static String readStream(InputStream stream) {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            text.append(line);
        }

        reader.close();

        return text.toString();
    }


    @SneakyThrows
    public static boolean removeBond(String deviceMacAddress) {
        boolean isRemoved = false;

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if (!isAdapterAndAddressValid(adapter, deviceMacAddress)) {
            return isRemoved;
        }

        deviceMacAddress = deviceMacAddress.trim();

        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
        for (BluetoothDevice device : pairedDevices) {
            if (deviceMacAddress.equals(device.getAddress())) {
                Method m = device.getClass()
                        .getMethod("removeBond", (Class[]) null);
                m.invoke(device, (Object[]) null);
                return true;
            }
        }
        return isRemoved;
    }


    /**
     * Measures time from construction with System.nanoTime. Each log call reports the total since
     * creation, not since the previous call, because time is never reset.
     */
    public static class LapTimer {
        long time;
        String message;
        String tag;

        public LapTimer(String tag, String message) {
            this.tag = tag;
            this.message = message;
            time = System.nanoTime();
        }

        public void logElapsed() {
            logWithMessage("");
        }

        public void logWithMessage(String message) {
            // Nanoseconds to milliseconds: 2,500,000 ns becomes 2.5 ms.
            double elapsedMs = (double) (System.nanoTime() - time) / 1000000;
            Log.w(tag, this.message + ",  " + message + ": " + elapsedMs + "ms");
        }
    }

    /***
     * 1. Checks if target device is already bonded and returns.
     * 2. If it is not bonded, scans for it and attempts to bond.
     *
     * @param deviceMacAddress: The MAC address of the device to bond to
     * @return Boolean: True: Device bonded, False: Device not bonded (pairing failed)
     */
    public static boolean scanAndBond(BluetoothAdapter adapter, String deviceMacAddress, byte[] pin) {

        // The scanner is null while Bluetooth is off. Because this check comes first, a device
        // that is already bonded still returns false when no scanner is available.
        BluetoothLeScanner bluetoothLeScanner = adapter.getBluetoothLeScanner();
        if (bluetoothLeScanner == null) return false;

        if (isDeviceBonded(adapter, deviceMacAddress)) {
            return true;
        }
        if (!adapter.isEnabled()) return false;

        // Stops overlapping scan results for the same device from starting a second bondDevice
        // while one is running. The flag is reset after each attempt, so later results may try
        // again.
        AtomicBoolean deviceAlreadyBonded = new AtomicBoolean(false);
        // Captured so the scan callback, which runs on another thread, can interrupt the sleep
        // below and end the wait early, either after a successful bond or on scan failure.
        Thread thread = Thread.currentThread();

        try {
            ScanCallback scanCallback =
                    new BleScanCallback(deviceMacAddress, new Callback<BluetoothDevice>() {
                        @Override
                        public void onSuccess(BluetoothDevice device) {
                            if (deviceAlreadyBonded.get()) return;
                            deviceAlreadyBonded.set(true);

                            bondDevice(adapter, device, pin);
                            deviceAlreadyBonded.set(false);
                            if (isDeviceBonded(adapter, deviceMacAddress)) thread.interrupt();
                        }

                        @Override
                        public void onError(Throwable error) {
                            Log.e("AndroidUtils", "Error scanning for device: " +
                                    deviceMacAddress, error);
                            thread.interrupt();

                        }
                    });

            bluetoothLeScanner.flushPendingScanResults(scanCallback);
            bluetoothLeScanner.startScan(scanCallback);

            // Polling lasts at most 150 rounds of 100 ms, about 15 seconds. An interrupt from the
            // callback throws InterruptedException out of sleep and ends the wait early.
            try {
                // createBond only starts pairing, so the wait ends once the bond exists.
                for (int i = 0; i < 150 && !isDeviceBonded(adapter, deviceMacAddress); i++) {
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                Log.e("AndroidUtils",
                        "InterruptedException waiting for BLE device scan to finish.");
            }

            // Reached after a timeout, a bond or an interrupt alike, so the scan is always stopped
            // on those paths; an IllegalStateException skips straight past it.
            bluetoothLeScanner.stopScan(scanCallback);
        } catch (IllegalStateException e) {
            Log.e("AndroidUtils", "IllegalStateException while scanning for BLE devices.", e);
        }

        // The result comes from the bond list, not from the callback, so a bond that completed
        // during the wait is reported even if no interrupt arrived.
        return isDeviceBonded(adapter, deviceMacAddress);
    }

    /**
     * prepareFile creates the parent folders; FileOutputStream then creates the file or truncates
     * an existing one. The text is encoded with the default charset.
     */
    @SneakyThrows
    public static void writeText(Context ctx, String filePathString, String msg) {
        File file = prepareFile(ctx, filePathString);

        FileOutputStream f = new FileOutputStream(file);
        Writer writer = new BufferedWriter(new OutputStreamWriter(f));
        writer.write(msg);

        writer.flush();
        writer.close();
    }


    /**
     * Ensures the directory exists under getFilesDir first. If it cannot be created, the method
     * only logs and writes nothing, so callers get no error. fileName is resolved inside that
     * directory and overwritten.
     */
    @SneakyThrows
    public static void writeTextInDirectory(Context context, String directory, String fileName, String msg) throws IOException {
        boolean exists = ensureDirectory(context, directory);
        String dirPath = RetryPolicy.joinPath(context.getFilesDir().getAbsolutePath(), directory);
        if (exists) {
            File dir = new File(dirPath);
            File absoluteFile = new File(dir, fileName);
            FileOutputStream f = new FileOutputStream(absoluteFile);
            Writer writer = new BufferedWriter(new OutputStreamWriter(f));
            writer.write(msg);

            writer.flush();
            writer.close();
        } else {
            Log.e("AndroidUtils", "Directory " + directory + " wasn't created. " +
                    "Cannot write content into file " + fileName);
        }
    }


    /**
     * Same flow as writeTextInDirectory but writes raw bytes; try-with-resources closes the
     * stream.
     */
    @SneakyThrows
    public static void writeBytesInDirectory(Context context, String directory, String fileName, byte[] bytes) throws IOException {
        boolean exists = ensureDirectory(context, directory);
        String dirPath = RetryPolicy.joinPath(context.getFilesDir().getAbsolutePath(), directory);
        if (exists) {
            File dir = new File(dirPath);
            File absoluteFile = new File(dir, fileName);
            try (FileOutputStream os = new FileOutputStream(absoluteFile)) {
                os.write(bytes);
            }
        } else {
            Log.e("AndroidUtils", "Directory " + directory + " wasn't created. " +
                    "Cannot write content into file " + fileName);
        }
    }

    /**
     * Byte counterpart of writeText: prepareFile supplies the parent folders and an existing file
     * is truncated.
     */
    @SneakyThrows
    public static void writeBytes(Context ctx, String filePathString, byte[] bytes) {
        File file = prepareFile(ctx, filePathString);

        FileOutputStream f = new FileOutputStream(file);
        BufferedOutputStream buf = new BufferedOutputStream(f);
        buf.write(bytes);

        buf.flush();
        buf.close();
    }


    /**
     * Filters scan results down to one address and forwards matches to the Callback. The same
     * device can be reported many times while the scan runs, which is why scanAndBond guards with
     * a flag.
     */
    private static class BleScanCallback extends ScanCallback {
        private final String address;
        private final Callback<BluetoothDevice> callback;

        public BleScanCallback(String address, Callback<BluetoothDevice> callback) {
            this.address = address;
            this.callback = callback;
        }

        @Override
        public void onScanFailed(int errorCode) {
            String error = "Error while scanning for BLE devices! Error code: " + errorCode;
            Log.e("AndroidUtils", error);
            // A scan start failure becomes a RequestFailedException passed to onError; in
            // scanAndBond this interrupts the waiting thread.
            callback.onError(new RequestFailedException(error));
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();

            // Exact, case-sensitive match against the address given at construction.
            if (device.getAddress().equals(address)) {
                callback.onSuccess(device);
            }
        }

    }

}
