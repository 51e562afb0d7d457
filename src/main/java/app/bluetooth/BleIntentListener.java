/*
 * Receives BLE connection and characteristic events as Intents from BasicBleService.
 */
package app.bluetooth;

import android.content.Intent;

public interface BleIntentListener {
    
    void onIntentReceived(Intent intent);
}
