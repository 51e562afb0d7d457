package stubs.devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import ble.BleCommands;
import ble.BleUuids;
import device.dlp.Command;

/**
 * Stand-in for the IO board of a BASIC controller (real hardware the phone drives over BLE). It
 * is reached through Robolectric's BLE shadows: advertise() puts its advertisement in the default
 * adapter's LE scanner, and when the app opens a GATT connection to its device
 * (ShadowBluetoothDevice's connection interceptor) it offers the BASIC GATT layout of
 * ble.BleUuids / ble.BleCommands on the shadow GATT and answers through the app's GATT callback
 * from its own thread, as a radio would.
 * <ul>
 * <li>{1} written to IO_CHARACTERISTIC: notifies SENDER_ID_CHARACTERISTIC with the sender id it
 * assigns to the phone.</li>
 * <li>MUX frames written to TX_CHARACTERISTIC: a frame without SOH/EOT, with a bad header or payload CRC or
 * with another address than the assigned one is dropped. The DLP bytes of each module are
 * collected up to CR and each request {@code #id%len$cmd:base64\r} is answered in MUX frames on
 * RX_CHARACTERISTIC, from a plain byte store per bus and frame id: WRITE_LIN stores the data and
 * answers {@code !id%OK\r}; READ_LIN answers {@code #id%len$<response code>:base64\r} with what was
 * stored, or {@code !id%TO\r} when nothing was; a malformed request gets {@code !id%E1\r} and any
 * other command {@code !id%E2\r}.</li>
 * <li>Value-store requests written to OTHER_CHARACTERISTIC: answered with a status byte on
 * STORE_VALUE_CHARACTERISTIC, from a plain store of values by their two-byte key. A key alone reads
 * the value (status 7 followed by the value, or 3 when there is none); a key followed by a value
 * stores it (status 0 when it replaced one, 1 when it is new); anything shorter gets 4.</li>
 * <li>A new PIN written to BOOT_CHARACTERISTIC: six digits become the PIN the board pairs with,
 * answered with status 0 on PIN_CHARACTERISTIC; another length gets 2, other characters 3.</li>
 * <li>Reads of FIRMWARE_REVISION: answered with the revision given to setFirmwareRevision, or not
 * at all when none was given.</li>
 * <li>The BLE chip's Secure DFU service (SecureDfuTarget): a firmware it takes becomes the
 * revision it reports from the next connection on.</li>
 * </ul>
 * It does not emulate devices: putLinFrame puts what a device's LIN frame reads as into the store,
 * putValue fills the value store, getLinFrame reads the bus store. setAnswering(false) makes it
 * stop answering DLP requests.
 */
