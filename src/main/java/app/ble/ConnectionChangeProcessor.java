/*
 * Translates broadcasts from a BLE service into connected or disconnected reports for the
 * ConnectCallback set by onMessage. When a connection is lost or fails, it also tears the link
 * down through the BleController. A GATT connect is not reported at once: notifications on the rx
 * characteristic are enabled first through AsyncTasks.collectAll, and only when every collected
 * result is true does it raise connection priority and report true. A GATT disconnect, or a bond
 * dropping to none, reports false and disconnects. An adapter state change reports false only if
 * the adapter is now off, and actions not listed in the switch are ignored.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

import app.bluetooth.BleController;
import app.bluetooth.BasicBleService;
import app.bluetooth.BleServiceCallback;
import app.callback2.Callback;
import app.uart.callback.ConnectCallback;
import app.utils.AndroidUtils;
import task.scheduler.AsyncTasks;

/**
 * Turns BLE service broadcasts into onConnectionChanged calls. The handler is null between onStop
 * and the next onMessage, so every call to it is guarded.
 */
public class ConnectionChangeProcessor implements BleServiceCallback {

  private static final String LOGTAG = "HwLte1ConnectionChangeProcessor";

  /**
   * Not final because onAdapterChanged swaps it; the state-change case reads whichever adapter was
   * set last.
   */
  private BluetoothAdapter adapter;
  private ConnectCallback handler;
  private final BleController connection;

  public ConnectionChangeProcessor(BluetoothAdapter adapter, final BleController connection) {
    this.adapter = adapter;
    this.connection = connection;
  }

  private static void enableReceiver(BasicBleService service, Callback<Boolean> cb) {
    // The Boolean delivered to cb is what enableReceiversScheduler later checks for success.
    service.enqueueEnableNotifications(BleUuids.serviceUuid, BleUuids.rxCharUuid, cb);
  }

  @Override
  public void onMessage(ConnectCallback h) {
    this.handler = h;
  }

  @Override
  public void onStop() {
    this.handler = null;
  }

  @Override
  public void onBroadcast(String action, Intent intent, final BasicBleService service,
      final String bleAddress) {
    switch (action) {
      case "BLE_GATT_CONNECTED":
        enableReceiversScheduler(service);
        break;
      case "BLE_GATT_DISCONNECTED":
        if (this.handler != null) {
          this.handler.onConnectionChanged(false);
        }
        connection.disconnect();
        break;
      case BluetoothAdapter.ACTION_STATE_CHANGED:
        // Only a switch to off is reported; an adapter turning on reports nothing here.
        if (!adapter.isEnabled() && this.handler != null) {
          this.handler.onConnectionChanged(false);
        }
        break;
      case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
        // If the extra is missing, the default ERROR is not BOND_NONE, so nothing happens.
        int thisBondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
        if (thisBondState == BluetoothDevice.BOND_NONE) {
          Log.d(LOGTAG, "Bond state changed. New state is not BOND_NONE.");
          try {
            // A failed bond removal is only logged; the disconnected report and the disconnect
            // still run.
            AndroidUtils.removeBond(bleAddress);
          } catch (Exception e) {
            Log.e(LOGTAG, "Error removing bond from device: " + bleAddress, e);
          }
          // also close connection
          if (this.handler != null) {
            this.handler.onConnectionChanged(false);
          }
          connection.disconnect();
        }
    }
  }

  private void enableReceiversScheduler(final BasicBleService service) {
    List<AsyncTasks.AsyncJob<Boolean>> tasks = Arrays.asList(
        cb -> enableReceiver(service, cb)
    );
    AsyncTasks.collectAll(tasks, new Callback<List<Boolean>>() {
      @Override
      public void onSuccess(List<Boolean> success) {
        for (Boolean s : success) {
          // A single false result is routed into this callback's own onError, so it reports
          // disconnected and disconnects just like a thrown error.
          if (!s) {
            onError(new Throwable("Error executing receiver enabling tasks after connection was established."));
            return;
          }
        }

        // The handler is read when enabling finishes, so if onStop ran meanwhile, the connected
        // event is dropped with a log and no priority change is requested.
        if (handler != null) {
          Log.d(LOGTAG, "enabling all receivers succeeded - connected!");
          service.scheduleConnectionPriority(1);
          handler.onConnectionChanged(true);
        } else {
          Log.e(LOGTAG, "Cannot forward connectionChanged event to handler, because handler is NULL!");
        }
      }

      @Override
      public void onError(Throwable error) {
        Log.e(LOGTAG, "Error executing receiver enabling tasks after connection was established.", error);
        // Error while connecting -> signal that we are not connected.
        if (handler != null) {
          handler.onConnectionChanged(false);
        }
        // Runs whether or not a handler is present, so the controller is told to disconnect even
        // with no listener.
        connection.disconnect();
      }
    });
  }

  @Override
  public void onAdapterChanged(BluetoothAdapter adapter) {
    this.adapter = adapter;
  }
}
