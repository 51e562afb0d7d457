/*
 * Holds one BLE GATT connection and runs reads, writes and notification enables through a single
 * queue, one operation at a time. connect3 posts connectGatt. A successful connect leads, after
 * 500 ms, to an MTU request, then service discovery, and then to BLE_GATT_CONNECTED being sent to
 * listeners. enqueueWrite and enqueueEnableNotifications add messages to messageQueue. flush2
 * makes one message currentTask and starts it. A GATT callback, an immediate start result or
 * TimeoutTask then answers that message's callback once, clears currentTask and calls flush2
 * again. The monitor of messageQueue guards the queue, currentTask and gatt. Failures, zero
 * services and the connect and discovery timeouts all end in disconnect2.
 */
package app.bluetooth;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.misarex.app.MachApp;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import codec.HexUtil;

import app.callback2.Callback;

import ble.BleCommands;

import blemessage.BleMessage;
import blemessage.CharacteristicMessage;
import blemessage.DescriptorMessage;

import logging2.LogcatLoggerFactory;

import misarex.com.machremote.R;

import task.scheduler.Cancellable;
import task.scheduler.Scheduler;

/**
 * Permission lint is turned off for the whole class, so the Bluetooth runtime permissions have to
 * be granted before any of these methods run, or the platform calls throw SecurityException.
 */
@SuppressLint("MissingPermission")
public class BasicBleService extends Service {

    private static final String TAG = BasicBleService.class.getSimpleName();
    /**
     * Connecting, starting MTU negotiation, starting discovery, the connected announcement and
     * priority changes are all posted here. They run on the main thread rather than on the binder
     * thread that delivers GATT callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set only after discovery succeeds with at least one service, and cleared by disconnect2.
     * connect3 refuses to start while this or connecting is true.
     */
    public final AtomicBoolean servicesReady = new AtomicBoolean(false);
    public final AtomicBoolean connecting = new AtomicBoolean(false);
    /**
     * Set after connectGatt returns and cleared on disconnect. It is read only to log how long the
     * state change took.
     */
    private Long connectStartTime = null;
    /**
     * incrementAndGet is used, so message IDs start at 1.
     */
    private final AtomicLong messageIdCounter = new AtomicLong(0L);
    /**
     * Counts operations in a row that failed to start in flush2, and is reset by the next
     * successful start. At 10 the queue is cleared, and at 15 or more the connection is also
     * dropped.
     */
    private int consecutiveFailures = 0;
    private final BleController controller;

    /**
     * FIFO of pending messages. Its monitor also serves as the lock for currentTask and gatt.
     */
    private final LinkedList<BleMessage> messageQueue = new LinkedList<>();

    /**
     * The single in-flight message; null means the link is free. flush2 will not start another
     * message while this is set, and every completion path sets it back to null.
     */
    private BleMessage currentTask = null;
    private BluetoothDevice bluetoothDevice = null;
    private BluetoothGatt gatt;
    private final Scheduler scheduler;
    private Cancellable connectTimeoutTask = null;
    private Cancellable discoveryTimeoutTask = null;
    /**
     * Usable payload bytes per packet, or null until negotiation or the fallback sets it. A
     * non-null value also blocks a second onMtuChanged from starting discovery again. disconnect2
     * resets it so the next connection negotiates afresh.
     */
    private Integer mtu = null;
    private Cancellable mtuTimeoutTask = null;
    private final Set<BleIntentListener> listeners = new HashSet<>();

    /**
     * Carries no accessor of its own; onBind returns an instance of it.
     */
    public class LocalBinder extends Binder {
    }

    private final IBinder binder = new LocalBinder();

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        private void startMtuNegotiation(BluetoothGatt gatt) {
            requestHigherMtu(gatt);
        }

        private void onGattConnected() {
            broadcastAction("BLE_GATT_CONNECTED");
        }

        // The UUID is upper-cased, so listeners have to compare BLE_CHARACTERISTIC_ID against
        // upper-case strings.
        private void dispatchCharacteristic(BluetoothGattCharacteristic c, byte[] data) {
            String uuidU = c.getUuid().toString().toUpperCase();
            broadcastCharacteristicChanged(uuidU, data);
        }

