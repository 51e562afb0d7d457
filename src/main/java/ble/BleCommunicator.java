/*
 * Connects to one BLE device by address through a BleGattService and forwards sends, handlers and
 * listeners to that service. connect installs senderIdHandler and connectionListener on the
 * service, then starts a thread that calls init every five seconds until the device is connected
 * or the communicator is stopped. When the link comes up, connectionListener writes a one-byte ID
 * request to the IO characteristic. The reply reaches senderIdHandler, which passes it to
 * messageHandler, marks the communicator connected, notifies connectCallback and interrupts the
 * retry thread. A lost link clears connected and notifies connectCallback, while the blocked flag
 * makes sendBytes and IO-board writes fail at once.
 */
package ble;

import android.content.Context;
import android.util.Log;

import app.protocol.Request;
import app.protocol.SystemRequest;
import app.callback2.Callback;
import app.messages.LoadingMessage;
import app.uart.callback.ConnectCallback;
import app.uart.callback.DataCallback;
import app.uart.callback.NamedDataCallback;
import app.uart.callback.UuidDataCallback;

import com.misarex.app.MachApp;
import com.misarex.lib.mach.devices.error.UartCommunicatorBlockedException;

import java.util.concurrent.atomic.AtomicBoolean;

import events.Listener;

import codec.HexUtil;

import transport.DeviceCommunicator;

import static ble.BleUuids.IO_CHARACTERISTIC;
import static ble.BleUuids.TX_CHARACTERISTIC;

/**
 * Implements BLE communication by delegating invocations to the BleService of Android.
 */
public class BleCommunicator implements DeviceCommunicator
{
    private static final String TAG = BleCommunicator.class.getSimpleName();

    private DataCallback messageHandler;
    private ConnectCallback connectCallback;
    private final BleGattService bleService;
    private final String deviceAddress;
    /**
     * Held while connected and running change in senderIdHandler, connectionListener, disconnect
     * and connect. It is also held around each init call in the retry loop.
     */
    private final Object lock = new Object();

    private Thread connectThread;
    /**
     * Together with connected, this ends the retry loop: connect sets it to true and disconnect
     * sets it to false.
     */
    private boolean running = true;
    private boolean connected = false;

    private final DataCallback senderIdHandler = new DataCallback()
    {
        @Override
        public void onData(byte[] data)
        {
            // connected is set inside the lock even when no messageHandler is registered, so the
            // retry loop stops either way.
            synchronized (lock)
            {
                Log.d(TAG, "Got sender ID message: " + HexUtil.toHexString(data));
                if (messageHandler != null)
                {
                    messageHandler.onData(data);
                }
                else
                {
                    Log.e(TAG, "Sender ID came, but handler is not registered!");
                }
                connected = true;
            }
            // The retry thread is interrupted only when a connectCallback is set. Without one, the
            // loop still ends at its next check, after the current sleep, because connected is
            // already true.
            if (connectCallback != null)
            {
                connectCallback.onConnectionChanged(true);

                if (connectThread != null)
                {
                    connectThread.interrupt();
                    connectThread = null;
                }
            }
        }
    };
    private final ConnectCallback connectionListener = new ConnectCallback()
    {
        @Override
        public void onConnectionChanged(boolean isConnected)
        {
            Log.d(TAG, "Connection changed. Is connected: " + isConnected);

            if (isConnected)
            {
                // The single byte 1 sent to the IO characteristic asks the device for its sender
                // ID, and the answer comes back through senderIdHandler. The send result is only
                // logged; while blocked, this callback gets an error.
                byte[] idRequest = {1};
                sendToIoBoard(idRequest, new Callback<Boolean>()
                {
                    @Override
                    public void onSuccess(Boolean arg)
                    {
                        Log.d(TAG, "Sending request for getting ID returned status " + arg);
                    }

                    @Override
                    public void onError(Throwable error)
                    {
                        Log.d(TAG, "Error sending request to obtain ID. Error: ", error);
                    }
                });
            }
            else
            {
                synchronized (lock)
                {
                    // Clearing connected lets a later connect start a fresh retry loop instead of
                    // returning at once.
                    connected = false;
                }

                if (connectCallback != null)
                {
                    connectCallback.onConnectionChanged(false);
                }
                else
                {
                    Log.e(TAG, "Connection state changed, but handler is not registered!");
                }
            }
        }
    };

    private final AtomicBoolean blocked = new AtomicBoolean(false);

    public BleCommunicator(MachApp app, final Context context, String deviceAddress)
    {
        this.bleService = new BleGattService(app, context);
        this.deviceAddress = deviceAddress;
    }

    private void sendToIoBoard(byte[] bytes, Callback<Boolean> callback)
    {
        // Fails through the callback rather than by throwing, so connectionListener's request only
        // logs the error.
        if (blocked.get())
        {
            callback.onError(new UartCommunicatorBlockedException("Communication with MACH is blocked. " +
                "Cannot forward message to IO board."));
            return;
        }

        // No timeout is given for IO-board writes.
        this.bleService.sendMessage(IO_CHARACTERISTIC, bytes, null, callback);
    }

    private void runReadLoop()
    {
        // Each pass calls init with the address and then sleeps five seconds. An interrupt only
        // cuts the sleep short; the loop exits once connected is true or running is false. A
        // device that never answers therefore gets an init attempt every five seconds until
        // disconnect.
        while (!connected && running)
        {
            synchronized (lock)
            {
                bleService.init(deviceAddress);
            }
            try
            {
                Thread.sleep(5000L);
            }
            catch (InterruptedException e)
            {
                Log.d(TAG, "Interrupted exception while thread sleep in BasicBleCommunicator.");
            }
        }
    }

