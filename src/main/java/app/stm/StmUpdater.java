/*
 * Runs a firmware update. At construction it picks an update service from the chip id. When asked,
 * it reads the firmware from a zip and checks it with SHA-256, enters bootloader mode, and hands
 * the data to the service. The BLE communicator is marked blocked before bootloader entry and
 * write-in-progress before the transfer. Both flags are cleared when bootloader entry fails or the
 * service reports back. Outcomes reach the caller only through its callback.
 */
package app.stm;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import codec.HexUtil;
import app.callback2.Callback;
import ble.BleCommunicator;
import legacy.LegacyMachVersions;
import com.misarex.app.database.MachRepository;
import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.uiviews.UiMessages;
import logging2.LogcatLogger;
import logging3.Logger2;
import task.scheduler.BoundedExecutor;
import transport.DeviceCommunicator;
import transport.UartCommunicator;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import misarex.com.machremote.R;

/**
 * Handles the STM update process, choosing the update service by the STM id.
 */
public class StmUpdater {

    private final BoundedExecutor gate = new BoundedExecutor(1L);
    private final LegacyMachVersions machBoot;
    private final BleCommunicator machControl;
    private final MachRepository database;
    private final Logger2 logger;
    private final StmUpdateService stmService;

    public StmUpdater(Context context, LegacyMachVersions machBoot, UartCommunicator transport, DeviceCommunicator machControl, String stmId, MachRepository database) {
        this.machBoot = machBoot;
        // The cast requires a BleCommunicator instance and throws ClassCastException at
        // construction otherwise.
        this.machControl = (BleCommunicator) machControl;
        this.database = database;
        this.logger = new LogcatLogger("BasicUpdaterSTM");

        // The service is fixed for this updater's lifetime. An unmatched id is logged and leaves
        // stmService null, which runUpdate reports as an error.
        if ("".equals(stmId)) {
            stmService = new StmUpdaterF205(context, transport);
        } else if ("".equals(stmId)) {
            stmService = new StmUpdaterF091(context, transport);
        } else {
            logger.trace("Error initializing STMUpdateService - unsupported STM type? " + stmId);
            stmService = null;
        }
    }

    /**
     * Reads every zip entry fully into memory. The first 64 characters of the checksum entry are
     * parsed as hex and compared with the SHA-256 of the binary entry. Any failure calls
     * callback.onError and returns null, so callers must simply stop on null without reporting
     * again.
     */
    public static byte[] readVerifiedFirmware(String filePath, Callback<Boolean> callback) {
        byte[] fileContent = null, checksum = null;
        try {
            ZipFile zipFile = new ZipFile(filePath);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                byte[] buffer = new byte[(int) entry.getSize()];
                InputStream is = zipFile.getInputStream(entry);

                // read may return fewer bytes than asked, so the loop advances by the actual count
                // and reads at most 10000 bytes per call.
                for (int read = 0; read < entry.getSize(); ) {
                    int currentRead = Math.min((int) entry.getSize() - read, 10000);
                    read += is.read(buffer, read, currentRead);
                }

                // ".sha256" is tested first, so a name like "fw.bin.sha256" counts as the
                // checksum. When several entries match, the last one read wins.
                if (entry.getName().contains(".sha256")) {
                    checksum = buffer;
                } else if (entry.getName().contains(".bin")) {
                    fileContent = buffer;
                }
            }
        } catch (IOException exception) {
            callback.onError(exception);
            return null;
        }

        if (fileContent == null || checksum == null) {
            callback.onError(new IllegalStateException("STM update zip file does not contain binary or checksum data."));
            return null;
        } else if (checksum.length < 64) {
            callback.onError(new IllegalArgumentException("STM update checksum.sha256 file must be at least 64 bytes."));
            return null;
        }

        try {
            byte[] computedChecksum = MessageDigest.getInstance("SHA-256")
                    .digest(fileContent);
            byte[] providedChecksum = HexUtil.hexToBytes(new String(checksum)
                    .substring(0, 64));

            if (!Arrays.equals(providedChecksum, computedChecksum)) {
                callback.onError(new IllegalStateException("Calculate SHA-256 hash " +
                        "and hash read from update .sha-256 file are not the same!"));
                return null;
            }
        } catch (Throwable throwable) {
            callback.onError(throwable);
            return null;
        }

        return fileContent;
    }

    /**
     * Runs on the calling thread, so showToast routes it through runOnUiThread.
     */
    private static void showMessage(int messageResId) {
        UiMessages.showToast(MainActivity.activeInstance, messageResId, Toast.LENGTH_LONG);
    }

    /**
     * Shows nothing when no activity is active, and errors are only logged.
     */
    private void showToast(int messageResId) {
        try {
            Activity activity = MainActivity.activeInstance;
            if (activity != null) {
                activity.runOnUiThread(() -> StmUpdater.showMessage(messageResId));
            }
        } catch (Throwable e) {
            Log.d("BasicUpdaterSTM", "Error showing toast: ", e);
        }
    }

    /**
     * The stmId argument is only checked for null here; the service chosen at construction does
     * the work. Each failure before the transfer reports once and returns.
     */
    public void runUpdate(String firmwarePath, String stmId, Callback<Boolean> callback) {
        if (stmId == null) {
            callback.onError(new IllegalArgumentException("stmId is null, cannot proceed with STM update."));
            return;
        } else if (stmService == null) {
            callback.onError(new IllegalStateException("stmUpdateService is null! This might occur due to stmId being null or trying to update unsupported type of STM!"));
            return;
        }

        byte[] firmwareData = readVerifiedFirmware(firmwarePath, callback);
        if (firmwareData == null) {
            return;
        } else {
            // Blocking starts only after the firmware has been verified, so the failures above
            // leave the communicator untouched.
            machControl.setBlocked(true);
        }

        // Short-circuit evaluation means setBootloaderMode is called only when bootloader mode is
        // not already on.
        if (!machBoot.isBootloaderModeEnabled() && !machBoot.setBootloaderMode(true)) {
            logger.trace("Enabling Bootloader mode on MACH-BASIC failed! Returning from tryUpdate method.");
            machControl.setBlocked(false);
            callback.onError(new Throwable("Error enabling BOOTLOADER mode on MACH-BASIC. Cannot proceed with STM update procedure."));
            return;
        }

        logger.debug("STM update checksum validation succeeded. Proceeding with update transfer.");
        machControl.setWriteInProgress(true);
        // The communicator's maximum packet size is passed as the MTU, and each service caps and
        // aligns it.
        stmService.startUpdate2(firmwareData, machControl.getMaxPacketSize(), new Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean item) {
                showToast(R.string.basic_update_finished);
                machControl.setBlocked(false);
                machControl.setWriteInProgress(false);
                machControl.disconnectNotify();
                callback.onSuccess(item);
            }

            @Override
            public void onError(Throwable throwable) {
                showToast(R.string.basic_update_failed);
                machControl.setBlocked(false);
                machControl.setWriteInProgress(false);
                machControl.disconnectNotify();
                callback.onError(throwable);
            }
        });
    }
}
