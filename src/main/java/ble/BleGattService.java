/*
 * Extends BleController to route BLE broadcast intents and outgoing writes for the app's GATT
 * services. Every intent from the controller goes to handleEvent. Connection, adapter and bond
 * changes go to the ConnectionChangeProcessor helper. Characteristic changes are dispatched by
 * characteristic id to the data, sender ID, pin or stored-value processors, or straight to
 * eventListener for firmware revision and bootloader replies. sendMessage picks the owning service
 * for each known characteristic and queues the write on the controller's service. Two flags change
 * routing: blocked makes handleEvent drop every intent, and writeInProgress sends RX data to
 * eventListener as TX data.
 */
package ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.ble.handler.BleMessageProcessor;
import app.ble.handler.ConnectionChangeProcessor;
import app.ble.handler.PinNotificationProcessor;
import app.ble.handler.SenderIdProcessor;
import app.ble.handler.StoreValueProcessor;
import app.bluetooth.BleController;
import app.callback2.Callback;
import app.uart.callback.ConnectCallback;
import app.uart.callback.DataCallback;
import app.uart.callback.NamedDataCallback;
import app.uart.callback.UuidDataCallback;

import com.misarex.app.MachApp;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import misarex.com.machremote.R;

import static ble.BleUuids.BOOT_CHARACTERISTIC;
import static ble.BleUuids.BOOT_SERVICE;
import static ble.BleUuids.DEVICE_INFO_SERVICE;
import static ble.BleUuids.FIRMWARE_REVISION;
import static ble.BleUuids.IO_CHARACTERISTIC;
import static ble.BleUuids.IO_SERVICE;
import static ble.BleUuids.NUS_BOOTLOADER;
import static ble.BleUuids.OTHER_CHARACTERISTIC;
import static ble.BleUuids.OTHER_SERVICE;
import static ble.BleUuids.PIN_CHARACTERISTIC;
import static ble.BleUuids.RX_CHARACTERISTIC;
import static ble.BleUuids.SENDER_ID_CHARACTERISTIC;
import static ble.BleUuids.STORE_VALUE_CHARACTERISTIC;
import static ble.BleUuids.TX_CHARACTERISTIC;
import static ble.BleUuids.TX_SERVICE;

@SuppressLint("MissingPermission")
public class BleGattService extends BleController
{
    private static final String TAG2 = BleGattService.class.getSimpleName();

    /**
     * Each processor is created once and lives as long as this object; the set and clear methods
     * below only change the handler given to it.
     */
    private final SenderIdProcessor deviceInfoHandler = new SenderIdProcessor();
    private final BleMessageProcessor dataHandler = new BleMessageProcessor();
    private final PinNotificationProcessor stateHandler = new PinNotificationProcessor();
    private final StoreValueProcessor pairingHandler = new StoreValueProcessor();
    /**
     * setEventListener gives this same listener to the pin and stored-value processors, and reset
     * clears all three.
     */
    private UuidDataCallback eventListener = null;

    /**
     * While true, handleEvent logs each intent and handles none of them, connection changes
     * included.
     */
    private final AtomicBoolean blocked = new AtomicBoolean(false);
    /**
     * Set only through setWriteInProgress. While true, RX notifications bypass dataHandler.
     */
    private final AtomicBoolean writeInProgress = new AtomicBoolean(false);

    BleGattService(MachApp app, Context context)
    {
        super(app, context);
        // The callback is installed in the constructor, so handleEvent receives every intent the
        // controller delivers from the start. The helper is given the controller's adapter and
        // this object.
        super.setServiceCallback(intent -> handleEvent(intent));
        super.setHelper(new ConnectionChangeProcessor(this.adapter, this));
    }

    private void handleEvent(Intent intent)
    {
        String action = intent.getAction();

        if(this.blocked.get())
        {
            Log.i(TAG2, "Received event with action: " + action + " while being blocked.");
        }
        else if (action != null)
        {
            switch (action)
            {
                case "BLE_GATT_CONNECTED":
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                case "BLE_GATT_DISCONNECTED":
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    // The four connection-related actions all go to the helper, together with the
                    // controller's current service and MAC address.
                    this.helper.onBroadcast(action, intent, this.service, this.macAddress);
                    break;

                case "CHARACTERISTIC_CHANGED_EVENT":
                    final String characteristic = intent.getStringExtra("BLE_CHARACTERISTIC_ID");

                    // The characteristic extra is compared with the upper-case text of each known
                    // UUID. An id that matches none of them is dropped without a log entry.
                    if (RX_CHARACTERISTIC.toString().toUpperCase().equals(characteristic))
                    {
                        // While a write is in progress, RX data is reported to eventListener under
                        // TX_CHARACTERISTIC instead of going to dataHandler. If no listener is
                        // set, the data is dropped.
                        if (this.writeInProgress.get())
                        {
                            if (this.eventListener != null)
                            {
                                byte[] data = intent.getByteArrayExtra("BLE_EXTRA_DATA");
                                this.eventListener.onData(TX_CHARACTERISTIC, data);
                            }

                            break;
                        }
                        else
                        {
                            this.dataHandler.onMessage(characteristic, intent);
                        }
                    }
                    else if (SENDER_ID_CHARACTERISTIC.toString().toUpperCase().equals(characteristic))
                    {
                        this.deviceInfoHandler.onSenderId(intent);
                        // The success event is emitted after the sender ID processor has handled
                        // the intent.
                        emitEvent(R.string.ble_successfully_connected);
                    }
                    else if (PIN_CHARACTERISTIC.toString().toUpperCase().equals(characteristic))
                    {
                        this.stateHandler.onPinChange(intent, this.macAddress);
                    }
                    else if (STORE_VALUE_CHARACTERISTIC.toString().toUpperCase().equals(characteristic))
                    {
                        this.pairingHandler.onStoreValue(intent);
                    }
                    else if (FIRMWARE_REVISION.toString().toUpperCase().equals(characteristic))
                    {
                        byte[] data = intent.getByteArrayExtra("BLE_EXTRA_DATA");

                        // With no eventListener set, the firmware revision is discarded. When a
                        // listener is set, null data is reported to it as a failure rather than
                        // passed on.
                        if (this.eventListener != null)
                        {
                            if (data == null)
                            {
                                this.eventListener.onFailure(FIRMWARE_REVISION, new IllegalStateException("Read firmware revision value is NULL!"));
                            }
                            else
                            {
                                this.eventListener.onData(FIRMWARE_REVISION, data);
                            }
                        }
                    }
                    else if (NUS_BOOTLOADER.toString().toUpperCase().equals(characteristic))
                    {
                        byte[] data = intent.getByteArrayExtra("BLE_EXTRA_DATA");

                        // Same pattern as the firmware revision: null data becomes a failure for
                        // the listener, and nothing happens without one.
                        if (this.eventListener != null)
                        {
                            if (data == null)
                            {
                                this.eventListener.onFailure(NUS_BOOTLOADER, new IllegalStateException("NUS bootloader received value is NULL!"));
                            }
                            else
                            {
                                this.eventListener.onData(NUS_BOOTLOADER, data);
                            }
                        }
                    }
                    break;

                case "DEVICE_DOES_NOT_SUPPORT_BLE":
                    Log.d(TAG2, "Device does not support BLE.");
                    // Reported to the user through a string resource event, in addition to the log
                    // entry.
                    emitEvent(R.string.bluetooth_not_supported);
                    break;
                default:
                    // Unknown actions are only logged, and no handler is called for them.
                    Log.e(TAG2, "BLE event not supported: " + action);
                    break;
            }
        }
        else
        {
            Log.e(TAG2, "Received BLE event but action is NULL!");
        }
    }

