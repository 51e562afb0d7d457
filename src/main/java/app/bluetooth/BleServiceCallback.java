/*
 * Reports BLE connect messages, broadcast actions together with their BasicBleService and machSn,
 * adapter changes, and stop.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import app.uart.callback.ConnectCallback;

public interface BleServiceCallback {
    void onMessage(ConnectCallback message);
    void onBroadcast(String action, Intent intent, BasicBleService service, String machSn);
    void onAdapterChanged(BluetoothAdapter adapter);
    void onStop();
}
