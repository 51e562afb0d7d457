/*
 * Adapts MachBleService to the ProtocolCommunicator interface. connect starts a background thread
 * that calls init on the service every 5 seconds until the connection callback reports a
 * connection or disconnect clears running. The callback stores the connected flag, forwards it to
 * the outside listener and interrupts the polling thread. The lock serializes init calls with the
 * running and connectThread updates made by connect and disconnect. Frames go to the tx
 * characteristic, while incoming data and status events are subscribed directly on the service.
 */
package app.ble;

import static app.ble.BleUuids.txCharUuid;

import android.content.Context;
import android.util.Log;

import com.misarex.app.MachApp;

import app.callback2.Callback;
import app.messages.LoadingMessage;
import app.protocol2.ProtocolCommunicator;
import app.uart.callback.ConnectCallback;
import app.uart.callback.NamedDataCallback;

import java.util.UUID;

import events.Listener;

public class BasicBleCommunicator implements ProtocolCommunicator {
    private final static String TAG = "b";
    private final MachBleService bleService;

    /**
     * Guards init calls and the running and connectThread updates in connect and disconnect.
     */
    private final Object lock = new Object();
    private final String deviceId;
    /**
     * Cleared by disconnect to end the polling loop, and set again by connect.
     */
    private boolean running = true;
    private boolean connected = false;
    private ConnectCallback connectionListener;
    private Thread connectThread;

    public BasicBleCommunicator(
            MachApp context,
            Context appContext,
            String deviceId) {
        this.bleService = new MachBleService(context, appContext);
        this.deviceId = deviceId;
    }

    /**
     * Exits as soon as connected or not running. An interrupt from disconnect or the connection
     * callback cuts the 5 s sleep short, so the loop checks the flags again at once.
     */
    private void pollConnection() {
        while (!connected && running) {
            synchronized (lock) {
                bleService.init(deviceId);
            }
            try {
                Thread.sleep(5000);
            } catch (InterruptedException ex) {
                Log.d(TAG, "Interrupted exception while thread sleep in BasicBleCommunicator.");
            }
        }
    }

    @Override
    public boolean disconnect() {
        // running is cleared under the lock before the service disconnects, so the polling thread
        // cannot start another init afterwards. The result of the service's disconnect is
        // returned.
        Log.d(TAG, "Disconnecting BLE communicator.");
        synchronized (lock) {
            running = false;
            if (connectThread != null) {
                connectThread.interrupt();
                connectThread = null;
            }
            connected = false;
        }
        return bleService.disconnect();
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void addStatusListener(Listener<LoadingMessage> listener) {
        bleService.subscribe(listener);
    }

    /**
     * Called by the service when the link changes. Once connected, the polling thread is
     * interrupted and dropped, so no more init calls are made.
     */
    private final ConnectCallback connectionCallback = new ConnectCallback() {
        @Override
        public void onConnectionChanged(boolean isConnected) {
            Log.d(TAG, "Connection changed. Is connected: " + isConnected);
            connected = isConnected;
            if (connectionListener != null) {
                connectionListener.onConnectionChanged(isConnected);
            }
            if (connected && connectThread != null) {
                connectThread.interrupt();
                connectThread = null;
            }
        }
    };

    @Override
    public void setConnectionListener(ConnectCallback callback) {
        connectionListener = callback;
    }

    @Override
    public void connect() {
        // Returns early while a polling thread exists, so repeated calls start only one thread.
        Log.d(TAG, "connect() start");
        synchronized (lock) {
            if (connectThread != null) { /* a connect thread is already running */
                return;
            }
            running = true;
            bleService.setConnectionListener(connectionCallback);
        }

        connectThread = new Thread(() -> this.pollConnection());
        connectThread.start();

        Log.d(TAG, "connect() end");
    }

    @Override
    public void close() {
        // Drops the outside listener, stops the service's connection helper and removes every
        // message processor. Listeners added afterwards are registered again.
        connectionListener = null;
        bleService.stopConnection();
        bleService.clearMessageProcessors();
    }

    @Override
    public void addMessageListener(NamedDataCallback listener) {
        bleService.addMessageProcessor(listener);
    }

    @Override
    public void removeStatusListener(Listener<LoadingMessage> listener) {
        bleService.unsubscribe(listener);
    }

    /**
     * Every frame is written to the tx characteristic. The callback receives false if the service
     * is not connected.
     */
    @Override
    public void writeFrame(byte[] data, long timeout, Callback<Boolean> callback) {
        bleService.sendMessage2(txCharUuid, data, timeout, callback);
    }

    /**
     * Reports false to the listener directly, even if the service callback has not fired yet.
     */
    public void disconnectAndNotify() {
        disconnect();
        if (connectionListener != null) {
            connectionListener.onConnectionChanged(false);
        }
    }

    public int getMaxPacketSize() {
        return bleService.getMaxPacketSize();
    }

    /**
     * The service accepts only the tx and notify characteristics and reports an error for any
     * other UUID.
     */
    public void sendMessageToUuid(UUID characteristicId, byte[] bytesToSend, long timeout, Callback<Boolean> callback) {
        bleService.sendMessage2(characteristicId, bytesToSend, timeout, callback);
    }
}
