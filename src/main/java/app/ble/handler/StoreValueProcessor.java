/*
 * Interprets the leading status byte of a device flash-storage response and hands the whole
 * payload to a UuidDataCallback keyed by VALUE_SERVICE, or reports onFailure for error statuses.
 */
package app.ble.handler;

import android.content.Intent;
import android.util.Log;

import app.uart.callback.UuidDataCallback;
import ble.BleCommands;

public class StoreValueProcessor {
    private UuidDataCallback handler;

    public void setHandler(final UuidDataCallback handler) {
        this.handler = handler;
    }

    public void onStoreValue(final Intent intent) {
        byte[] value = intent.getByteArrayExtra("BLE_EXTRA_DATA");

        if (handler != null) {
            // Only the first byte is checked here; any further bytes stay untouched in the same
            // array.
            if (value == null || value.length < 1) {
                handler.onFailure(BleCommands.VALUE_SERVICE, new IllegalStateException("Device value response doesn't contain status byte!"));
                return;
            }

            // Statuses 0, 1, 5 and 7 are logged and forwarded, while 2, 3, 4 and 6 become
            // failures; any other value matches no case and is forwarded without a log.
            switch (value[0]) {
                case 0:
                    Log.d("StoreValueProcessor", "Flash value update successfully!");
                    break;
                case 1:
                    Log.d("StoreValueProcessor", "New flash value entry created successfully.");
                    break;
                case 2:
                    handler.onFailure(BleCommands.VALUE_SERVICE, new IllegalStateException("Internal error while sending request to flash storage."));
                    return;
                case 3:
                    handler.onFailure(BleCommands.VALUE_SERVICE, new IllegalStateException("No entry with requested ID in flash storage."));
                    return;
                case 4:
                    handler.onFailure(BleCommands.VALUE_SERVICE, new IllegalStateException("Wrong operation communicating with flash storage."));
                    return;
                case 5:
                    Log.d("StoreValueProcessor", "Flash entry deleted successfully.");
                    break;
                case 6:
                    handler.onFailure(BleCommands.VALUE_SERVICE, new IllegalStateException("Error communicating with flash storage: ID is forbidden."));
                    return;
                case 7:
                    Log.d("StoreValueProcessor", "Read operation with flash storage was successful.");
                    break;
            }

            // The forwarded array still starts with the status byte; for example, a read reply
            // beginning with 7 arrives with 7 at index 0.
            this.handler.onData(BleCommands.VALUE_SERVICE, value);
        } else {
            Log.e("StoreValueProcessor", "Received Flash change notification message, but no handler attached.");
        }
    }

    public void clearHandler() {
        this.handler = null;
    }
}