    /**
     * Sets the GATT service's write-in-progress flag.
     */
    public void setWriteInProgress(boolean inProgress)
    {
        bleService.setWriteInProgress(inProgress);
    }

    /**
     * Calls disconnect and onConnectionChanged, so all handlers are notified that our app is disconnected.
     */
    public void disconnectNotify()
    {
        disconnect();

        if(this.connectCallback != null)
        {
            this.connectCallback.onConnectionChanged(false);
        }
    }

    public BleGattService getBleService()
    {
        return bleService;
    }

    public int getMaxPacketSize()
    {
        return this.bleService.getMaxPacketSize();
    }

    public void removeStatusListener(Listener<LoadingMessage> messageHandler)
    {
        bleService.unsubscribe(messageHandler);
    }

    @Override
    public boolean disconnect()
    {
        Log.d(TAG, "Disconnecting BLE communicator.");
        synchronized (lock)
        {
            // running is cleared before the interrupt, so the retry loop leaves after the
            // interrupted sleep instead of calling init again.
            running = false;

            if (connectThread != null)
            {
                connectThread.interrupt();
                connectThread = null;
            }

            connected = false;
        }

        // The service disconnect runs outside the lock, and its result is returned as this
        // method's result.
        return bleService.disconnect();
    }

    @Override
    public boolean isConnected()
    {
        return connected;
    }

    /**
     * Stores the listener for notifying of communicator connection changes.
     * The listener will be called with corresponding events.
     *
     * @param listener the connection state change handler
     */
    @Override
    public void setListener(ConnectCallback listener)
    {
        this.connectCallback = listener;
    }

    @Override
    public boolean connect()
    {
        Log.d(TAG, "BLE connect initiated...");
        synchronized (lock)
        {
            // A non-null connectThread means the retry loop is still active, so no second thread
            // is started. The handler clears the thread once the sender ID arrives; a thread
            // started after that exits at once because connected is already true.
            if (connectThread != null)
            {
                return true;
            }

            running = true;

            this.bleService.setMessageHandler(this.senderIdHandler);
            this.bleService.setConnectionListener(this.connectionListener);
        }

        // The thread is created outside the lock. The method returns true whether or not the
        // device ever answers.
        this.connectThread = new Thread(() -> runReadLoop());
        this.connectThread.start();

        Log.d(TAG, "Bluetooth connecting finished with result true.");
        return true;
    }

    @Override
    public void close()
    {
        // Once connectCallback is null, a later lost-link event only logs that no handler is
        // registered.
        this.connectCallback = null;
        this.bleService.closeGatt();
    }

    /**
     * Sends the SystemMessage to the connected BLE devices
     *
     * @param message  the message to be send
     * @param callback a callback to receive the status of the operation
     */
    @Override
    public void sendMessage(Request message, Callback<Boolean> callback)
    {
        // Only a SystemRequest is sent, using its UUID, payload and timeout. Any other request
        // type is rejected through the callback rather than thrown. This path does not check the
        // blocked flag.
        if (message instanceof SystemRequest)
        {
            SystemRequest systemRequest = (SystemRequest) message;
            this.bleService.sendMessage(systemRequest.getUuid(), systemRequest.getPayload(), message.getTimeout(), callback);
        }
        else
        {
            callback.onError(new IllegalArgumentException("Other message types than GenericSystemMessage are not supported!"));
        }
    }

    @Override
    public void sendBytes(byte[] data, Callback<Boolean> callback)
    {
        // Applies the same blocked check as IO-board writes, but writes to the TX characteristic
        // with no timeout.
        if (blocked.get())
        {
            callback.onError(new UartCommunicatorBlockedException("Communication with MACH is blocked. " +
                "Cannot forward message to IO board."));
            return;
        }

        this.bleService.sendMessage(TX_CHARACTERISTIC, data, null, callback);
    }

    @Override
    public boolean isBlocked()
    {
        return blocked.get();
    }

    @Override
    public void clearMessageHandler()
    {
        this.messageHandler = null;
    }

    @Override
    public void clearDataHandlers()
    {
        this.bleService.clearDataHandler();
    }

    @Override
    public void resetState()
    {
        this.bleService.reset();
    }

    @Override
    public void setEventListener(UuidDataCallback eventListener)
    {
        this.bleService.setEventListener(eventListener);
    }

    @Override
    public void setDataHandler(NamedDataCallback dataHandler)
    {
        this.bleService.setDataListener(dataHandler);
    }

    /**
     * Sets message handler for processing received messages over the bluetooth connection.
     *
     * @param messageHandler the message handler to process incoming messages
     */
    @Override
    public void setMessageHandler(DataCallback messageHandler)
    {
        this.messageHandler = messageHandler;

        // This also clears the handler of the service's sender ID processor, the same processor
        // that connect fills with senderIdHandler. The order of this call relative to connect
        // therefore decides whether that handler stays installed.
        this.bleService.clearDeviceInfo();
    }

    public void addStatusListener(Listener<LoadingMessage> messageHandler)
    {
        this.bleService.subscribe(messageHandler);
    }

    public void setEventsBlocked(boolean isBlocked)
    {
        this.bleService.setEventsBlocked(isBlocked);
    }

    public void setBlocked(boolean isBlocked)
    {
        // Affects only sendBytes and IO-board writes. Incoming events are gated separately through
        // setEventsBlocked.
        this.blocked.set(isBlocked);
    }
}
