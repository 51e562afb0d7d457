/*
 * Turns Bluetooth adapter, GATT and bond broadcasts into connected or disconnected reports for one
 * ConnectCallback. On a GATT connection it queues notification enabling on five characteristics
 * through the BasicBleService. It reports connected only when every one of them succeeds. On
 * disconnection, bond loss or a failed enable it reports disconnected and calls cleanUp on the
 * BleGattService given to the constructor. The handler is set by onMessage and cleared by onStop,
 * and it is read only when each event or async result arrives, so a handler cleared in between
 * misses that report.
 */
package app.ble.handler;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

import app.bluetooth.BasicBleService;
import app.bluetooth.BleServiceCallback;
import app.callback2.Callback;
import app.uart.callback.ConnectCallback;
import app.utils.AndroidUtils;
import ble.BleCommands;
import ble.BleGattService;
import task.scheduler.AsyncTasks;

public class ConnectionChangeProcessor implements BleServiceCallback {
    /**
     * Null until onMessage runs and again after onStop; every report checks it first.
     */
    private ConnectCallback handler;
    /**
     * Queried for its on or off state on each ACTION_STATE_CHANGED, and replaced by
     * onAdapterChanged.
     */
    private BluetoothAdapter adapter;
    private BleGattService cleaner;

    public ConnectionChangeProcessor(final BluetoothAdapter adapter, final BleGattService cleaner) {
        super();
        this.adapter = adapter;
        this.cleaner = cleaner;
    }

    /**
     * The five enable helpers differ only in the service and characteristic constants they queue;
     * bond and sender ID share ID_SERVICE, and the callback carries that one enable's outcome to
     * the collector.
     */
    private static void enableStateReceivers(final BasicBleService service, final Callback callback) {
        service.enqueueEnableNotifications(BleCommands.STATE_SERVICE, BleCommands.STATE_CHARACTERISTIC, callback);
    }

    private static void enableBondReceivers(final BasicBleService service, final Callback callback) {
        service.enqueueEnableNotifications(BleCommands.ID_SERVICE, BleCommands.BOND_CHARACTERISTIC, callback);
    }

    private static void enablePinReceivers(final BasicBleService service, final Callback callback) {
        service.enqueueEnableNotifications(BleCommands.PIN_SERVICE, BleCommands.PIN_CHARACTERISTIC, callback);
    }

    private static void enableValueReceivers(final BasicBleService service, final Callback callback) {
        service.enqueueEnableNotifications(BleCommands.VALUE_SERVICE, BleCommands.VALUE_CHARACTERISTIC, callback);
    }

    private static void enableSenderReceivers(final BasicBleService service, final Callback callback) {
        service.enqueueEnableNotifications(BleCommands.ID_SERVICE, BleCommands.SENDER_ID_CHARACTERISTIC, callback);
    }

    @Override
    public void onMessage(final ConnectCallback handler) {
        this.handler = handler;
    }

    @Override
    public void onStop() {
        this.handler = null;
    }

    @Override
    public void onBroadcast(final String action, final Intent intent, final BasicBleService service, String deviceAddress) {
        switch (action) {
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                // if Bluetooth got turned off, report disconnected
                if (!adapter.isEnabled()) {
                    if (handler != null) {
                        handler.onConnectionChanged(false);
                    }
                }
                break;
            case "BLE_GATT_CONNECTED":
                Log.d("ConnectionChangeProcLog", "Received BLE_CONNECTED event! Starting execution of async tasks after BLE connection was established");
                // The five jobs' outcomes arrive together as one List<Boolean>, and a single false
                // entry is enough to fail the whole connection.
                AsyncTasks.collectAll(Arrays.asList(new AsyncTasks.AsyncJob[]{
                        callback -> enableStateReceivers(service, callback),
                        callback -> enableBondReceivers(service, callback),
                        callback -> enablePinReceivers(service, callback),
                        callback -> enableValueReceivers(service, callback),
                        callback -> enableSenderReceivers(service, callback)
                }), new Callback<List<Boolean>>() {
                    @Override
                    public void onSuccess(List<Boolean> result) {
                        // An empty result list passes this loop and counts as success.
                        for (boolean receiverResult : result) {
                            if (!receiverResult) {
                                // Routes to this callback's own onError below, so a false result
                                // takes the same disconnect-and-cleanUp path.
                                onError(new Throwable("Error executing receiver enabling tasks after connection was established."));
                                return;
                            }
                        }

                        if (handler != null) {
                            Log.d("ConnectionChangeProcLog", "enabling all receivers succeeded - connected!");
                            // High connection priority is requested only after all notifications
                            // are enabled and a handler exists.
                            service.scheduleConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                            handler.onConnectionChanged(true);
                        } else {
                            // Without a handler nothing is reported and cleanUp is not called.
                            Log.e("ConnectionChangeProcLog", "Cannot forward connectionChanged event to handler, because handler is NULL!");
                        }
                    }

                    @Override
                    public void onError(Throwable exception) {
                        Log.e("ConnectionChangeProcLog", "Error executing receiver enabling tasks after connection was established.", exception);
                        if (handler != null) {
                            handler.onConnectionChanged(false);
                        }

                        // Runs whether or not a handler is attached.
                        cleaner.cleanUp();
                    }
                });
                break;
            case "BLE_GATT_DISCONNECTED":
                if (handler != null) {
                    handler.onConnectionChanged(false);
                }

                cleaner.cleanUp();
                break;
            case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                // A missing extra gives Integer.MIN_VALUE, which matches no bond state, so the
                // event is ignored.
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
                if (bondState == BluetoothDevice.BOND_NONE) {
                    Log.d("ConnectionChangeProcLog", "Bond state changed. New state is not BOND_NONE.");
                    try {
                        // A failed bond removal is only logged; the disconnect report and cleanUp
                        // still follow.
                        AndroidUtils.removeBond(deviceAddress);
                    } catch (Exception exception) {
                        Log.e("ConnectionChangeProcLog", "Error removing bond from device: " + deviceAddress, exception);
                    }

                    if (handler != null) {
                        handler.onConnectionChanged(false);
                    }

                    cleaner.cleanUp();
                }
                break;
        }
    }

    @Override
    public void onAdapterChanged(BluetoothAdapter newAdapter) {
        // Later ACTION_STATE_CHANGED checks use this adapter.
        this.adapter = newAdapter;
    }
}
