/*
 * Relays the byte payload of a BLE broadcast Intent, tagged with its action type, to one
 * replaceable NamedDataCallback, and logs an error instead when none is set.
 */
package app.ble.handler;

import android.content.Intent;
import android.util.Log;

import app.uart.callback.NamedDataCallback;

public class BleMessageProcessor {
    private NamedDataCallback handler;

    public void setHandler(NamedDataCallback handler) {
        this.handler = handler;
    }

    public void onMessage(String actionType, Intent intent) {
        // getByteArrayExtra gives null when the extra is absent, and that null is forwarded
        // unchanged.
        byte[] value = intent.getByteArrayExtra("BLE_EXTRA_DATA");

        if (handler != null) {
            handler.onMessage(actionType, value);
        } else {
            Log.e("MessageProcessor", "Cannot forward BLE message from BASIC to handler, because handler is NULL!");
        }
    }

    public void clearHandler() {
        this.handler = null;
    }
}
