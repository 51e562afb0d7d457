/*
 * Maintains a Bluetooth Low Energy link to one MACH unit, identified by its address, and exposes
 * it as a Transport for request and response byte messages. start2 launches four worker threads
 * and a scan. A device that is found is then connected, and the handshake runs through an MTU
 * request, service discovery, notification subscription, a client ID exchange and an optional
 * credential upload; only then does the link count as connected and a 30-second ping timer start.
 * Outgoing requests get a message ID, are split into chunks and are written one at a time through
 * WriteTaskQueue. Incoming notifications are routed by characteristic UUID to worker threads,
 * which match responses to pending callbacks by ID. Failures and timeouts in the connection steps
 * end in disconnectGatt2, which closes the GATT, stops the workers and reports the disconnected
 * state, so a later start2 begins from scratch.
 */
package app.comm;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.misarex.app.MachApp;
import com.misarex.lib.misc.utils.misc.exceptions.AsyncTimeoutException;
import com.misarex.lib.misc.utils.misc.exceptions.BluetoothRequestFailedException;

import app.device3.ByteEventListener;
import app.device3.Transport;

import logging3.Logger2;

import app.protocol.BleMessageAssembler;
import app.callback2.Callback;
import task.scheduler.Cancellable;
import task.scheduler.Scheduler;
import logging2.LogcatLoggerFactory;
import app.logging2.LoggerProvider;
import app.messages.LoadingMessage;
import connection.ConnectionInfo;
import analytics.AppConstants;
import codec.HexUtil;
import app.utils.AndroidUtils;
import app.bluetooth.BleTimeouts;
import mach.storage.MachCredentialsStorage;
import events.EventDispatcher;
import events.Listener;

import misarex.com.machremote.R;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * The connection handler receives unsolicited messages (message ID 0) and connection state
 * changes, while status observers receive LoadingMessage progress steps.
 */
public class BleMachConnection implements Transport {
    /**
     * Time allowed between connectGatt and the first onConnectionStateChange before
     * onConnectTimeout closes the GATT.
     */
    public static final Long CONNECT_TIMEOUT_MILLIS = 15000L;
    /**
     * Time allowed for onServicesDiscovered to arrive after discoverServices starts discovery.
     */
    public static final Long SERVICE_DISCOVERY_TIMEOUT_MILLIS = 5000L;
    /**
     * Time allowed for the client ID notification to arrive after the ID request is written.
     */
    public static final Long CLIENT_ID_TIMEOUT_MILLIS = 10000L;
    /**
     * Client Characteristic Configuration descriptor; subscribeToCharacteristic writes it to
     * enable notifications or indications on each characteristic.
     */
    private final UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothLeScanner;
    /**
     * Receives assembled unsolicited messages and connection state changes; while null, those
     * events are only logged or dropped.
     */
    private ByteEventListener connectionHandler;

    /**
     * These threads run the four worker runnables below; startWorkers creates them and
     * disconnectGatt2 interrupts them and sets them to null.
     */
    private Thread machMessageThread;
    private Thread receivedMessagesThread;
    private Thread pingPongThread;
    private Thread writeTaskThread;

    private MachMessageProcessor machMessageProcessor;
    private ReceivedMessagesProcessor receivedMessagesProcessor;
    private PingPongProcessor pingPongProcessor;
    private WriteTaskQueue writeTaskQueue;

    /**
     * Time of the last assembled message or PONG; sendPing disconnects when it is more than 70
     * seconds old.
     */
    private long lastCommunicationMillis = 0;
    /**
     * One-byte ID assigned by MACH in the client ID response. Until it is set, send drops requests
     * and handleNotification ignores data and ping-pong chunks.
     */
    private Byte clientId = null;
    private final Object deviceLock = new Object();
    private final Object pingLock = new Object();
    /**
     * Counts failed connection attempts; while it is above zero, startScan2 skips the cached
     * device and scans instead. It is reset to 0 once services are found.
     */
    private final AtomicInteger failureCount = new AtomicInteger(0);
    private final AtomicBoolean scanning = new AtomicBoolean(false);
    /**
     * connected becomes true only in onConnectSuccess at the end of the handshake, and connecting
     * stays true from connectToDevice until success or teardown. Together they block a second
     * connect and a repeated start2.
     */
    private final AtomicBoolean connected = new AtomicBoolean(false);
    private final AtomicBoolean connecting = new AtomicBoolean(false);
    private final AtomicBoolean started = new AtomicBoolean(false);

    /**
     * Source of request message IDs; nextMessageId keeps them in range.
     */
    private final AtomicInteger messageIdCounter = new AtomicInteger(1);
    /**
     * Posts work to the main thread; disconnect removes everything still queued on it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicBoolean ready = new AtomicBoolean(false);

    /**
     * Response callbacks keyed by message ID. send adds them, and a response, a message timeout or
     * teardown removes them.
     */
    private final ConcurrentHashMap<Short, Callback<byte[]>> pendingRequests = new ConcurrentHashMap<>();
    private final BleScanCallback scanCallback = new BleScanCallback();
    /**
     * Single thread that runs the periodic sendPing.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private final MachApp app;
    private final Context context;
    private final String machId;
    private final String localDeviceId;
    /**
     * Runs the connect, discovery, MTU, client ID and per-message timeouts as Cancellable tasks.
     */
    private final Scheduler taskScheduler;
    private final Logger2 logger;
    /**
     * Set in onServicesDiscovered; request chunks go out on txCharacteristic and pings on
     * pingPongCharacteristic.
     */
    private BluetoothGattCharacteristic txCharacteristic = null;
    private BluetoothGattCharacteristic pingPongCharacteristic = null;
    private BluetoothDevice device = null;
    private BluetoothGatt gatt = null;
    private ScheduledFuture<?> pingFuture = null;
    private Cancellable connectTimeoutTask = null;
    private Cancellable serviceDiscoveryTimeoutTask = null;
    private Cancellable clientIdTimeoutTask = null;
    /**
     * Payload size derived in onMtuChanged, or 182 when the request fails or times out. Null means
     * not yet negotiated, which onMtuTimeout and negotiateMtu check.
     */
    private Integer mtu = null;
    private Cancellable mtuTimeoutTask = null;
    private final String machAddress;
    /**
     * Start of the current connect attempt, used for duration logs; teardown sets it back to null.
     */
    private Long connectStartMillis = null;
    /**
     * Holds credentials per machId that are pushed to MACH once after the handshake and then
     * deleted.
     */
    private final MachCredentialsStorage credentialStore;
    private final EventDispatcher<LoadingMessage, Listener<LoadingMessage>> statusPublisher;

