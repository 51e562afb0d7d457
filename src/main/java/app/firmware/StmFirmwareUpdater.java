/*
 * Drives an STM firmware update for a Motorhome device over BLE. startUpdate loads and verifies
 * the firmware file, then checks the device state for SYSTEM_BOOTLOADER_MODE_MCU_2. If that mode
 * is not on, it sets it to "on" and starts the transfer only from that call's success callback.
 * performUpdate hands the payload to Stm205FirmwareUpdater; on success or error it shows a toast
 * on the UI thread, disconnects the controller and then calls the caller's callback, in that
 * order.
 */
package app.firmware;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.misarex.app.database.MachRepository;
import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.uiviews.UiMessages;

import app.ble.BasicBleCommunicator;
import app.callback2.Callback;
import app.device.state.DeviceStateValue;
import app.device3.Motorhome;
import app.device3.PropertyValue;
import app.stm.StmUpdater;
import logging2.LogcatLogger;
import logging3.Logger2;
import logging3.LoggerFactory;
import task.scheduler.BoundedExecutor;

import java.util.Map;

import misarex.com.machremote.R;

/**
 * Handles the firmware update of STM32, including checks for bootloader state.
 */
public class StmFirmwareUpdater {
    private final BasicBleCommunicator controller;
    private final MachRepository database;
    private final Motorhome device;
    private final BoundedExecutor rateLimiter = new BoundedExecutor(1L);
    private final Logger2 logger;
    private final Stm205FirmwareUpdater updater;

    public StmFirmwareUpdater(Context context, BasicBleCommunicator controller, MachRepository database, Motorhome device, LoggerFactory loggerFactory) {
        this.controller = controller;
        this.database = database;
        this.device = device;
        this.logger = new LogcatLogger("HwLte1StmUpdater");
        this.updater = new Stm205FirmwareUpdater(context, controller, loggerFactory);
    }


    /**
     * Reads MainActivity.activeInstance again at the moment the posted runnable runs, which may
     * differ from the instance checked in showStatusToast.
     */
    private static void showToast(int resId) {
        UiMessages.showToast(MainActivity.activeInstance, resId, Toast.LENGTH_LONG);
    }

    private void performUpdate(byte[] payload, Callback<Boolean> callback) {
        // The controller's max packet size is passed as the MTU, which startUpdate2 caps at 256.
        updater.startUpdate2(payload, controller.getMaxPacketSize(), new Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                showStatusToast(R.string.basic_update_finished);
                controller.disconnectAndNotify();
                callback.onSuccess(aBoolean);
            }

            @Override
            public void onError(Throwable throwable) {
                showStatusToast(R.string.basic_update_failed);
                controller.disconnectAndNotify();
                callback.onError(throwable);
            }
        });
    }

    /**
     * Does nothing when no activity is active. Any exception while posting is logged and
     * swallowed, so a toast failure cannot stop the disconnect and callback that follow it.
     */
    private void showStatusToast(int resId) {
        try {
            Activity activity = MainActivity.activeInstance;
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    showToast(resId);
                });
            }
        } catch (Throwable e) {
            Log.d("HwLte1StmUpdater", "Error showing toast: ", e);
        }
    }

    public void startUpdate(String path, final Callback<Boolean> callback) {
        // The callback is passed to readVerifiedFirmware. A null payload returns at once, and this
        // method makes no further call in that case.
        byte[] payload = StmUpdater.readVerifiedFirmware(path, callback);
        if (payload == null) return;

        logger.debug("STM update checksum validation succeeded. Proceeding with checking for bootloader mode.");

        Map<String, PropertyValue> state = device.getState2();
        boolean isInBootloaderMode = false;

        // Check if the device is already in bootloader mode.
        if (state.containsKey("SYSTEM_BOOTLOADER_MODE_MCU_2")) {
            DeviceStateValue value = state.get("SYSTEM_BOOTLOADER_MODE_MCU_2").asEnumStatus();
            if (value != null) {
                isInBootloaderMode = value.matches(DeviceStateValue.ON.value);
            }
        }


        logger.debug("isInBootloaderMode: " + isInBootloaderMode);
        // When the device is not yet in bootloader mode, the update waits for the set call. Its
        // error path shows the failure toast, disconnects and reports the error, matching
        // performUpdate's error path.
        if (!isInBootloaderMode) {
            // Put the device in bootloader mode
            device.setValue("SYSTEM_BOOTLOADER_MODE_MCU_2", new PropertyValue("on"),
                    new Callback<Void>() {
                        @Override
                        public void onSuccess(Void unused) {
                            // Start the firmware update.
                            logger.debug("setting bootloader mode succeeded. starting with the update");
                            performUpdate(payload, callback);
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            logger.error("Error putting STM in bootloader mode.", throwable);
                            showStatusToast(R.string.basic_update_failed);
                            controller.disconnectAndNotify();
                            callback.onError(throwable);
                        }
                    }
            );
        } else {
            performUpdate(payload, callback);
        }

    }
}