public class BasicIoBoard implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    public static final int ERROR_MALFORMED = 1;
    public static final int ERROR_UNSUPPORTED = 2;

    private static final byte SOH = 1;
    private static final byte EOT = 4;
    private static final int MAX_MUX_PAYLOAD = 63;
    private static final byte WRITE_LIN = Command.WRITE_LIN.getCode();
    private static final byte READ_LIN = Command.READ_LIN.getCode();
    private static final byte STORE_UPDATED = 0;
    private static final byte STORE_CREATED = 1;
    private static final byte STORE_NO_ENTRY = 3;
    private static final byte STORE_WRONG_OPERATION = 4;
    private static final byte STORE_READ = 7;
    private static final byte PIN_CHANGED = 0;
    private static final byte PIN_WRONG_LENGTH = 2;
    private static final byte PIN_WRONG_CHARACTERS = 3;

    private final BluetoothDevice device;
    private final byte senderId;
    /** The board's radio: every answer to the app runs here, one after the other. */
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor();
    /** Bytes last written per bus module and LIN frame id. */
    private final Map<String, byte[]> store = new HashMap<>();
    /** DLP bytes received per module and not yet ended by CR. */
    private final Map<Integer, ByteArrayOutputStream> pending = new HashMap<>();
    /** The value store, by two-byte key. */
    private final Map<Integer, byte[]> values = new HashMap<>();
    private volatile boolean answering = true;
    private volatile String firmwareRevision;
    /** The PIN a phone pairs with; null until one is set. */
    private volatile String pin;
    private SecureDfuTarget dfu;

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic rx;
    private BluetoothGattCharacteristic senderIdCharacteristic;
    private BluetoothGattCharacteristic storeValueCharacteristic;
    private BluetoothGattCharacteristic pinCharacteristic;

    public BasicIoBoard(String address, byte senderId) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.senderId = senderId;
        shadowOf(device).setGattConnectionInterceptor(this);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Makes the board visible to LE scans, advertising the TX service, and lets the phone pair
     * with it (with its PIN once one is set).
     */
    public void advertise() {
        // Flags, then the complete list of 128-bit service UUIDs (little-endian).
        byte[] advertisement = new byte[21];
        advertisement[0] = 2;
        advertisement[1] = 0x01;
        advertisement[2] = 0x06;
        advertisement[3] = 17;
        advertisement[4] = 0x07;
        long lsb = BleUuids.TX_SERVICE.getLeastSignificantBits();
        long msb = BleUuids.TX_SERVICE.getMostSignificantBits();
        for (int i = 0; i < 8; i++) {
            advertisement[5 + i] = (byte) (lsb >>> (8 * i));
            advertisement[13 + i] = (byte) (msb >>> (8 * i));
        }
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement), -50, System.nanoTime());
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(result);
        PhonePairing.inRange(device, () -> pin == null ? null : pin.getBytes(StandardCharsets.US_ASCII));
    }

    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    public void setFirmwareRevision(String firmwareRevision) {
        this.firmwareRevision = firmwareRevision;
    }

    public String getFirmwareRevision() {
        return firmwareRevision;
    }

    /**
     * Stores the bytes that READ_LIN of the frame id on the bus module answers with.
     */
    public void putLinFrame(int module, byte frameId, byte[] data) {
        radio.execute(() -> store.put(module + ":" + frameId, data.clone()));
    }

    /**
     * Stores the text under the two-byte key of the value store.
     */
    public void putValue(byte[] key, String value) {
        radio.execute(() -> values.put(key(key), value.getBytes(StandardCharsets.US_ASCII)));
    }

    /**
     * Returns the bytes last written to the frame id on the bus module, or null.
     */
    public byte[] getLinFrame(int module, byte frameId) throws Exception {
        return radio.submit(() -> store.get(module + ":" + frameId)).get();
    }

    public String getPin() {
        return pin;
    }

    public void shutdown() {
        radio.shutdownNow();
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        this.gatt = gatt;
        this.app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Radio(app));

        BluetoothGattService tx = service(BleUuids.TX_SERVICE);
        write(tx, BleUuids.TX_CHARACTERISTIC);
        rx = notifying(shadowGatt, tx, BleUuids.RX_CHARACTERISTIC);
        BluetoothGattService io = service(BleUuids.IO_SERVICE);
        write(io, BleUuids.IO_CHARACTERISTIC);
        senderIdCharacteristic = notifying(shadowGatt, io, BleUuids.SENDER_ID_CHARACTERISTIC);
        notifying(shadowGatt, io, BleCommands.BOND_CHARACTERISTIC);
        BluetoothGattService boot = service(BleUuids.BOOT_SERVICE);
        write(boot, BleUuids.BOOT_CHARACTERISTIC);
        pinCharacteristic = notifying(shadowGatt, boot, BleUuids.PIN_CHARACTERISTIC);
        BluetoothGattService other = service(BleUuids.OTHER_SERVICE);
        write(other, BleUuids.OTHER_CHARACTERISTIC);
        storeValueCharacteristic = notifying(shadowGatt, other, BleUuids.STORE_VALUE_CHARACTERISTIC);
        BluetoothGattService info = service(BleUuids.DEVICE_INFO_SERVICE);
        BluetoothGattCharacteristic revision = new BluetoothGattCharacteristic(BleUuids.FIRMWARE_REVISION,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        // the shadow GATT answers a read with the characteristic's value, and not at all without one
        if (firmwareRevision != null) {
            revision.setValue(firmwareRevision.getBytes(StandardCharsets.US_ASCII));
        }
        info.addCharacteristic(revision);
        if (dfu == null) {
            dfu = new SecureDfuTarget(device, firmwareRevision, version -> firmwareRevision = version);
        }
        dfu.offer(shadowGatt);
        for (BluetoothGattService service : new BluetoothGattService[]{tx, io, boot, other, info}) {
            shadowGatt.addDiscoverableService(service);
        }

        shadowGatt.notifyConnection(device.getAddress());
    }

    private void deliver(BluetoothGatt g, Runnable callback) {
        PhonePairing.deliver(radio, g, callback);
    }

    private static BluetoothGattService service(UUID uuid) {
        return new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    private static void write(BluetoothGattService service, UUID uuid) {
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
    }

    private static BluetoothGattCharacteristic notifying(ShadowBluetoothGatt shadowGatt, BluetoothGattService service,
                                                         UUID uuid) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(BleCommands.CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowGatt.allowCharacteristicNotification(characteristic);
        return characteristic;
    }

    private void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (!shadowOf(gatt).isClosed()) {
            app.onCharacteristicChanged(gatt, characteristic, value);
        }
    }

    /**
     * Runs on the radio thread for every characteristic write of the app.
     */
    private void onWrite(UUID uuid, byte[] value) {
        if (BleUuids.IO_CHARACTERISTIC.equals(uuid) && value.length == 1 && value[0] == 1) {
            notify(senderIdCharacteristic, new byte[]{senderId});
        } else if (BleUuids.TX_CHARACTERISTIC.equals(uuid)) {
            onMuxFrame(value);
        } else if (BleUuids.OTHER_CHARACTERISTIC.equals(uuid)) {
            notify(storeValueCharacteristic, storeValue(value));
        } else if (BleUuids.BOOT_CHARACTERISTIC.equals(uuid)) {
            notify(pinCharacteristic, new byte[]{changePin(value)});
        }
    }

    /**
     * Returns the status byte that answers a new PIN.
     */
    private byte changePin(byte[] newPin) {
        if (newPin.length != 6) {
            return PIN_WRONG_LENGTH;
        }
        for (byte b : newPin) {
            if (b < '0' || b > '9') {
                return PIN_WRONG_CHARACTERS;
            }
        }
        pin = new String(newPin, StandardCharsets.US_ASCII);
        return PIN_CHANGED;
    }

    /**
     * Returns the status byte (and for a read the value) that answers a value-store request.
     */
    private byte[] storeValue(byte[] request) {
        if (request.length < 2) {
            return new byte[]{STORE_WRONG_OPERATION};
        }
        if (request.length == 2) {
            byte[] value = values.get(key(request));
            if (value == null) {
                return new byte[]{STORE_NO_ENTRY};
            }
            byte[] reply = new byte[value.length + 1];
            reply[0] = STORE_READ;
            System.arraycopy(value, 0, reply, 1, value.length);
            return reply;
        }
        byte[] old = values.put(key(request), Arrays.copyOfRange(request, 2, request.length));
        return new byte[]{old != null ? STORE_UPDATED : STORE_CREATED};
    }

    private static int key(byte[] bytes) {
        return ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
    }

    private void onMuxFrame(byte[] frame) {
        if (frame.length < 6 || frame[0] != SOH || frame[frame.length - 1] != EOT) {
            return;
        }
        int address = ((frame[1] & 1) << 2) | ((frame[2] & 0xFF) >> 6);
        byte[] payload = Arrays.copyOfRange(frame, 4, frame.length - 2);
        if (address != senderId || crc8(Arrays.copyOf(frame, 3)) != frame[3] || crc8(payload) != frame[frame.length - 2]) {
            return;
        }
        int module = (frame[1] & 0x3F) >> 1;
        ByteArrayOutputStream buffer = pending.computeIfAbsent(module, m -> new ByteArrayOutputStream());
        for (byte b : payload) {
            buffer.write(b);
            if (b == '\r') {
                byte[] request = buffer.toByteArray();
                buffer.reset();
                if (answering) {
                    String reply = answer(module, new String(request, StandardCharsets.ISO_8859_1));
                    if (reply != null) {
                        sendMux(module, reply.getBytes(StandardCharsets.ISO_8859_1));
                    }
                }
            }
        }
    }

    /**
     * Returns the DLP reply to one request, or null for bytes that are no request at all.
     */
    private String answer(int module, String request) {
        int start = request.indexOf('#');
        int percent = request.indexOf('%');
        int dollar = request.indexOf('$');
        if (start != 0 || percent < 2 || percent > 3 || dollar < percent) {
            return null;
        }
        String id = request.substring(1, percent);
        if (dollar + 3 > request.length() - 1 || request.charAt(dollar + 2) != ':') {
            return "!" + id + "%E" + ERROR_MALFORMED + "\r";
        }
        byte command = (byte) request.charAt(dollar + 1);
        String encoded = request.substring(dollar + 3, request.length() - 1);
        byte[] data;
        try {
            if (Integer.parseInt(request.substring(percent + 1, dollar)) != encoded.length() + 2) {
                return "!" + id + "%E" + ERROR_MALFORMED + "\r";
            }
            data = Base64.getDecoder().decode(encoded);
        } catch (IllegalArgumentException e) {
            return "!" + id + "%E" + ERROR_MALFORMED + "\r";
        }

        if (command == WRITE_LIN && data.length >= 3 && data.length >= (data[1] & 0xFF) + 3) {
            store.put(module + ":" + data[0], Arrays.copyOfRange(data, 2, 2 + (data[1] & 0xFF)));
            return "!" + id + "%OK\r";
        } else if (command == READ_LIN && data.length >= 3) {
            byte[] stored = store.get(module + ":" + data[0]);
            if (stored == null) {
                return "!" + id + "%TO\r";
            }
            String reply = Base64.getEncoder().encodeToString(stored);
            return "#" + id + "%" + (reply.length() + 2) + "$" + (char) Command.READ_LIN.getResponseCode() + ":" + reply + "\r";
        } else if (command == WRITE_LIN || command == READ_LIN) {
            return "!" + id + "%E" + ERROR_MALFORMED + "\r";
        }
        return "!" + id + "%E" + ERROR_UNSUPPORTED + "\r";
    }

    /**
     * Sends bytes to the phone in MUX frames of at most 63 payload bytes, marked as coming from
     * the board and addressed to the phone's sender id.
     */
    private void sendMux(int module, byte[] bytes) {
        for (int offset = 0; offset < bytes.length; offset += MAX_MUX_PAYLOAD) {
            byte[] payload = Arrays.copyOfRange(bytes, offset, Math.min(bytes.length, offset + MAX_MUX_PAYLOAD));
            byte[] frame = new byte[payload.length + 6];
            frame[0] = SOH;
            frame[1] = (byte) ((module << 1) | 0x40 | ((senderId >> 2) & 1));
            frame[2] = (byte) (payload.length | ((senderId & 3) << 6));
            frame[3] = crc8(Arrays.copyOf(frame, 3));
            System.arraycopy(payload, 0, frame, 4, payload.length);
            frame[frame.length - 2] = crc8(payload);
            frame[frame.length - 1] = EOT;
            notify(rx, frame);
        }
    }

    /**
     * CRC-8 with polynomial 0xD9, initial value 0, most significant bit first.
     */
    public static byte crc8(byte[] bytes) {
        int crc = 0;
        for (byte b : bytes) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0xD9) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        return (byte) crc;
    }

    /**
     * Takes the shadow GATT's calls and hands them to the callback of the app that opened this
     * connection, on the radio thread (see deliver).
     */
    private class Radio extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Radio(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            deliver(g, () -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            deliver(g, () -> app.onMtuChanged(g, mtu, status));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            deliver(g, () -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            deliver(g, () -> app.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value,
                                         int status) {
            deliver(g, () -> app.onCharacteristicRead(g, characteristic, value, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            deliver(g, () -> {
                app.onCharacteristicWrite(g, characteristic, status);
                if (!dfu.onWrite(g, app, characteristic, value)) {
                    onWrite(characteristic.getUuid(), value);
                }
            });
        }
    }
}