    /**
     * Drops the GATT connection after a disconnect or a failed setup, so the next connect starts
     * from scratch.
     */
    public void cleanUp()
    {
        disconnect();
    }

    void clearDataHandler()
    {
        this.dataHandler.clearHandler();
    }

    void closeGatt()
    {
        // Delegates to the helper's onStop.
        this.helper.onStop();
    }

    void reset()
    {
        // Clears the pin and stored-value handlers and eventListener only. The data and sender ID
        // handlers are cleared through clearDataHandler and clearDeviceInfo instead.
        this.stateHandler.clearHandler();
        this.pairingHandler.clearHandler();
        this.eventListener = null;
    }

    void clearDeviceInfo()
    {
        this.deviceInfoHandler.clearHandler();
    }

    public void sendMessage(final UUID uuid, byte[] bytes, Long timeout, final Callback<Boolean> callback)
    {
        // When not connected, the callback gets success false rather than an error, so callers
        // must check the Boolean.
        if (!isConnected3())
        {
            Log.e(TAG2, "Bluetooth controller cannot send message, because it is not connected!");
            callback.onSuccess(false);
            return;
        }

        // Each known characteristic is written through the service that owns it. For
        // FIRMWARE_REVISION the given bytes are ignored and null is queued. NUS_BOOTLOADER is used
        // as the service id, with TX_CHARACTERISTIC as the characteristic. Any other UUID fails
        // through the callback.
        if (this.service != null)
        {
            if (TX_CHARACTERISTIC.equals(uuid))
            {
                this.service.enqueueWrite(bytes, TX_SERVICE, uuid, timeout, callback);
            }
            else if (IO_CHARACTERISTIC.equals(uuid))
            {
                this.service.enqueueWrite(bytes, IO_SERVICE, uuid, timeout, callback);
            }
            else if (BOOT_CHARACTERISTIC.equals(uuid))
            {
                this.service.enqueueWrite(bytes, BOOT_SERVICE, uuid, timeout, callback);
            }
            else if (OTHER_CHARACTERISTIC.equals(uuid))
            {
                this.service.enqueueWrite(bytes, OTHER_SERVICE, uuid, timeout, callback);
            }
            else if (FIRMWARE_REVISION.equals(uuid))
            {
                this.service.enqueueWrite(null, DEVICE_INFO_SERVICE, FIRMWARE_REVISION, timeout, callback);
            }
            else if (NUS_BOOTLOADER.equals(uuid))
            {
                this.service.enqueueWrite(bytes, NUS_BOOTLOADER, TX_CHARACTERISTIC, timeout, callback);
            }
            else
            {
                callback.onError(new IllegalArgumentException("Sending message to uuid " + uuid.toString()
                    + " is not supported in MACH BASIC."));
            }
        }
        else
        {
            // A null controller service is reported like a disconnected link, as success false.
            Log.e(TAG2, "bleService is null! Cannot send message to the BLE device!");
            callback.onSuccess(false);
        }
    }

    void setDataListener(NamedDataCallback listener)
    {
        this.dataHandler.setHandler(listener);
    }

    void setConnectionListener(ConnectCallback listener)
    {
        // The connection listener is handed to the helper through onMessage.
        this.helper.onMessage(listener);
    }

    void setEventListener(UuidDataCallback eventListener)
    {
        // The same listener goes to three places: the pin processor, the stored-value processor,
        // and the field read by handleEvent.
        this.stateHandler.setHandler(eventListener);
        this.pairingHandler.setHandler(eventListener);
        this.eventListener = eventListener;
    }

    void setMessageHandler(DataCallback messageHandler)
    {
        this.deviceInfoHandler.setHandler(messageHandler);
    }

    public void setWriteInProgress(boolean value)
    {
        this.writeInProgress.set(value);
    }
}