    public BleMachConnection(MachApp app, Context context, String machId, String machAddress) {
        this.app = app;
        this.context = context;
        this.machId = machId;
        // sendClientIdRequest writes this ID, and handleClientIdResponse must see it echoed back
        // before it accepts the client ID.
        this.localDeviceId = AndroidUtils.getAndroidId(context);
        this.taskScheduler = new Scheduler();
        this.machAddress = machAddress;
        this.credentialStore = new MachCredentialsStorage(context);

        LogcatLoggerFactory logF = new LogcatLoggerFactory();
        this.logger = LoggerProvider.loggerFor(BleMachConnection.class);

        this.statusPublisher = new EventDispatcher<>(logF);
    }

    /**
     * Fired by taskScheduler when no connection state change arrived within
     * CONNECT_TIMEOUT_MILLIS; tears down the current GATT.
     */
    private void onConnectTimeout() {
        logger.warn("Connection timeout reached. Connection state did not change in {} millis. Calling disconnectGatt().", CONNECT_TIMEOUT_MILLIS);
        disconnectGatt2(gatt);
    }

    /**
     * Runs on the main thread after tryConnectDevice. Stops scanning, replaces any previous GATT
     * with a new connection and arms the connect timeout, which onConnectionStateChange cancels.
     */
    private void connectToDevice(BluetoothDevice device) {
        stopScan();

        connecting.set(true);
        // The field tracks only one GATT object, so an older one is closed before it is replaced.
        if (gatt != null) {
            gatt.close();
        }

        // With autoConnect false this is a direct connection attempt; the outcome arrives in
        // gattCallback.onConnectionStateChange.
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_AUTO);

        connectStartMillis = System.currentTimeMillis();

        // Cancelling the old timer keeps a timeout from an earlier attempt from closing this new
        // GATT.
        if (connectTimeoutTask != null) {
            connectTimeoutTask.cancel();
        }

