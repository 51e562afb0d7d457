/*
 * Passes the raw ID bytes from a BLE broadcast Intent to the attached DataCallback, or logs an
 * error when none is attached.
 */
package app.ble.handler;

import android.content.Intent;
import android.util.Log;

import app.uart.callback.DataCallback;

public class SenderIdProcessor {
    private DataCallback handler;

    public void setHandler(final DataCallback handler) {
        this.handler = handler;
    }

    public void onSenderId(final Intent intent) {
        Log.d("SenderIdProcessor", "Received assigned ID from ID service.");
        // There is no length or null check, so a missing extra is delivered to onData as null.
        final byte[] value = intent.getByteArrayExtra("BLE_EXTRA_DATA");

        if (handler != null) {
            handler.onData(value);
        } else {
            Log.e("SenderIdProcessor", "Cannot forward assigned ID to handler, because handler is NULL!");
        }
    }

    public void clearHandler() {
        this.handler = null;
    }
}
