/*
 * Checks the one-byte status a device sends after a Bluetooth PIN change. On success it removes
 * the bond with that device and passes the raw byte to a UuidDataCallback keyed by PIN_SERVICE;
 * error statuses become onFailure calls instead.
 */
package app.ble.handler;

import android.content.Intent;
import android.util.Log;

import app.uart.callback.UuidDataCallback;
import app.utils.AndroidUtils;
import ble.BleCommands;

public class PinNotificationProcessor {
    private UuidDataCallback handler;

    public void setHandler(final UuidDataCallback handler) {
        this.handler = handler;
    }

    public void onPinChange(Intent intent, String deviceAddress) {
        byte[] value = intent.getByteArrayExtra("BLE_EXTRA_DATA");

        if (handler != null) {
            // Null, empty or multi-byte payloads are rejected before value[0] is read.
            if (value == null || value.length != 1) {
                handler.onFailure(BleCommands.PIN_SERVICE, new IllegalStateException("Bluetooth PIN change response doesn't contain 1 byte response!"));
                return;
            }

            // A status outside 0 to 3 matches no case and continues like 0, removing the bond and
            // calling onData.
            switch (value[0]) {
                case 0:
                    // success, continue with handling below
                    break;
                case 1:
                    // internal error
                    handler.onFailure(BleCommands.PIN_SERVICE, new IllegalStateException("Internal error occurred while changing Bluetooth PIN."));
                    return;
                case 2:
                    // wrong length
                    handler.onFailure(BleCommands.PIN_SERVICE, new IllegalStateException("Value for new Bluetooth PIN is of wrong length."));
                    return;
                case 3:
                    // wrong ASCII characters
                    handler.onFailure(BleCommands.PIN_SERVICE, new IllegalStateException("Value for new Bluetooth PIN contains wrong ASCII characters."));
                    return;
            }

            // remove the existing bond
            if (deviceAddress != null) {
                try {
                    AndroidUtils.removeBond(deviceAddress);
                } catch (Exception exception) {
                    Log.e("PinNotificationProcLog", "Error removing bond for BT devce: " + deviceAddress);
                }
            }

            // The callback receives the one-byte payload itself, status included.
            this.handler.onData(BleCommands.PIN_SERVICE, value);
        } else {
            Log.e("PinNotificationProcLog", "Received BLE PIN change notification message, but no handler is attached.");
        }
    }

    public void clearHandler() {
        this.handler = null;
    }
}