        connectTimeoutTask = taskScheduler.schedule(this::onConnectTimeout, CONNECT_TIMEOUT_MILLIS);
    }

    private void onServiceDiscoveryTimeout(BluetoothGatt gatt) {
        logger.warn("Services discovery did not finish in {} millis. Calling disconnectGatt().", SERVICE_DISCOVERY_TIMEOUT_MILLIS);
        disconnectGatt2(gatt);
    }

    /**
     * Arms the discovery timeout before discovery starts, so the timer already exists when
     * onServicesDiscovered cancels it. If the start call returns false, the timer is dropped and
     * the GATT is closed at once.
     */
    private void discoverServices(BluetoothGatt gatt) {
        if (serviceDiscoveryTimeoutTask != null) {
            serviceDiscoveryTimeoutTask.cancel();
            serviceDiscoveryTimeoutTask = null;
        }

        serviceDiscoveryTimeoutTask = taskScheduler.schedule(() -> onServiceDiscoveryTimeout(gatt), SERVICE_DISCOVERY_TIMEOUT_MILLIS);

        boolean result = gatt.discoverServices();

        logger.debug("Services discovery started with result: {} at {}.", result, System.currentTimeMillis());

        if (!result) {
            serviceDiscoveryTimeoutTask.cancel();
            serviceDiscoveryTimeoutTask = null;
            logger.trace("Service discovery start failed! Calling disconnectGatt().");
            disconnectGatt2(gatt);
        }
    }

    /**
     * Receives the GATT events that drive the handshake and the data flow; each handshake step
     * continues from one of these callbacks.
     */
    @SuppressLint("MissingPermission")
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        // Callback used before API 33, where the value is read from the characteristic; on newer
        // versions the overload that passes the value is used. Both overloads end in
        // handleNotification.
        @Deprecated
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            if (characteristic == null) {
                return;
            }
            final byte[] value = characteristic.getValue();
            handleNotification(characteristic, value);
        }

        // A write completion releases WriteTaskQueue, so it can run the next task without waiting
        // out the full time of the current one.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            writeTaskQueue.wakeCurrentTask();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic, byte[] value) {
            handleNotification(characteristic, value);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            double duration = System.currentTimeMillis() - connectStartMillis;
            logger.debug("Connection state changed in Android to: {}. It took: {} millis.", status == BluetoothGatt.GATT_SUCCESS, duration);

            if (connectTimeoutTask != null) {
                logger.debug("Connection state changed, cancelling connect timeout task.");
                connectTimeoutTask.cancel();
                connectTimeoutTask = null;
            }

            // On success the device is stored in app, so a later startScan2 can reconnect without
            // scanning. MTU negotiation begins 500 ms later on the main thread.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    app.setBluetoothDevice(device);

                    logger.debug("Connection to BLE device established. Continue with MTU change and service discovery.");
                    mainHandler.postDelayed(() -> negotiateMtuLater(gatt), 500);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    logger.debug("BLE device disconnected. Disconnecting GATT and firing connection change event.");
                    disconnectGatt2(gatt);
                } else {
                    logger.debug("Connecting or disconnecting BLE device.");
                }
            } else {
                // Any non-success status counts as a failed attempt, so the next startScan2 scans
                // instead of reusing the cached device.
                logger.debug("Connection change, but GATT was not successful. Disconnecting GATT.");
                failureCount.incrementAndGet();
                disconnectGatt2(gatt);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            writeTaskQueue.wakeCurrentTask();
        }

        // Turns the negotiated ATT MTU into a payload size and moves on to service discovery.
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            logger.debug("onMtuChanged: " + mtu);

            // Cancelling the MTU timer here keeps onMtuTimeout from firing after the MTU is
            // already known.
            if (mtuTimeoutTask != null) {
                mtuTimeoutTask.cancel();
                mtuTimeoutTask = null;
            }
            // Subtracts the 3-byte ATT header, maps 517 to 512, and then caps the result at 182:
            // 517 gives 182, 185 gives 182 and 23 gives 20.
            BleMachConnection.this.mtu = (mtu == 517 ? 512 : (mtu - 3));

            if (BleMachConnection.this.mtu > 182) {
                BleMachConnection.this.mtu = 182;
            }

            logger.debug("Updated MTU to " + BleMachConnection.this.mtu + " bytes.");
            requestServiceDiscovery(gatt);
        }

        // Checks the discovered services, subscribes to notifications, picks the three needed
        // characteristics, starts the processors and queues the client ID request.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (serviceDiscoveryTimeoutTask != null) {
                logger.debug("Service discovery finished with status {} at {}.", status, System.currentTimeMillis());
                serviceDiscoveryTimeoutTask.cancel();
                serviceDiscoveryTimeoutTask = null;
            }

            if (status != BluetoothGatt.GATT_SUCCESS) {
                logger.debug("Discovering services failed. Disconnecting GATT now.");
                disconnectGatt2(gatt);
                return;
            }

            List<BluetoothGattService> serviceList = gatt.getServices();
            logger.debug("Discovered {} services.", serviceList.size());

            // An empty service list counts as a failure, like a bad connection status, so the next
            // attempt scans rather than reusing the cached device.
            if(serviceList.size() == 0){
                logger.debug("No BLE services were discovered. MACH BLE probably not running. Disconnecting GATT now.");
                disconnectGatt2(gatt);
                failureCount.incrementAndGet();
                return;
            }
            // Reached only with a non-empty service list; resetting the count makes the next
            // startScan2 try the cached device first.
            failureCount.set(0);

            showStatus(R.string.comm_msg_connecting_bt);

            BluetoothGattService myService = null;

            for (BluetoothGattService bluetoothGattService : serviceList) {
                // The main service is matched by a UUID prefix, and the first match wins.
                if(bluetoothGattService != null && bluetoothGattService.getUuid() != null && bluetoothGattService.getUuid().toString().contains("13333333-3333-3333-3333")){
                    logger.debug("Found main service: " + bluetoothGattService.getUuid().toString());

                    myService = bluetoothGattService;
                    break;
                }
            }

            if (myService == null) {
                logger.trace("onServicesDiscovered() but service we are searching for was not found!");
                disconnectGatt2(gatt);
                return;
            }

            logger.debug("what is this service? " + myService.getUuid().toString());

            List<BluetoothGattCharacteristic> characteristics = myService.getCharacteristics();

            // It's not only the first characteristic, it looks like all of this characteristics
            //  need to have Descriptor 2902 writen for them (enabling them)

            for (BluetoothGattCharacteristic ch : characteristics) {
                logger.debug("Subscribing to characteristic {}.", ch.getUuid().toString());

                // Each subscription queues its descriptor write on WriteTaskQueue with a 500 ms
                // pause after it. The queue is first in, first out, so all of them run before the
                // client ID request queued below.
                subscribeToCharacteristic(ch, gatt);
            }

            logger.debug("Subscribing to characteristics finished.");

            // Each characteristic is looked up by its full UUID: the one ending in 002 carries
            // request chunks, 006 carries pings and 004 receives the client ID request.
            txCharacteristic = myService.getCharacteristic(UUID.fromString("13333333-3333-3333-3333-333333333002"));
            pingPongCharacteristic = myService.getCharacteristic(UUID.fromString("13333333-3333-3333-3333-333333333006"));
            BluetoothGattCharacteristic idChar = myService.getCharacteristic(UUID.fromString("13333333-3333-3333-3333-333333333004"));

            // All three characteristics are required, and a missing one ends the attempt.
            if ((txCharacteristic == null) || (pingPongCharacteristic == null) || (idChar == null)) {
                if(txCharacteristic == null){
                    logger.trace("txGattCharacteristic is null, disconnecting!");
                }
                if(pingPongCharacteristic == null){
                    logger.trace("pingPongTxCharacteristic is null, disconnecting!");
                }
                if(idChar == null){
                    logger.trace("idChar is null, disconnecting!");
                }

                disconnectGatt2(gatt);
                return;
            }

            txCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            pingPongCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

            // The processors start only here, after the subscriptions are queued; each one clears
            // anything left in its queue before it accepts new work.
            pingPongProcessor.start4();
            machMessageProcessor.start3();
            receivedMessagesProcessor.start5();

            // The request runs as soon as the queue takes it, and the queue then pauses up to 500
            // ms before the next task.
            writeTaskQueue.enqueueDelayedTask(() -> sendClientIdLater(idChar, gatt), 500);
        }

        // Routes a notification by characteristic UUID: the one ending in 005 carries the client
        // ID response, 003 carries data chunks and 007 carries ping-pong chunks.
        private void handleNotification(BluetoothGattCharacteristic characteristic, byte[] value) {
            String uuid = characteristic.getUuid().toString();

            switch (uuid){
                case "13333333-3333-3333-3333-333333333005":
                    // An empty array means the payload was not in X#Y form, and the attempt ends.
                    String[] idData = splitClientIdResponse(value);

                    if(idData.length > 0) {
                        // A response carrying another device's ID returns false and is ignored,
                        // leaving the client ID timeout running.
                        if(handleClientIdResponse(idData)){
                            if(clientIdTimeoutTask != null){
                                clientIdTimeoutTask.cancel();
                                clientIdTimeoutTask = null;
                            }

                            // onBluetoothConnected runs on the main thread only after clientId is
                            // set.
                            mainHandler.post(this::runOnConnected);
                        }
                    } else {
                        logger.trace("Error extracting requested client ID.");
                        disconnectGatt2(gatt);
                    }
                    break;

                case "13333333-3333-3333-3333-333333333003":
                    // Only chunks whose first byte equals this client's ID are passed on; chunks
                    // for other clients are dropped.
                    if(clientId != null && value.length > 0 && (value[0] == clientId)) {
                        receivedMessagesProcessor.addChunk(value);
                    }
                    break;

                case "13333333-3333-3333-3333-333333333007":
                    // Ping-pong chunks are also accepted when their first byte is 0.
                    if (clientId != null && value.length > 0 && ((value[0] == clientId) || (value[0] == 0))) {
                        pingPongProcessor.addChunk(value);
                    }
                    break;

                default:
                    logger.debug("Received unknown characteristic UUID: {}.", characteristic.getUuid());
            }
        }

        private void runOnConnected() {
            onBluetoothConnected();
        }

        private void negotiateMtuLater(BluetoothGatt gatt) {
            negotiateMtu(gatt);
        }

        private void sendClientIdLater(BluetoothGattCharacteristic idChar, BluetoothGatt gatt) {
            sendClientIdRequest(idChar, gatt);
        }
    };

    /**
     * Writes the CCC descriptor value, using the API 33 call that returns a status code or the
     * older call that returns a boolean. A write that fails to start is only logged, and the
     * connection continues.
     */
    private void writeDescriptorValue(BluetoothGattDescriptor descriptor, byte[] value, BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
        boolean isWriting;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int status = this.gatt.writeDescriptor(descriptor, value);
            isWriting = (status == BluetoothStatusCodes.SUCCESS);
        } else {
            descriptor.setValue(value);
            isWriting = gatt.writeDescriptor(descriptor);
        }

        if(!isWriting){
            logger.debug("Writing to descriptor for characteristic: {} failed.", ch.getUuid());
        }
    }

    /**
     * Runs every 30 s on scheduler. It queues a PING with message ID 0 on the ping-pong
     * characteristic and then checks how long MACH has been silent.
     */
    private void sendPing() {
        logger.errorArgs("Sending PING, clientId: {}", clientId);
        enqueueMessage(pingPongCharacteristic, new BleMessageAssembler(clientId, (short) 0, BleMessageAssembler.PING));

        // Whole seconds since the last message or PONG. Integer division means 70.9 s gives 70 and
        // keeps the link, while 71.2 s gives 71 and disconnects.
        long sinceLast = (System.currentTimeMillis() - lastCommunicationMillis) / 1000;
        logger.errorArgs("Last communication with MACH was {}s ago", sinceLast);
        if (sinceLast > 70) {
            disconnect();
        }
    }

    /**
     * Used by write tasks from enqueueMessage. It rechecks gatt because teardown may clear it
     * between queuing a task and running it.
     */
    private void writeCharacteristicValue(BluetoothGattCharacteristic characteristic, byte[] value) {
        if(gatt == null){
            logger.info("GATT is no longer available for writing: {}", characteristic);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeCharacteristic(characteristic, value, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        } else {
            characteristic.setValue(value);
            gatt.writeCharacteristic(characteristic);
        }
    }

    /**
     * Thread body that rebuilds messages from data chunks in arrival order. Each finished message
     * goes either to the connection handler or to the pending request with the same ID.
     */
    private class ReceivedMessagesProcessor implements Runnable {
        /**
         * Filled by the GATT callback through addChunk and drained by run.
         */
        private final LinkedBlockingDeque<byte[]> chunks = new LinkedBlockingDeque<>();
        private final AtomicBoolean running = new AtomicBoolean(true);
        /**
         * Stays false until start5 runs in onServicesDiscovered, so no chunk is taken before then.
         */
        private final AtomicBoolean enabled = new AtomicBoolean(false);
        private final AtomicBoolean assembling = new AtomicBoolean(false);
        /**
         * Assembler for the message in progress; it is null between messages.
         */
        private BleMessageAssembler assembler = null;

        private void clearChunks() {
            chunks.clear();
        }

        void addChunk(byte[] data) {
            chunks.add(data);
        }

        /**
         * Drops chunks left over from earlier use before it accepts new ones.
         */
        void start5() {
            clearChunks();
            enabled.set(true);
        }

        /**
         * Completes and removes the callback that send registered for this ID, so each response
         * reaches its callback at most once.
         */
        private void dispatchResponse(short messageId, byte[] content) {
            if (pendingRequests.containsKey(messageId)) {
                Callback<byte[]> handler = pendingRequests.remove(messageId);

                if (handler != null) {
                    // The first two bytes carry the response status code.
                    ByteBuffer responseBuffer = ByteBuffer.wrap(content, 0, 2);
                    // ByteBuffer reads big-endian. Leading bytes 0x00 0xC8 give 200 and success,
                    // while 0x01 0x94 give 404 and an error.
                    short responseCode = responseBuffer.getShort();
                    boolean success = (200 <= responseCode && responseCode < 300);

                    if (success) {
                        // On success the two status bytes are stripped, so a 5-byte content passes
                        // 3 bytes to onSuccess.
                        byte[] responseData = new byte[content.length - 2];
                        System.arraycopy(content, 2, responseData, 0, responseData.length);
                        handler.onSuccess(responseData);
                    } else {
                        logger.warn("Received BLE status error code: {}, message: {}", responseCode, HexUtil.toHexString(content));
                        handler.onError(new BluetoothRequestFailedException(responseCode));
                    }
                }
            } else {
                // A response whose id has no pending request, including one that already timed
                // out, tears the whole connection down through disconnect().
                logger.warn("Missing ID: {} in requestMap!", messageId);
                disconnect();
            }
        }


        @Override
        public void run() {
            while (running.get()) {
                if (enabled.get()) {
                    try {
                        // take blocks until a chunk arrives; disconnectGatt2 interrupts the thread
                        // to release it.
                        byte[] chunk = chunks.take();

                        // A new assembler is built from the first chunk. If parsing fails,
                        // assembler stays null and the next chunk is treated as a first chunk
                        // again.
                        if (assembler == null) {
                            try {
                                assembler = new BleMessageAssembler(chunk, logger);
                            } catch (IllegalAccessException | IOException | IllegalArgumentException e) {
                                logger.error("Error parsing BT message.", e);
                            }
                            assembling.set(true);
                        } else if (assembling.get()) {
                            try {
                                assembler.addChunk(chunk);
                            } catch (IllegalAccessException | IOException | IllegalArgumentException e) {
                                logger.error("Error parsing BT message chunk.", e);
                            }
                        }

                        // A single-chunk message is already complete right after construction.
                        if ((assembler != null) && assembler.isComplete()) {
                            short messageId = assembler.getMessageId();
                            byte[] content = assembler.getContent();

                            // Any complete message counts as contact for the ping check in
                            // sendPing.
                            BleMachConnection.this.lastCommunicationMillis = System.currentTimeMillis();

                            // Message ID 0 marks an unsolicited message from MACH, which goes to
                            // the connection handler instead of a pending request.
                            if (messageId == (short) 0) {
                                if (BleMachConnection.this.connectionHandler != null) {
                                    BleMachConnection.this.connectionHandler.onEvent("", content);
                                }
                            } else {
                                dispatchResponse(messageId, content);
                            }

                            assembling.set(false);
                            assembler = null;
                        }
                    } catch (InterruptedException e) {
                        logger.debug("Interrupted exception in ReceivedMessagesProcessor. Probably due to BLE comm shutdown.");
                    }
                }
            }
        }

        /**
         * Stops the loop; a thread blocked in take also needs the interrupt from disconnectGatt2.
         */
        public void shutdown() {
            enabled.set(false);
            running.set(false);
            clearChunks();
        }
    }

    private void onClientIdTimeout(BluetoothGatt gatt) {
        logger.warn("No ID received from MACH in {} millis. Calling disconnectGatt() now.", CLIENT_ID_TIMEOUT_MILLIS);
        disconnectGatt2(gatt);
    }

    /**
     * Writes this device's ID to the ID characteristic and arms CLIENT_ID_TIMEOUT_MILLIS. The
     * answer arrives as a notification on the characteristic ending in 005 and is handled in
     * handleNotification.
     */
    private void sendClientIdRequest(BluetoothGattCharacteristic idChar, final BluetoothGatt gatt) {
        logger.debug("Sending client ID request for device: {} at {}.", localDeviceId, System.currentTimeMillis());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            //noinspection ResultOfMethodCallIgnored
            gatt.writeCharacteristic(idChar, localDeviceId.getBytes(), BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        } else {
            idChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            idChar.setValue(localDeviceId);

            //noinspection ResultOfMethodCallIgnored
            gatt.writeCharacteristic(idChar);
        }

        // Replaces any earlier timer, so only the latest request can time out.
        if (clientIdTimeoutTask != null) {
            clientIdTimeoutTask.cancel();
        }

        clientIdTimeoutTask = taskScheduler.schedule(() -> onClientIdTimeout(gatt), CLIENT_ID_TIMEOUT_MILLIS);
    }

    /**
     * Falls back to 182 and continues with service discovery only when onMtuChanged has not set
     * mtu yet.
     */
    private void onMtuTimeout(BluetoothGatt gatt) {
        if(mtu == null){
            logger.debug("MTU update did not succeed in " + BleTimeouts.MTU_TIMEOUT_MILLIS + " millis. ");
            mtu = 182;
            requestServiceDiscovery(gatt);
        }
    }

    /**
     * Runs as a WriteTaskQueue task. It arms the MTU timeout and asks for 517; a request that
     * cannot start falls back to 182 and goes straight to service discovery, while a started one
     * continues in onMtuChanged or onMtuTimeout.
     */
    @SuppressLint("MissingPermission")
    private void requestMtu(BluetoothGatt gatt) {
        if (mtuTimeoutTask != null) {
            mtuTimeoutTask.cancel();
        }

        mtuTimeoutTask = taskScheduler.schedule(() -> onMtuTimeout(gatt), BleTimeouts.MTU_TIMEOUT_MILLIS);

        // maximum single chunk is 512 bytes, if ATT_MTU is bigger according to specification we need to split
        // these packets into multiple chunks.
        logger.debug("Requesting higher MTU now.");

        boolean result = false;

        if (gatt != null) {
            result = gatt.requestMtu(517);
        }

        logger.debug("Result of setting higher MTU: " + result);

        if (!result) {
            logger.debug("Setting MTU failed, result = FALSE!");

            if (mtuTimeoutTask != null) {
                mtuTimeoutTask.cancel();
                mtuTimeoutTask = null;
            }

            mtu = 182;
            requestServiceDiscovery(gatt);
        }
    }

    /**
     * Skips a second negotiation when an MTU above 20 is known and discovery is already running;
     * otherwise it queues requestMtu, which runs when the queue takes it.
     */
    @SuppressLint("MissingPermission")
    private void negotiateMtu(BluetoothGatt gatt) {
        if(mtu != null && mtu > 20 && serviceDiscoveryTimeoutTask != null){
            logger.errorArgs("MTU already negotiated, service discovery in progress...");
            return;
        }

        writeTaskQueue.enqueueDelayedTask(() -> requestMtu(gatt), 500);
    }

    /**
     * Cancels an earlier timer and resets the contact time, so the first check measures from now
     * rather than from an old message.
     */
    private void startPingTimer() {
        synchronized (pingLock) {
            if (pingFuture != null) {
                pingFuture.cancel(false);
            }
        }

        lastCommunicationMillis = System.currentTimeMillis();
        // The first ping goes out after 30 s, then one every 30 s.
        pingFuture = scheduler.scheduleAtFixedRate(this::sendPing, 30000, 30000, TimeUnit.MILLISECONDS);
    }

    /**
     * Queues each chunk of the message as a separate write task; each waits up to 5000 ms for its
     * write callback before the next chunk runs.
     */
    @SuppressLint("MissingPermission")
    private void enqueueMessage(BluetoothGattCharacteristic tx, BleMessageAssembler message) {
        if (tx == null) {
            logger.info("BLE Characteristics null while trying to write: {}");
            return;
        }

        if (gatt == null) {
            logger.info("BLE GATT null while trying to write: {}", tx);
            return;
        }

        List<byte[]> chunks = message.getChunks();

        for (byte[] chunk : chunks) {
            writeTaskQueue.enqueueTask(() -> writeCharacteristicValue(tx, chunk));
        }
    }

    /**
     * Thread body that takes outgoing requests in order, queues their chunks for writing and arms
     * a per-message timeout that fails the pending callback.
     */
    private class MachMessageProcessor implements Runnable {
        private final LinkedBlockingDeque<BleMessageAssembler> outgoing = new LinkedBlockingDeque<>();
        private final ConcurrentLinkedQueue<Cancellable> timeouts = new ConcurrentLinkedQueue<>();
        private volatile AtomicBoolean running = new AtomicBoolean(true);
        private volatile AtomicBoolean enabled = new AtomicBoolean(false);

        private void clearQueue() {
            outgoing.clear();
        }

        private void cancelTimeouts() {
            for (Cancellable timeout : timeouts) {
                timeout.cancel();
            }
            timeouts.clear();
        }

        /**
         * Writes to txCharacteristic and does nothing when teardown has already cleared gatt or
         * the characteristic.
         */
        private void writeChunk(byte[] chunk) {
            if(gatt == null || txCharacteristic == null){
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                //noinspection ResultOfMethodCallIgnored
                gatt.writeCharacteristic(txCharacteristic, chunk, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            } else {
                txCharacteristic.setValue(chunk);

                //noinspection ResultOfMethodCallIgnored
                gatt.writeCharacteristic(txCharacteristic);
            }
        }

        /**
         * Fails the pending callback for this ID with AsyncTimeoutException. If a response already
         * removed the entry, nothing happens.
         */
        private void onMessageTimeout(short messageId) {
            if (!enabled.get()) {
                return;
            }
            if (!pendingRequests.containsKey(messageId)) {
                return;
            }

            Callback<byte[]> handler = pendingRequests.remove(messageId);

            if (handler != null) {
                handler.onError(new AsyncTimeoutException("Request for message ID: " + messageId + " timed out!"));
            }
        }

        void enqueue(BleMessageAssembler message) {
            outgoing.add(message);
        }

        void start3() {
            clearQueue();
            enabled.set(true);
        }

        @SuppressLint("MissingPermission")
        @Override
        public void run() {
            while (running.get()) {
                if (enabled.get()) {
                    try {
                        final BleMessageAssembler message = outgoing.take();
                        final short messageId = message.getMessageId();

                        // All chunks of one request are queued before the next request is taken.
                        for (byte[] bytes : message.getChunks()) {
                            writeTaskQueue.enqueueTask(() -> writeChunk(bytes));
                        }

                        // The default response timeout is 45 s. The message's timestamp field, set
                        // by send from its timestamp argument, overrides it, so send(bytes,
                        // 10000L, cb) times out after 10 s.
                        long timeout = 45000;
                        Long longTimeout = message.getTimestamp();

                        if (longTimeout != null) {
                            timeout = longTimeout;
                        }

                        // The timer starts once the chunks are queued, not once they are written.
                        Cancellable timeoutTask = taskScheduler.schedule(() -> onMessageTimeout(messageId), timeout);
                        timeouts.add(timeoutTask);
                    } catch (InterruptedException e) {
                        logger.debug("Interrupted exception in MachMessageProcessor. Probably due to BLE comm shutdown.");
                    }
                }
            }
        }

        public void shutdown() {
            enabled.set(false);
            running.set(false);
            clearQueue();
            cancelTimeouts();
        }
    }

    /**
     * Thread body for ping-pong chunks, each parsed as one whole message: PONG refreshes the
     * contact time and DISCONNECT tears the link down.
     */
    private class PingPongProcessor implements Runnable {
        private final LinkedBlockingDeque<byte[]> incoming = new LinkedBlockingDeque<>();
        private final ConcurrentLinkedQueue<Cancellable> timeouts = new ConcurrentLinkedQueue<>();
        private final AtomicBoolean running = new AtomicBoolean(true);
        private final AtomicBoolean enabled = new AtomicBoolean(false);

        private void clearChunks() {
            incoming.clear();
        }

        private void cancelTimeouts() {
            for (Cancellable timeout : timeouts) {
                timeout.cancel();
            }
            timeouts.clear();
        }

        void addChunk(byte[] data) {
            incoming.add(data);
        }

        void start4() {
            clearChunks();
            enabled.set(true);
        }

        @Override
        public void run() {
            while (running.get()) {
                if (enabled.get()) {
                    try {
                        byte[] chunk = incoming.take();
                        BleMessageAssembler message = new BleMessageAssembler(chunk, logger);

                        // An incomplete message is dropped, because ping-pong messages are not
                        // assembled across chunks.
                        if (!message.isComplete()) {
                            logger.trace("PingPong message is not complete!");
                            continue;
                        }

                        byte[] bytes = message.getContent();
                        byte senderClientId = message.getClientId();

                        // Contents are compared byte by byte against the PONG and DISCONNECT
                        // constants; any other content is ignored.
                        if (Arrays.equals(bytes, BleMessageAssembler.PONG)) {
                            logger.errorArgs("PING -> PONG received");
                            lastCommunicationMillis = System.currentTimeMillis();
                        } else if (Arrays.equals(bytes, BleMessageAssembler.DISCONNECT)) {
                            disconnect();
                        }
                    } catch (IOException | IllegalAccessException | IllegalArgumentException e) {
                        logger.error("Error creating message.", e);
                    } catch (InterruptedException e) {
                        logger.debug("Interrupted exception. Probably due to BLE comm shutdown.");
                    }
                }
            }
        }

        public void shutdown() {
            enabled.set(false);
            running.set(false);
            clearChunks();
            cancelTimeouts();
        }
    }

    // Runs GATT operations one at a time; each waits for its write callback or its timeout.
    private class WriteTaskQueue implements Runnable {
        private final AtomicBoolean running = new AtomicBoolean(true);
        private final LinkedBlockingDeque<TimedTask> queue = new LinkedBlockingDeque<>();
        /**
         * Task being run or waited on; wakeCurrentTask notifies it.
         */
        private TimedTask currentTask = null;

        /**
         * A normal write waits up to 5000 ms after it runs.
         */
        private void enqueueTask(Runnable runnable) {
            TimedTask task = new TimedTask(runnable, 5000);
            queue.add(task);
        }

        /**
         * The millis are a pause after the runnable runs, not before it: the task runs as soon as
         * it is taken, and the queue then waits up to millis unless a write callback wakes it.
         */
        private void enqueueDelayedTask(Runnable runnable, int millis) {
            TimedTask task = new TimedTask(runnable, millis);
            queue.add(task);
        }

        /**
         * Called from onCharacteristicWrite and onDescriptorWrite to end the wait early.
         */
        private void wakeCurrentTask() {
            TimedTask task = currentTask;
            if (task != null) {
                synchronized (task) {
                    task.notify();
                }
            }
        }

        /**
         * Clears queued tasks; a task that is already waiting ends with the thread interrupt from
         * disconnectGatt2.
         */
        private void shutdown() {
            running.set(false);
            queue.clear();
        }

        /**
         * Takes one task, runs it and waits before taking the next, so GATT operations queued here
         * go out one at a time.
         */
        @Override
        public void run() {
            while (running.get()) {
                try {
                    logger.errorArgs(" --- taking from queue --");
                    currentTask = queue.take();

                    logger.errorArgs(" --- taken from queue. T: {} --", currentTask.delayMillis);
                    // The runnable runs on this thread, so queued tasks never run concurrently
                    // with each other.
                    currentTask.getRunnable().run();

                    synchronized (currentTask) {
                        // Returns on notify or after delayMillis; an interrupt throws instead and
                        // ends this iteration.
                        currentTask.wait(currentTask.delayMillis);
                        currentTask = null;
                    }

                    logger.errorArgs(" --- free to write to BT --");
                } catch (InterruptedException e) {
                    logger.debug("Interrupted exception in WriteTaskQueue. Probably due to BLE comm shutdown.");
                }
            }
        }

        private class TimedTask {
            private final Runnable runnable;
            private final int delayMillis;

            TimedTask(Runnable runnable, int delayMillis) {
                this.runnable = runnable;
                this.delayMillis = delayMillis;
            }

            public Runnable getRunnable() {
                return runnable;
            }
        }
    }

    /**
     * Decodes the payload as a string and splits it on '#': "abc#7" gives ["abc", "7"], while
     * "abc" or "a#b#c" give an empty array.
     */
    private String[] splitClientIdResponse(byte[] value) {
        logger.debug("Called substringReceivedId().");
        String receivedCallbackId;

        try {
            receivedCallbackId = new String(value);
            String[] split = receivedCallbackId.split("#");

            if (split.length != 2) {
                logger.debug("Invalid client ID response: {}. It should be in format X#Y where X is phone ID and Y is clientID.", receivedCallbackId);
                return new String[0];
            }

            return split;
        } catch (Throwable th) {
            // An error while decoding also gives an empty array.
            logger.warn("Error extracting client ID from message: {}", HexUtil.toHexString(value));
        }

        return new String[0];
    }

    /**
     * Accepts the response only when the first part equals localDeviceId, then parses the second
     * part as a signed byte: "abc#7" with local ID "abc" sets clientId to 7.
     */
    private boolean handleClientIdResponse(String[] split) {
        String deviceId = split[0];
        if(deviceId.equals(localDeviceId)){
            clientId = Byte.parseByte(split[1]);

            logger.errorArgs("Extracted client ID from message. Client ID: {} at {}.", clientId, System.currentTimeMillis());
        } else {
            logger.errorArgs("Received deviceId: {} doesn't belong to this device: {}.", deviceId, localDeviceId);
            return false;
        }

        return true;
    }

    /**
     * Called for scan results and for the cached device; it does nothing while connected or
     * connecting.
     */
    @SuppressLint("MissingPermission")
    private boolean tryConnectDevice(BluetoothDevice btDevice) {
        logger.debug("Detected device {} while searching for device with ID {}.", btDevice.getAddress(), machAddress);
        if (!connected.get() && !connecting.get()) {
            // Both addresses are uppercased and stripped of colons before comparing, so
            // aa:bb:cc:dd:ee:ff matches AABBCCDDEEFF.
            String address = btDevice.getAddress().toUpperCase().replaceAll(":", "");
            String expectedAddress = machAddress.toUpperCase().replaceAll(":", "");

            if(address.equals(expectedAddress)){
                logger.debug("Found MACH that we want to connect to. Address: {}, establishing connection now.", address);
                showStatus(R.string.ble_scan_started);

                // onConnectionStateChange reads device later to store it in app.
                synchronized (deviceLock) {
                    device = btDevice;
                }

                // Returning true tells startScan2 that no scan is needed.
                mainHandler.post(() -> connectToDevice(btDevice));
                return true;
            }
        }

        return false;
    }

    /**
     * Results are already filtered by address in startScan2 and are checked again in
     * tryConnectDevice.
     */
    public class BleScanCallback extends android.bluetooth.le.ScanCallback {
        @Override
        public void onScanFailed(int errorCode) {
            logger.warn("Error while scanning for BLE devices: {}", errorCode);
            stopScan();
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            tryConnectDevice(result.getDevice());
        }
    }

    // Clears Android's cached GATT services through the hidden refresh() method.
    private void refreshServicesCache(BluetoothGatt gatt) {
        if (gatt != null) {
            try {
                gatt.getClass().getMethod("refresh").invoke(gatt);
            } catch (Exception ex) {
                logger.error("Error invoking refresh method for gatt.", ex);
            }
        } else {
            logger.trace("Cannot clear services cache, because GATT is null!");
        }
    }

    /**
     * Shared teardown for connect-step failures, their timeouts and disconnect. It closes the
     * given GATT, resets the flags, cancels the timers, drops pending callbacks, stops the four
     * workers and reports the disconnected state.
     */
    @SuppressLint("MissingPermission")
    private void disconnectGatt2(BluetoothGatt gatt) {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }

        // The field is cleared even when a different GATT object was passed in.
        this.gatt = null;
        connecting.set(false);
        connected.set(false);
        connectStartMillis = null;

        if(clientIdTimeoutTask != null){
            clientIdTimeoutTask.cancel();
        }

        if(serviceDiscoveryTimeoutTask != null){
            serviceDiscoveryTimeoutTask.cancel();
        }

        if(connectTimeoutTask != null){
            connectTimeoutTask.cancel();
        }

        synchronized (pingLock) {
            if (pingFuture != null) {
                pingFuture.cancel(false);
                pingFuture = null;
            }
        }

        // Cleared callbacks are never called, so a caller waiting on a response gets neither
        // success nor error.
        pendingRequests.clear();

        if (receivedMessagesProcessor != null) {
            receivedMessagesProcessor.shutdown();
        }

        if (machMessageProcessor != null) {
            machMessageProcessor.shutdown();
        }

        if(pingPongProcessor != null) {
            pingPongProcessor.shutdown();
        }

        if(writeTaskQueue != null) {
            writeTaskQueue.shutdown();
        }

        // Interrupting releases threads blocked in take or wait; shutdown alone ends a loop only
        // after its blocking call returns.
        if (receivedMessagesThread != null) {
            receivedMessagesThread.interrupt();
            receivedMessagesThread = null;
        }
        if (machMessageThread != null) {
            machMessageThread.interrupt();
            machMessageThread = null;
        }

        if (pingPongThread != null) {
            pingPongThread.interrupt();
            pingPongThread = null;
        }

        if (writeTaskThread != null) {
            writeTaskThread.interrupt();
            writeTaskThread = null;
        }

        // Setting started to false lets the next start2 create fresh workers.
        started.set(false);
        notifyConnectionState(false);
    }

    /**
     * Clears the cached service table first so discovery reads fresh services, then starts
     * discovery on the main thread.
     */
    @SuppressLint("MissingPermission")
    private void requestServiceDiscovery(final BluetoothGatt gatt) {
        logger.debug("Requesting BLE services discovery.");

        if (gatt == null) {
            logger.trace("Error discovering services... GATT is null!");
            return;
        }

        refreshServicesCache(gatt);

        mainHandler.post(() -> discoverServices(gatt));
    }

    /**
     * Enables local notification delivery and queues the CCC descriptor write. Notify is preferred
     * over indicate when both are supported, and characteristics without the descriptor or either
     * property are skipped.
     */
    @SuppressLint("MissingPermission")
    private void subscribeToCharacteristic(BluetoothGattCharacteristic characteristic, BluetoothGatt gatt) {
        if (characteristic == null) {
            logger.debug("Cannot subscribe to characteristic, because characteristic is null.");
            return;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(clientConfigUuid);

        if(descriptor == null){
            logger.debug("CCC descriptor for characteristic: {} is null. Cannot subscribe to characteristic.", characteristic.getUuid());
            return;
        }

        byte[] value;
        int properties = characteristic.getProperties();

        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        } else if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
            value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
        } else {
            logger.debug("Characteristic: {} does not have notify or indicate property. Nothing to do here.", characteristic.getUuid());
            return;
        }

        // This enables delivery on the phone side only; the queued descriptor write tells MACH to
        // send.
        boolean result = gatt.setCharacteristicNotification(descriptor.getCharacteristic(), true);

        if (!result) {
            logger.debug("Setting characteristic notification for: {} failed!", descriptor.getUuid());
            return;
        }

        writeTaskQueue.enqueueDelayedTask(() -> writeDescriptorValue(descriptor, value, gatt, characteristic), 500);
    }

    /**
     * Reports the state through the handler's onError with a null first argument.
     */
    private void notifyConnectionState(boolean isConnected) {
        if(connectionHandler != null){
            connectionHandler.onError(null, isConnected);
        } else {
            logger.debug("Received connection event: {}, while handler null.", isConnected);
        }
    }

    private void showStatus(int statusResourceId) {
        statusPublisher.dispatch(new LoadingMessage(statusResourceId));
    }

    /**
     * Last step of the handshake: marks the link connected, tells the handler and starts the ping
     * timer.
     */
    private void onConnectSuccess() {
        showStatus(R.string.comm_msg_bt_connect_success);
        connecting.set(false);
        connected.set(true);
        ready.set(true);
        notifyConnectionState(true);

        if(connectStartMillis != null){
            double duration = System.currentTimeMillis() - connectStartMillis;
            logger.debug("Connecting to MACH took: {} millis.", duration);
        }

        startPingTimer();
    }

    /**
     * Runs on the main thread once the client ID is set. Stored credentials, if any, are uploaded
     * first with a 10 s timeout and deleted locally only after MACH accepts them.
     */
    private void onBluetoothConnected() {
        logger.errorArgs("bluetooth connected, initiating handshake");
        showStatus(R.string.initializing_connection_procedure_mach_basic);

        logger.debug("Checking if MACH credentials are stored in the local database.");
        final JSONObject credentials = credentialStore.getCredentials(machId);

        if (credentials != null) {
            showStatus(R.string.comm_msg_init_sync);
            send(AppConstants.encodeJson(AppConstants.MessageType.PUT_CREDENTIALS, credentials), 10000L, new Callback<byte[]>() {
                @Override
                public void onSuccess(byte[] payload) {
                    credentialStore.deleteCredentials(machId);
                    onConnectSuccess();
                }

                @Override
                public void onError(Throwable th) {
                    logger.error("Error storing MACH credentials on MACH.", th);
                    notifyConnectionState(false);
                    disconnectGatt2(gatt);
                }
            });
        }else {
            onConnectSuccess();
        }
    }

    /**
     * Produces IDs from 2 to 32767 and never 0, which marks unsolicited messages. The first call
     * returns 2, and once the counter reaches Short.MAX_VALUE it is reset to 1, so the next ID is
     * 2 again.
     */
    private synchronized short nextMessageId() {
        if (messageIdCounter.get() >= Short.MAX_VALUE) {
            messageIdCounter.set(1);
        }

        return (short) messageIdCounter.incrementAndGet();
    }

    /**
     * Creates and starts the four worker threads once per connection cycle. They must exist before
     * connecting, because the GATT callbacks use writeTaskQueue and the processors.
     */
    private void startWorkers() {
        if(!started.get()){
            receivedMessagesProcessor = new ReceivedMessagesProcessor();
            receivedMessagesThread = new Thread(receivedMessagesProcessor);
            receivedMessagesThread.start();

            machMessageProcessor = new MachMessageProcessor();
            machMessageThread = new Thread(machMessageProcessor);
            machMessageThread.start();

            pingPongProcessor = new PingPongProcessor();
            pingPongThread = new Thread(pingPongProcessor);
            pingPongThread.start();

            writeTaskQueue = new WriteTaskQueue();
            writeTaskThread = new Thread(writeTaskQueue);
            writeTaskThread.start();
        }

        started.set(true);
    }

    /**
     * Checks the adapter and BLE support and enables the adapter if needed. It tries the cached
     * device when the last attempt did not fail, and otherwise starts a low-latency scan filtered
     * by machAddress that runs for 15 s.
     */
    @SuppressLint("MissingPermission")
    private void startScan2(ScanCallback scanCallback) {
        logger.errorArgs("Starting BLE scanner");

        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        if (bluetoothAdapter == null) {
            logger.trace("BLE adapter is null. Returning from method initConnectionProcedure().");
            showStatus(R.string.bluetooth_not_supported);
            return;
        }

        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showStatus(R.string.bluetooth_low_energy_not_supported);
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            scanning.set(false);

            // enable only starts turning the adapter on, so the method sleeps 1 s on the calling
            // thread before it goes on.
            boolean result = bluetoothAdapter.enable();
            if (!result) {
                logger.debug("BLE adapter is disabled. Cannot start scanning for BLE devices.");
                return;
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                return;
            }
        }

        if (connecting.get()) {
            logger.errorArgs("Already connecting to BLE device. Returning from method startScan().");
            return;
        }

        // failureCount is 0 after a successful discovery, so the cached device is reconnected
        // directly; after a failed attempt a fresh scan is used.
        if(failureCount.get() < 1){
            BluetoothDevice arcDevice = app.getBluetoothDevice();

            if (arcDevice != null) {
                if (tryConnectDevice(arcDevice)) {
                    return;
                }
            }
        }

        if (bluetoothLeScanner == null) {
            bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        }

        if (bluetoothLeScanner == null) {
            logger.trace("BLE scanner null. Returning from startScan().");
            return;
        }

        if (scanning.get()) {
            logger.errorArgs("Already scanning for BLE devices. Returning from initConnectionProcedure().");
            return;
        }

        try {
            bluetoothLeScanner.flushPendingScanResults(scanCallback);

            List<ScanFilter> scanFilters = new ArrayList<>();
            ScanFilter machScanFilter = new ScanFilter.Builder().setDeviceAddress(machAddress).build();
            scanFilters.add(machScanFilter);

            ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0L).build();

            bluetoothLeScanner.startScan(scanFilters, scanSettings, scanCallback);
            scanning.set(true);
        } catch (Throwable th) {
            scanning.set(false);
            logger.error("Error flushing scan results and starting BLE scan.", th);
        }

        // The stop is scheduled even when the scan failed to start; disconnect removes this
        // pending stop.
        mainHandler.postDelayed(this::stopScan, 15000);
    }

    /**
     * Stops the scan if a scanner exists and always clears the scanning flag, even when stopping
     * throws.
     */
    @SuppressLint("MissingPermission")
    private void stopScan() {
        logger.errorArgs("Stopping BLE scanner.");
        try {
            if (bluetoothLeScanner != null) {
                bluetoothLeScanner.stopScan(scanCallback);
            }
        } catch (Throwable th) {
            logger.trace("Error stopping BLE scanner. This might happen when BT is turned OFF while scanning.");
        }

        scanning.set(false);
    }

    /**
     * Tears down the connection and always returns true. It removes every pending main-thread
     * callback, such as delayed MTU requests, connects and stopScan, and resets mtu so the next
     * connection negotiates again.
     */
    @Override
    public boolean disconnect() {
        logger.errorArgs("Disconnecting BLE");
        this.mainHandler.removeCallbacksAndMessages(null);
        this.mtu = null;

        stopScan();
        disconnectGatt2(gatt);
        ready.set(false);
        return true;
    }

    /**
     * True only after onConnectSuccess, not during the handshake.
     */
    @Override
    public boolean isAvailable() {
        return connected.get();
    }

    @Override
    public void addObserver(Listener<LoadingMessage> listener) {
        statusPublisher.addListener(listener);
    }

    @Override
    public void removeObserver(Listener<LoadingMessage> listener) {
        statusPublisher.removeListener(listener);
    }

    @Override
    public Transport.ConnectionType getType() {
        return Transport.ConnectionType.BLUETOOTH;
    }

    /**
     * Starts the workers and the scan only while neither connected nor connecting, so repeated
     * calls during a connect do nothing.
     */
    @Override
    public void start2() {
        if ((!connected.get()) && (!connecting.get())) {
            startWorkers();
            startScan2(scanCallback);
        }
    }

    @Override
    public ConnectionInfo.ConnectionState getState() {
        return new ConnectionInfo.ConnectionState(isAvailable(), "Bluetooth");
    }

    /**
     * Registers the responder under a new message ID before queuing, so even a fast response finds
     * it. The timestamp argument is the response timeout in milliseconds; without a client ID the
     * request is dropped and the responder is never called.
     */
    @Override
    public void send(byte[] bytes, Long timestamp, Callback<byte[]> responder) {
        if(clientId == null){
            logger.debug("send request arrived while client ID is null. ");
            return;
        }

        BleMessageAssembler message = new BleMessageAssembler(clientId, nextMessageId(), bytes, logger);

        if (timestamp != null) {
            message.setTimestamp(timestamp);
        }

        pendingRequests.put(message.getMessageId(), responder);
        machMessageProcessor.enqueue(message);
    }

    @Override
    public void clearListener() {
        connectionHandler = null;
    }

    @Override
    public void setListener(ByteEventListener connectionHandler) {
        this.connectionHandler = connectionHandler;
    }
}
