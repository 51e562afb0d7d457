/*
 * Handles the app's BLE link on top of BleController, which supplies the listeners, helper,
 * service, adapter, macAddress and eventsBlocked fields. The constructor routes broadcasts into
 * handleBroadcast and installs a ConnectionChangeProcessor. Connection, adapter and bond events
 * are passed to it, while characteristic changes on rx or notify are fanned out to the registered
 * NamedDataCallback processors. sendMessage2 queues writes to the tx or notify characteristic
 * through the service and reports any refusal through the callback.
 */
package app.ble;

import static app.ble.BleUuids.notifyCharUuid;
import static app.ble.BleUuids.rxCharUuid;
import static app.ble.BleUuids.serviceUuid;
import static app.ble.BleUuids.txCharUuid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.misarex.app.MachApp;

import codec.HexUtil;

import app.bluetooth.BleController;
import app.callback2.Callback;
import app.uart.callback.ConnectCallback;
import app.uart.callback.NamedDataCallback;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import misarex.com.machremote.R;

@SuppressLint("MissingPermission")
public class MachBleService extends BleController {
    private final static String TAG3 = "d";

    /**
     * Both registrations happen during construction, before any broadcast can reach
     * handleBroadcast.
     */
    public MachBleService(MachApp app, Context appContext) {
        super(app, appContext);

        super.setServiceCallback(this::handleBroadcast);
        super.setHelper(
                new ConnectionChangeProcessor(adapter, this));
    }

    private void handleBroadcast(Intent event) {
        final String action = event.getAction();

        // While eventsBlocked is set, every broadcast is dropped, including incoming data.
        if (eventsBlocked.get()) {
            Log.i(TAG3, "Received event with action: " + action
                    + " while being blocked.");
            return;
        }

        if (action == null) {
            Log.e(TAG3, "Received BLE event but action is NULL!");
            return;
        }

        // Connection, adapter-state and bond changes go to the helper, together with the current
        // service and MAC address.
        switch (action) {
            case "BLE_GATT_DISCONNECTED":
            case "BLE_GATT_CONNECTED":
            case "android.bluetooth.adapter.action.STATE_CHANGED":
            case "android.bluetooth.device.action.BOND_STATE_CHANGED":
                helper.onBroadcast(action, event, service, macAddress);
                break;
            case "DEVICE_DOES_NOT_SUPPORT_BLE":
                Log.d(TAG3, "Device does not support BLE.");
                emitEvent(R.string.bluetooth_not_supported);
                break;
            case "CHARACTERISTIC_CHANGED_EVENT":
                // The id is upper-cased so it can be compared with the upper-cased UUID strings
                // below.
                final String receivedUuid = event.getStringExtra("BLE_CHARACTERISTIC_ID").toUpperCase();
                byte[] receivedData = event.getByteArrayExtra("BLE_EXTRA_DATA");

                Log.d(TAG3, "handleBroadcastUpdate: " +
                        receivedUuid + ", message: " + HexUtil.toHexString(receivedData));

                /* only the rx and notify characteristics are handled, all other characteristics are ignored */
                if (!rxCharUuid.toString().toUpperCase()
                        .equals(receivedUuid)
                        && !notifyCharUuid.toString().toUpperCase()
                        .equals(receivedUuid)) {
                    Log.e(TAG3, "received BLE event for not supported characteristic " + receivedUuid);
                    break;
                }

                // The set is copied under its lock, so processors can be added or removed while
                // dispatch runs without disturbing the loop.
                Set<NamedDataCallback> tmpListeners;

                synchronized (listeners) {
                    tmpListeners = new HashSet<>(listeners);
                }

                for (NamedDataCallback processor : tmpListeners) {
                    processor.onMessage(receivedUuid, receivedData);
                }

                // With no processors the data is lost. Only a log line records it.
                if (tmpListeners.isEmpty()) {
                    Log.d(TAG3, "handleBroadcastUpdate() called when messageProcessors set is empty - no handler to process!");
                }

                break;
            default:
                Log.e(TAG3, "BLE event not supported: " + action);
        }
    }

    /**
     * Results: not connected or no service gives onSuccess(false), an unsupported UUID gives
     * onError with IllegalArgumentException, and tx or notify is queued through the service. The
     * UUIDs are compared without regard to case.
     */
    public void sendMessage2(UUID uuid, byte[] message, long timeout, Callback<Boolean> callback) {
        if (!isConnected3()) {
            Log.e(TAG3, "Bluetooth controller cannot send message, because it is not connected!");
            callback.onSuccess(false);
            return;
        }

        if (service != null) {
            Log.d(TAG3, "sendMessage() called for " + uuid + ": " + HexUtil.toHexString(message));
            if (txCharUuid.toString().equalsIgnoreCase(uuid.toString())) {
                service.enqueueWrite(
                        message,
                        serviceUuid,
                        uuid,
                        timeout,
                        callback);
            } else if (notifyCharUuid.toString().equalsIgnoreCase(uuid.toString())) {
                Log.e(TAG3, "sendMessage() called for STM service...");
                service.enqueueWrite(message, serviceUuid, uuid, timeout, callback);
            } else {
                callback.onError(new IllegalArgumentException("Sending message to uuid " + uuid.toString() + " is not supported in MACH BASIC LTE."));
            }
        } else {
            Log.e(TAG3, "bleService is null! Cannot send message to the BLE device!");
            callback.onSuccess(false);
        }
    }

    /**
     * The listener is handed to the helper, which reports connection changes to it.
     */
    void setConnectionListener(ConnectCallback connectionListener) {
        helper.onMessage(connectionListener);
    }

    /**
     * Each added processor receives the data from every rx and notify broadcast until
     * clearMessageProcessors runs.
     */
    void addMessageProcessor(NamedDataCallback listener) {
        listeners.add(listener);
    }

    void stopConnection() {
        helper.onStop();
    }

    void clearMessageProcessors() {
        listeners.clear();
    }
}