        @Override
        public void onCharacteristicChanged(
                BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic) {
            if (characteristic == null) return;
            Log.e(TAG, "onCharacteristicChanged() " + characteristic.getUuid().toString());
            // Any notification is taken as the response to the in-flight message: a
            // CharacteristicMessage is answered with true, and the queue moves on. The pushed
            // value is then sent to listeners whether or not a message was pending.
            handleCharacteristicResult(BluetoothGatt.GATT_SUCCESS);
            dispatchCharacteristic(characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicRead(
                BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic,
                int status) {
            if (characteristic == null) return;
            // A read result settles the message only when one is in flight and not cancelled. The
            // value is sent to listeners in every case.
            if ((currentTask != null) && !currentTask.isCancelled()) {
                handleCharacteristicResult(status);
            }
            dispatchCharacteristic(characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicWrite(
                BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic,
                int status) {
            Log.d(
                    TAG,
                    "Characteristic write received callback. Result: "
                            + status);

            // A successful write does not complete its message here. It is settled by a later
            // notification through onCharacteristicChanged, or by its TimeoutTask. Only a failed
            // write answers the callback at once, with false.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                handleCharacteristicResult(status);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (connectStartTime != null) {
                double elapsedTime = System.currentTimeMillis() - connectStartTime;
                Log.d(TAG, "Connection state changed in Android to: " + (status == BluetoothGatt.GATT_SUCCESS) + ". It took: " + elapsedTime + " millis.");
            }

            Log.d(TAG, "New BLE connection state (int) is: " + newState);
            // Any state change, whether success or failure, means the connect attempt got an
            // answer, so the 15 s connect timeout is no longer needed.
            if (connectTimeoutTask != null) {
                Log.d(TAG, "Connection state changed, cancelling connect timeout task.");
                connectTimeoutTask.cancel();
                connectTimeoutTask = null;
            }

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    app.setBluetoothDevice(bluetoothDevice);
                    Log.d(
                            TAG,
                            "Connection to BLE device established. Continue with MTU change and service discovery.");
                    //start MTU change
                    handler.postDelayed(() -> startMtuNegotiation(gatt), 500L);

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.d(TAG, "BLE device disconnected. Disconnecting GATT and firing connection change event.");
                    // disconnect2 runs before the event, so listeners see the queue already
                    // cleared and gatt closed.
                    disconnect2();
                    broadcastAction("BLE_GATT_DISCONNECTED");
                } else {
                    Log.d(TAG, "Connecting or disconnecting BLE device.");
                }
            } else {
                // On a failed status, listeners are told about the disconnect only when the new
                // state is DISCONNECTED. A retry is counted and the connection is torn down in
                // every failed case.
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    broadcastAction("BLE_GATT_DISCONNECTED");
                }

                Log.d(TAG, "Connection change, but GATT was not successful. Disconnecting GATT.");
                controller.incrementRetry();
                disconnect2();
            }
        }

        @Override
        public void onDescriptorWrite(
                BluetoothGatt gatt,
                BluetoothGattDescriptor descriptor,
                int status) {
            Log.d(
                    TAG,
                    "Descriptor write received callback. Result: "
                            + status);
            handleDescriptorResult(status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            Log.d(TAG, "onMtuChanged: " + mtu);

            // The MTU answer arrived, so the 3 s fallback must not fire and start discovery a
            // second time.
            if (mtuTimeoutTask != null) {
                mtuTimeoutTask.cancel();
                mtuTimeoutTask = null;
            }

            // Either the fallback already set mtu and started discovery, or this callback already
            // ran. Returning here keeps discovery from starting twice.
            if (BasicBleService.this.mtu != null) {
                Log.e(TAG, "onMtuChanged() was called already. Will not call discoverBleServices to prevent race condition!");
                return;
            }

            // 517 is used as 512 payload bytes, otherwise the 3-byte ATT header is subtracted
            BasicBleService.this.mtu = mtu == 517 ? 512 : (mtu - 3);
            Log.d(TAG, "Updated MTU to " + BasicBleService.this.mtu + " bytes.");
            discoverBleServices2(gatt);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d(TAG, "onServicesDiscovered() called at " + System.currentTimeMillis());

            // Discovery has answered, so its 5 s timeout is cancelled before the result is
            // checked; otherwise it could disconnect a good link.
            if (discoveryTimeoutTask != null) {
                Log.d(TAG, "Service discovery finished with status " + status + " at " + System.currentTimeMillis() + ".");
                discoveryTimeoutTask.cancel();
                discoveryTimeoutTask = null;
            }

            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "Discovering services failed. Disconnecting GATT now.");
                disconnect2();
                return;
            }

            List<BluetoothGattService> services = gatt.getServices();
            Log.d(TAG, "Discovered " + services.size() + " services.");
            // A connection with no services is counted as a retry and dropped, just like a failed
            // discovery.
            if (services.size() == 0) {
                Log.d(TAG, "No BLE services were discovered. MACH BLE probably not running. Disconnecting GATT now.");
                controller.incrementRetry();
                disconnect2();
                return;
            }

            // connecting is cleared and servicesReady is set before the delayed announcement. This
            // lets connect3 refuse new attempts and lets listeners use the link as soon as they
            // hear BLE_GATT_CONNECTED.
            controller.resetRetry();
            Log.i(TAG, "Connected to GATT server and services were discovered.");
            connecting.set(false);
            servicesReady.set(true);
            // give the device some time before announcing the connection
            handler.postDelayed(() -> onGattConnected(), 500L);
        }

        // This overload, for API 33 and later, receives the value directly instead of reading it
        // from the characteristic. It settles the message first and then dispatches the value, in
        // the same way as the older overload.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                            byte[] value) {
            handleCharacteristicResult(BluetoothGatt.GATT_SUCCESS);
            Log.e(TAG, "onCharacteristicChanged() " + characteristic.getUuid().toString());

            dispatchCharacteristic(characteristic, value);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         byte[] value, int status) {
            // This behaves like the older read overload, but it has no null check on the
            // characteristic.
            if ((currentTask != null) && !currentTask.isCancelled()) {
                handleCharacteristicResult(status);
            }

            dispatchCharacteristic(characteristic, value);
        }
    };
    private final BluetoothAdapter bluetoothAdapter;
    private final MachApp app;

    /**
     * When btAdapter is null, the platform default adapter is used. Because of that,
     * bluetoothAdapter can still be null on a device without Bluetooth, and connect3 checks for
     * this.
     */
    public BasicBleService(MachApp app, BluetoothAdapter btAdapter, BleController controller) {
        this.app = app;
        this.controller = controller;
        scheduler = new Scheduler(new LogcatLoggerFactory());
        synchronized (messageQueue) {
            if (btAdapter == null) {
                this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            } else {
                this.bluetoothAdapter = btAdapter;
            }
        }
    }

    /**
     * These Intents are never sent as system broadcasts. They carry only the action and are handed
     * straight to each registered listener.
     */
    private synchronized void broadcastAction(String action) {
        Intent intent = new Intent(action);
        notifyListeners(intent);
    }

    private void broadcastCharacteristicChanged(String uuidU, byte[] value) {
        Log.e(TAG, "onCharacteristicChanged() " + uuidU + ", array: " + HexUtil.toHexString(value));
        // Listeners read the raw bytes from BLE_EXTRA_DATA and the upper-case UUID string from
        // BLE_CHARACTERISTIC_ID.
        final Intent intent = new Intent("CHARACTERISTIC_CHANGED_EVENT");
        intent.putExtra("BLE_EXTRA_DATA", value);
        intent.putExtra("BLE_CHARACTERISTIC_ID", uuidU);
        notifyListeners(intent);
    }

    /**
     * Only pending messages are dropped; currentTask is left as it is.
     */
    private void clearMessageQueue() {
        synchronized (messageQueue) {
            Log.d(TAG, "Clearing " + messageQueue.size() + " messages from the queue.");
            messageQueue.clear();
        }
    }

    /**
     * This calls the hidden BluetoothGatt.refresh method by reflection to drop the cached service
     * table. Any reflection failure is logged and otherwise ignored.
     */
    private void refreshGattCache(BluetoothGatt gatt) {
        if (gatt != null) {
            try {
                Method localMethod = gatt.getClass().getMethod("refresh");
                localMethod.invoke(gatt);
            } catch (Exception e) {
                Log.e(TAG, "Error invoking refresh method for gatt.", e);
            }
        } else {
            Log.e(TAG, "Cannot clear services cache, because GATT is null!");
        }
    }

    private void discoverBleServices2(final BluetoothGatt gatt) {
        Log.d(TAG, "discoverBleServices() called");
        if (gatt == null) {
            Log.e(TAG, "Error discovering services... GATT is null!");
            return;
        }

        // Discovery is posted to the main handler, so it starts on the main thread even when this
        // is called from the MTU callback or the scheduler.
        handler.post(() -> {
            startServiceDiscovery(gatt);
        });
    }

    private void enqueueTask(BleMessage task) {
        synchronized (messageQueue) {
            messageQueue.addLast(task);
        }
    }

    private void notifyListeners(Intent intent) {
        Set<BleIntentListener> copy;
        synchronized (listeners) {
            // Listeners are called on a copy and outside the lock. A listener may therefore add or
            // remove listeners during dispatch without causing a ConcurrentModificationException.
            copy = new HashSet<>(this.listeners);
        }
        for (BleIntentListener listener : copy) {
            listener.onIntentReceived(intent);
        }
    }

    private void flush2() {
        synchronized (messageQueue) {
            // an operation is still in progress
            if (currentTask != null) {
                return;
            }
            // Messages whose callback has already fired are thrown away while looking for the next
            // one to start.
            while (!messageQueue.isEmpty()) {
                BleMessage message = messageQueue.removeFirst();

                if (!message.isCallbackCalled()) {
                    currentTask = message;
                    break;
                }
            }

            if (currentTask == null) {
                Log.d(TAG, "Task is null, returning from method flush().");
                return;
            }
        }

        boolean result = true;
        synchronized (messageQueue) {
            BleMessage task = currentTask;
            if (task instanceof DescriptorMessage) {
                // When the characteristic has no CCCD descriptor, enableNotifications finishes the
                // message itself through handleDescriptorResult. That clears currentTask and runs
                // a nested flush2 while this thread still holds the lock. Java monitors are
                // reentrant, so this does not deadlock.
                result = enableNotifications((DescriptorMessage) task);
            } else if (task instanceof CharacteristicMessage) {
                result = executeCharacteristicOperation((CharacteristicMessage) task);
            }
            // The task was completed inline and the nested flush2 has already moved the queue on.
            if (currentTask != task) {
                return;
            }

            Log.i(TAG, "Started send message request for ID: " + task.getId() + " at " + System.currentTimeMillis());
            // A message with no timeout does not wait for a GATT response. Its callback gets the
            // start result right away, and takeCurrentCallback frees the slot.
            if (task != null && task.getTimeout() == null) {
                Callback<Boolean> callback = takeCurrentCallback();
                if (callback != null) {
                    callback.onSuccess(result);
                    return;
                }
            }

            if (result) {
                consecutiveFailures = 0;
                //the operation started successfully
                Log.d(TAG, "operationStarted() successfully, should fire callback?");
                if (task != null) {
                    // The TimeoutTask answers with TimeoutException and moves the queue on if no
                    // GATT response settles the message within its timeout.
                    task.setTimeoutTask(scheduler.schedule(new TimeoutTask(task), task.getTimeout()));
                }
            }
        }

        //the operation failed
        if (!result) {
            consecutiveFailures++;
            BleMessage failedTask = currentTask;
            Log.e(TAG, "Operation failed to start for task with ID: " + (failedTask != null ? failedTask.getId() : null));
            Callback<Boolean> callback = takeCurrentCallback();
            if (callback != null) {
                Log.e(TAG, "Operation start failed in BLE service for task with ID: " + (failedTask != null ? failedTask.getId() : null) + "! " + consecutiveFailures + " consecutive fails.");
                // Example: the 10th failure in a row clears the queue, the 11th to 14th only
                // report errors, and the 15th and every later one also disconnect. These steps
                // happen only when a callback was still pending.
                if (consecutiveFailures >= 15) {
                    disconnect2();
                    clearMessageQueue();
                } else if (consecutiveFailures == 10) {
                    clearMessageQueue();
                }

                if (failedTask != null && failedTask.getTimeoutTask() != null) {
                    failedTask.getTimeoutTask().cancel();
                }

                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }

                callback.onError(new IllegalStateException("Operation failed to start. Cannot send message to MACH!"));
            }
            flush2();
        }
    }

    /**
     * Returns the callback at most once per message, and null when there is no message or its
     * callback was already taken. currentTask is cleared in every case, which frees the slot.
     */
    private Callback<Boolean> takeCurrentCallback() {
        synchronized (messageQueue) {
            if (currentTask == null) {
                Log.d(TAG, "Task is null.");
                return null;
            }
            Callback<Boolean> callback = null;
            if (!currentTask.isCallbackCalled()) {
                Log.d(TAG, "setCallbackCalled() not yet called for " + currentTask.getCharacteristicUuid().toString());
                currentTask.setCallbackCalled(true);
                callback = currentTask.getCallback();
            }

            currentTask = null;
            return callback;
        }
    }

    /**
     * Fires when no connection state change arrives within CONNECT_TIMEOUT_MILLIS, which is 15 s.
     */
    private void onConnectTimeout() {
        Log.e(TAG, "Connection timeout reached. Connection state did not change in " + BleTimeouts.CONNECT_TIMEOUT_MILLIS + " millis. Calling disconnectGatt().");
        disconnect2();
    }

    /**
     * Scanning stops and any previous gatt is closed before a new one is opened. The call uses
     * autoConnect false and the LE transport. The timeout is armed before connectGatt, so if the
     * call throws, the timeout still ends the attempt through disconnect2.
     */
    private void connectGatt(BluetoothDevice device, Context appContext) {
        controller.stopScan();
        connecting.set(true);
        // connect to the GATT server on the device
        if (gatt != null) {
            gatt.close();
        }

        if (connectTimeoutTask != null) {
            connectTimeoutTask.cancel();
        }

        connectTimeoutTask = scheduler.schedule(() -> onConnectTimeout(), BleTimeouts.CONNECT_TIMEOUT_MILLIS);
        try {
            bluetoothDevice = device;
            gatt = device.connectGatt(appContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            connectStartTime = System.currentTimeMillis();
        } catch (Throwable t) {
            String address = null;
            if (device.getAddress() != null) {
                address = device.getAddress();
            } else {
                address = "";
            }
            // The exception is recorded in Crashlytics and not rethrown, so connect3 has already
            // returned true to its caller.
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Error initiating connect request to MACH BASIC device" + address + ". Error: " + t.getMessage()));
        }
    }

    private void onDiscoveryTimeout() {
        Log.e(TAG, "Services discovery did not finish in " + BleTimeouts.DISCOVERY_TIMEOUT_MILLIS + " millis. Calling disconnectGatt().");
        disconnect2();
    }

    private void startServiceDiscovery(BluetoothGatt gatt) {
        if (discoveryTimeoutTask != null) {
            discoveryTimeoutTask.cancel();
            discoveryTimeoutTask = null;
        }

        // The timeout is armed before discoverServices. It is cancelled in onServicesDiscovered,
        // or just below when the request is refused at once.
        discoveryTimeoutTask = scheduler.schedule(() -> onDiscoveryTimeout(), BleTimeouts.DISCOVERY_TIMEOUT_MILLIS);
        boolean result = gatt.discoverServices();
        Log.d(TAG, "Services discovery started with result: " + result + " at " + System.currentTimeMillis() + ".");
        if (!result) {
            discoveryTimeoutTask.cancel();
            discoveryTimeoutTask = null;
            Log.e(TAG, "BLE services discovery failed. Disconnecting GATT.");
            disconnect2();
        }
    }

    private void setConnectionPriority(int priority) {
        if (gatt != null) {
            // Does nothing when no gatt is open.
            boolean result = gatt.requestConnectionPriority(priority);
            Log.d(TAG, "Changed BLE speed priority to " + priority + " finished with result: " + result);
        }
    }

    private void onMtuTimeout(BluetoothGatt g) {
        // Acts only when no onMtuChanged arrived in MTU_TIMEOUT_MILLIS. It falls back to 182 bytes
        // and continues with discovery so the connection does not stall.
        if (mtu == null) {
            Log.e(TAG, "MTU update did not succeed in " + BleTimeouts.MTU_TIMEOUT_MILLIS + " millis. ");
            mtu = 182;
            discoverBleServices2(g);
        }
    }

    private void requestHigherMtu(BluetoothGatt g) {
        // Skips the request when an MTU is already in use and discovery is pending, so a repeated
        // call does not restart negotiation.
        if (mtu != null && mtu > 20 && discoveryTimeoutTask != null) {
            Log.i(TAG, "MTU already negotiated, service discovery in progress...");
            return;
        }
        if (mtuTimeoutTask != null) {
            mtuTimeoutTask.cancel();
        }
        mtuTimeoutTask = scheduler.schedule(() -> onMtuTimeout(g), BleTimeouts.MTU_TIMEOUT_MILLIS);


        Log.d(TAG, "Requesting higher MTU now.");
        boolean result = false;
        if (g != null) {
            // 517 is requested; onMtuChanged turns the granted value into the payload size stored
            // in mtu.
            result = g.requestMtu(517);
        }
        Log.d(TAG, "Result of setting higher MTU: " + result);
        // When the stack refuses the request outright, no callback will come. The timeout is
        // dropped and the same 182-byte fallback is applied at once.
        if (!result) {
            Log.e(TAG, "Setting MTU failed, result = FALSE!");
            if (mtuTimeoutTask != null) {
                mtuTimeoutTask.cancel();
                mtuTimeoutTask = null;
            }

            mtu = 182;
            discoverBleServices2(g);
        }
    }

    /**
     * When run, this answers a TimeoutException through the callback of whatever currentTask is at
     * that moment, unless that callback was already called, and then restarts the queue.
     */
    private class TimeoutTask implements Runnable {
        private final BleMessage message;

        @Override
        public void run() {
            Callback<Boolean> callback = takeCurrentCallback();
            if (callback != null) {
                callback.onError(new TimeoutException("Timeout exception occurred while waiting for GATT response to BLE message!"));
            }
            flush2();
        }

        private TimeoutTask(BleMessage message) {
            this.message = message;
        }
    }

    /**
     * Settles the in-flight message after a characteristic event. The callback gets true only for
     * GATT_SUCCESS on a message that is not a DescriptorMessage; any other status or type gives
     * false. The timeout is cancelled and currentTask is cleared. The callback then runs outside
     * the lock, and flush2 starts the next message.
     */
    private void handleCharacteristicResult(int i) {
        Callback<Boolean> callback = null;
        boolean msgIsCompleted = false;
        synchronized (messageQueue) {
            if (currentTask == null) {
                Log.v(TAG, "Task is null, but we received response for characteristic changed. Result is " + i);
                callback = null;
            } else if (!currentTask.isCallbackCalled()) {
                callback = currentTask.getCallback();
                currentTask.setCallbackCalled(true);
                if (currentTask instanceof DescriptorMessage) {
                    Log.e(TAG, "onCharacteristicWrite: Task is not an instance of CharacteristicMessage. Error!");
                } else {
                    msgIsCompleted = i == BluetoothGatt.GATT_SUCCESS;
                }
                Log.d(TAG, "Received response and cancelling timeout task for message with ID: " + currentTask.getId());
                if (currentTask.getTimeoutTask() != null) {
                    currentTask.getTimeoutTask().cancel();
                }
            }

            currentTask = null;
        }

        if (callback != null) {
            callback.onSuccess(msgIsCompleted);
        }

        flush2();
    }

    /**
     * This mirrors handleCharacteristicResult for descriptor writes: only GATT_SUCCESS on a
     * non-CharacteristicMessage gives true. Here the timeout is cancelled even when the callback
     * was already taken.
     */
    private void handleDescriptorResult(int i) {
        boolean msgIsComplete = false;
        Callback<Boolean> callback = null;
        synchronized (messageQueue) {
            if (currentTask == null) {
                Log.e(TAG, "onDescriptorWrite: Task is null, but we received response for writing descriptor. Result is " + i);
                callback = null;
            } else if (!currentTask.isCallbackCalled()) {
                callback = currentTask.getCallback();
                currentTask.setCallbackCalled(true);
                if (currentTask instanceof CharacteristicMessage) {
                    Log.e(TAG, "onDescriptorWrite: Task is not an instance of DescriptorMessage. Error!");
                } else {
                    msgIsComplete = i == BluetoothGatt.GATT_SUCCESS;
                }
            }

            Log.d(TAG, "Received response and cancelling timeout task for message with ID: " + (currentTask != null ? currentTask.getId() : null));
            if (currentTask != null && currentTask.getTimeoutTask() != null) {
                currentTask.getTimeoutTask().cancel();
            }
            currentTask = null;
        }

        if (callback != null) {
            callback.onSuccess(msgIsComplete);
        }

        flush2();
    }

    /**
     * The listeners are held in a set, so adding the same listener twice has no effect.
     */
    public void addListener(BleIntentListener listener) {
        synchronized (listeners) {
            this.listeners.add(listener);
        }
    }

    /**
     * Releases the GATT handle under the queue lock and sets gatt to null. Later operations then
     * fail to start instead of using a closed handle.
     */
    public void closeGatt() {
        synchronized (messageQueue) {
            if (gatt == null) {
                return;
            }

            Log.d(TAG, "Closing BluetoothGatt...");
            gatt.close();
            gatt = null;
        }
    }

    public boolean connect3(BluetoothDevice device) {
        // The flags are read without the lock. The method returns false while a connect is in
        // progress or services are ready.
        boolean result = servicesReady.get() || connecting.get();
        if (result) {
            Log.i(TAG, "Already connecting or connected to device: " + device.getAddress());
            return false;
        }

        synchronized (messageQueue) {
            if (bluetoothAdapter == null) {
                Log.w(TAG, "Bluetooth Adapter not initialized. Returning from connect method.");
                return false;
            }

            if (device == null) {
                Log.w(TAG, "Unable to connect to device, because device is null. Returning from method connect() with result false!");
                return false;
            }

            // A true result only means that connectGatt was posted. The real outcome reaches
            // listeners as BLE_GATT_CONNECTED or BLE_GATT_DISCONNECTED.
            controller.emitEvent(R.string.ble_scan_started);
            handler.post(() -> connectGatt(device, BasicBleService.this));
            return true;
        }
    }

    /**
     * Resets all connection state under the lock: the queue, the flags, the device, the pending
     * timeouts and mtu. It then refreshes the service cache, disconnects the link and closes gatt.
     * It is called from every failure path and from the timeouts.
     */
    public void disconnect2() {
        Log.d(TAG, "disconnect() called in BasicBleService");
        synchronized (messageQueue) {
            messageQueue.clear();
            servicesReady.set(false);
            connecting.set(false);
            connectStartTime = null;
            bluetoothDevice = null;
            if (discoveryTimeoutTask != null) {
                discoveryTimeoutTask.cancel();
            }
            if (connectTimeoutTask != null) {
                connectTimeoutTask.cancel();
            }
            if (mtuTimeoutTask != null) {
                mtuTimeoutTask.cancel();
                mtuTimeoutTask = null;
            }

            mtu = null;

            if (gatt != null) {
                refreshGattCache(gatt);
                Log.w(TAG, "Disconnecting BluetoothGatt in BasicBleService.");
                gatt.disconnect();
            } else {
                Log.e(TAG, "Trying to disconnect from BluetoothGatt when BluetoothGatt is null.");
            }
        }

        closeGatt();
    }

    /**
     * Looks up the service and characteristic, turns on local notification delivery, then writes
     * ENABLE_NOTIFICATION_VALUE to the CCCD. If gatt, the service or the characteristic is
     * missing, it sends DEVICE_DOES_NOT_SUPPORT_BLE and returns false.
     */
    public boolean enableNotifications(DescriptorMessage descriptor) {
        Log.d(TAG, "Sending descriptor message to UART. Message: " + descriptor.getCharacteristicUuid().toString());

        // verify the service is supported
        BluetoothGattService gattService;
        synchronized (messageQueue) {
            if (gatt == null) {
                Log.e(TAG, "BluetoothGatt is null. Enabling TX notifications failed.");
                broadcastAction("DEVICE_DOES_NOT_SUPPORT_BLE");
                return false;
            }

            gattService = gatt.getService(descriptor.getServiceUuid());
        }
        if (gattService == null) {
            Log.e(TAG, "RX service not found. Enabling TX notifications failed. Returning from method.");
            broadcastAction("DEVICE_DOES_NOT_SUPPORT_BLE");
            return false;
        }

        // Verify the characteristic is supported
        Log.e(TAG, "enableMessageReceiver() what is it we want? " + descriptor.getCharacteristicUuid());
        final BluetoothGattCharacteristic characteristic =
                gattService.getCharacteristic(descriptor.getCharacteristicUuid());
        if (characteristic == null) {
            Log.e(TAG, "TX characteristic not found. Enabling TX notifications failed. Returning from method.");
            broadcastAction("DEVICE_DOES_NOT_SUPPORT_BLE");
            return false;
        }

        boolean result;
        synchronized (messageQueue) {
            result = gatt.setCharacteristicNotification(characteristic, true);
        }

        Log.d(TAG, "enableMessageReceiver() resiult of setCharacteristicNotification: " + result);

        // A characteristic without a CCCD cannot be written to, so the message is completed as
        // successful right here, inside flush2.
        BluetoothGattDescriptor config = characteristic.getDescriptor(BleCommands.CCCD_UUID);
        if (config == null) {
            Log.d(TAG, "no CCCD descriptor for characteristic " + characteristic + ". calling triggerDescriptorCallback() anyways");

            handleDescriptorResult(BluetoothGatt.GATT_SUCCESS);
            return true;
        }

        synchronized (messageQueue) {
            // API 33 and later take the value in the call itself; older versions set it on the
            // descriptor first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeDescriptor(config, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(config);
            }
        }


        // Only the setCharacteristicNotification result is returned; the return value of
        // writeDescriptor is not checked. onDescriptorWrite then settles the message.
        return result;
    }

    public void enqueueEnableNotifications(UUID serviceUuid, UUID characteristicUuid, Callback<Boolean> callback) {
        // No timeout is passed here, unlike enqueueWrite.
        DescriptorMessage message = new DescriptorMessage(this.messageIdCounter.incrementAndGet(), serviceUuid, characteristicUuid, callback);
        this.enqueueTask(message);
        flush2();
    }

    public int getMtu() {
        // Before negotiation this returns 20, which is the default ATT MTU of 23 minus the 3-byte
        // header.
        return mtu != null ? mtu : 20;
    }

    public void removeListener(BleIntentListener listener) {
        synchronized (listeners) {
            this.listeners.remove(listener);
        }
    }

    /**
     * A null msg gives a read rather than a write, because executeCharacteristicOperation reads
     * when the value is null. A null timeout means the callback gets only the start result.
     */
    public void enqueueWrite(byte[] msg, UUID serviceUuid, UUID charUuid, Long timeout, Callback<Boolean> callback) {
        CharacteristicMessage message = new CharacteristicMessage(this.messageIdCounter.incrementAndGet(), msg, serviceUuid, charUuid, timeout, callback);

        this.enqueueTask(message);
        flush2();
    }

    /**
     * Returns whether the read or write started, not whether it finished. If gatt, the service or
     * the characteristic is missing, it returns false, and for a missing service or characteristic
     * it also sends DEVICE_DOES_NOT_SUPPORT_BLE.
     */
    public boolean executeCharacteristicOperation(CharacteristicMessage characteristicMessage) {
        BluetoothGattService gattService;
        synchronized (messageQueue) {
            if (gatt == null) {
                Log.e(TAG, "BluetoothGatt is null. Cannot execute characteristic operation.");
                return false;
            }
            gattService = gatt.getService(characteristicMessage.getServiceUuid());
        }

        if (gattService == null) {
            Log.e(TAG, "RX service not found. Returning from method.");
            broadcastAction("DEVICE_DOES_NOT_SUPPORT_BLE");
            return false;
        }
        BluetoothGattCharacteristic characteristic =
            gattService.getCharacteristic(characteristicMessage.getCharacteristicUuid());
        if (characteristic == null) {
            Log.e(TAG, "RX characteristics not found. Returning from method.");
            broadcastAction("DEVICE_DOES_NOT_SUPPORT_BLE");
            return false;
        }

        if (characteristicMessage.getValue() == null) {
            return gatt.readCharacteristic(characteristic);
        } else {
            synchronized (messageQueue) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // On API 33 and later, writeCharacteristic returns a status code, and only
                    // BluetoothStatusCodes.SUCCESS counts as started.
                    return gatt.writeCharacteristic(characteristic,
                            characteristicMessage.getValue(), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                            == BluetoothStatusCodes.SUCCESS;
                } else {
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    // On older versions the write is sent even if setValue fails, but a failed
                    // setValue still makes the result false.
                    boolean result2 = characteristic.setValue(characteristicMessage.getValue());
                    return gatt.writeCharacteristic(characteristic) && result2;
                }
            }
        }
    }

    public void scheduleConnectionPriority(int priority) {
        // The priority is requested 5 s later on the main handler, and nothing happens if no gatt
        // is open by then.
        handler.postDelayed(() -> setConnectionPriority(priority), 5000L);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Only the GATT handle is released here; the queue, flags and timeouts are left as they are.
     */
    @SuppressWarnings({"SameReturnValue", "BooleanMethodIsAlwaysInverted", "RedundantSuppression"})
    @Override
    public boolean onUnbind(Intent intent) {
        // Close the BluetoothGatt so that its resources are released when the service is unbound.
        closeGatt();
        return super.onUnbind(intent);
    }
}
