/*
 * Simulated controller that answers a phone app's GATT traffic inside Robolectric. advertise
 * registers a connection interceptor, and onGattOpened then builds the service and lets the DFU
 * target take part. It also swaps the phone's callback for a Radio that re-posts every callback
 * onto the single air thread. Each tx write runs through receiveChunk, receiveFrame, answer,
 * sendL2, sendFrame and notifyPhone on that thread, while sharedSecret, also read from the
 * caller's thread, is guarded by the object's lock. Replies are dropped unless the phone has
 * written the enable value to the rx descriptor and the connection is still open. Until a secret
 * is kept, every frame except an unencrypted SET_SHARED_SECRET is refused with an L1 status.
 */
package stubs.devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stands in for an HW-LTE1 controller (the BASIC_LTE hardware), reached over Robolectric's
 * Bluetooth shadows. It advertises on the LE scanner, serves the GATT service 6E534101 (tx
 * 6E534102 written by the phone, rx 6E534103 notified, 6E534104 for the STM), reassembles the
 * phone's chunks, checks the L1 and L2 frames with their CRC8, keeps the shared secret the phone
 * sets, unwraps and wraps L2 with AES-128-CBC + HMAC-SHA1, and answers the app commands from its
 * own values, detected devices, notifications, storage fields and flash. A set value, or one
 * changed with changeValue, is pushed as a VALUE_CHANGE_EVENT. Replies go out on its own thread,
 * in chunks of chunkSize bytes, after the write that caused them has returned, to the connection
 * that wrote. Its BLE chip offers the Secure DFU service (SecureDfuTarget).
 */
public class HwLte1Controller {
    public static final UUID SERVICE = UUID.fromString("6E534101-B5A3-F393-E0A9-E50E24DCCA1E");
    public static final UUID TX = UUID.fromString("6E534102-B5A3-F393-E0A9-E50E24DCCA1E");
    public static final UUID RX = UUID.fromString("6E534103-B5A3-F393-E0A9-E50E24DCCA1E");
    public static final UUID STM = UUID.fromString("6E534104-B5A3-F393-E0A9-E50E24DCCA1E");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    // the PIN it pairs with
    private static final byte[] PIN = "0000".getBytes(StandardCharsets.US_ASCII);

    // L1 status codes
    private static final byte L1_INCORRECT_MESSAGE_LENGTH = 0x01;
    private static final byte L1_INCORRECT_CRC = 0x03;
    private static final byte L1_ERROR_DECODING_L2 = 0x05;
    private static final byte L1_MISSING_SHARED_SECRET = 0x06;
    // L2 status codes
    private static final byte OK = 0x00;
    private static final byte PAYLOAD_NOT_MATCHING = 0x03;
    private static final byte NOT_IMPLEMENTED = 0x07;
    private static final byte VALUE_CHANGE_EVENT = 0x0B;
    private static final byte SET_SHARED_SECRET = 0x36;

    /** One value of an attached bus device: the driver that reads it, its wire type and bytes. */
    private static class Value {
        final int driverId;
        final int type;
        byte[] bytes;

        Value(int driverId, int type, byte[] bytes) {
            this.driverId = driverId;
            this.type = type;
            this.bytes = bytes;
        }
    }

    private final String address;
    private final int chunkSize;
    private byte[] sharedSecret;
    private final Map<Integer, Value> values = new LinkedHashMap<>();
    private final Map<Integer, byte[]> devices = new LinkedHashMap<>();
    private final Map<Integer, byte[]> notifications = new LinkedHashMap<>();
    private final Map<Byte, byte[]> storage = new LinkedHashMap<>();
    private final byte[] flash = new byte[4096];
    private final ScheduledExecutorService air = Executors.newSingleThreadScheduledExecutor();
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private final SecureRandom random = new SecureRandom();

    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private BluetoothGattCharacteristic rx;
    private volatile boolean notifying;
    private volatile boolean damageNextReply;
    private SecureDfuTarget dfu;
    /** The firmware version of the BLE chip. */
    private volatile String firmwareVersion = "0.0.6";

    /**
     * A controller with a heater, a battery sensor and a light system on its buses, reporting its
     * BLE chip's firmware version as a value of its own. sharedSecret null means it has none yet
     * and asks the phone for one.
     */
    public HwLte1Controller(String address, byte[] sharedSecret, int chunkSize) {
        this.address = address;
        this.sharedSecret = sharedSecret;
        this.chunkSize = chunkSize;
        // device id | driver id | type | value; driver ids carry the device id in their high byte
        devices.put(0x0101, new byte[0]);
        devices.put(0x0201, deviceConfig(0x05, "1"));
        devices.put(0x0301, deviceConfig(0x05, "2"));
        values.put(1, new Value(0x0101, 1, new byte[]{0}));              // heater off
        values.put(2, new Value(0x0101, 2, new byte[]{0x00, 21}));       // 21 °C
        values.put(3, new Value(0x0201, 3, new byte[]{80}));             // 80 %
        values.put(4, new Value(0x0201, 4, new byte[]{0x05, 0x00}));      // 12.80 V
        values.put(5, new Value(0x0301, 1, new byte[]{1}));              // light on
        // its own value: the firmware version of its BLE chip (SYSTEM_FIRMWARE_VERSION_MCU_1)
        values.put(6, new Value(0x0401, 5, firmwareVersion.getBytes(StandardCharsets.US_ASCII)));
        notifications.put(1, notification(2, "11.4"));
    }

    private static byte[] deviceConfig(int key, String text) {
        byte[] bytes = text.getBytes();
        byte[] config = new byte[bytes.length + 2];
        config[0] = (byte) (bytes.length + 1);
        config[1] = (byte) key;
        System.arraycopy(bytes, 0, config, 2, bytes.length);
        return config;
    }

    // | defId uint16 | paramsLen uint16 | params: len, PARAMETER_TYPE_STRING, text |
    private static byte[] notification(int defId, String param) {
        byte[] text = param.getBytes();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(defId >> 8);
        out.write(defId);
        out.write(0);
        out.write(text.length + 2);
        out.write(text.length + 1);
        out.write(0x02);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }

    /**
     * Puts the controller in range: the phone's LE scan finds it, the phone can pair with it and a
     * GATT connection to its address reaches it.
     */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::onGattOpened);
        PhonePairing.inRange(device, () -> PIN);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, System.nanoTime()));
    }

    public synchronized byte[] getSharedSecret() {
        return sharedSecret;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    /** A value changed on the bus: stored and pushed to the phone. */
    public void changeValue(int valueId, byte[] bytes) {
        air.execute(() -> {
            values.get(valueId).bytes = bytes;
            pushValue(valueId);
        });
    }

    /** Line noise: the next reply leaves with a wrong L2 CRC. */
    public void damageNextReply() {
        damageNextReply = true;
    }

    private void onGattOpened(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        rx = new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        rx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic stm = new BluetoothGattCharacteristic(STM,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        stm.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(rx);
        service.addCharacteristic(stm);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(rx);
        shadow.allowCharacteristicNotification(stm);
        if (dfu == null) {
            dfu = new SecureDfuTarget(gatt.getDevice(), firmwareVersion, version -> {
                firmwareVersion = version;
                values.get(6).bytes = version.getBytes(StandardCharsets.US_ASCII);
            });
        }
        dfu.offer(shadow);

        this.gatt = gatt;
        this.phone = shadow.getGattCallback();
        shadow.setGattCallback(new Radio(phone));
        deliver(gatt, () -> shadow.notifyConnection(address));
    }

    private void deliver(BluetoothGatt g, Runnable callback) {
        PhonePairing.deliver(air, g, callback);
    }

    /**
     * What the phone's GATT client hears. Like a real stack, every callback arrives later on
     * another thread (the controller's), never inside the call that caused it (see deliver);
     * writes to tx are then handled in order on that thread.
     */
    private class Radio extends BluetoothGattCallback {
        /** The callback of the phone's GATT client on this connection. */
        private final BluetoothGattCallback client;

        Radio(BluetoothGattCallback client) {
            this.client = client;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            deliver(g, () -> client.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            deliver(g, () -> client.onMtuChanged(g, mtu, status));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            deliver(g, () -> client.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (descriptor.getCharacteristic().getUuid().equals(RX)) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            deliver(g, () -> client.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] chunk = characteristic.getValue().clone();
            deliver(g, () -> {
                client.onCharacteristicWrite(g, characteristic, status);
                if (characteristic.getUuid().equals(TX)) {
                    gatt = g;
                    phone = client;
                    receiveChunk(chunk);
                } else {
                    dfu.onWrite(g, client, characteristic, chunk);
                }
            });
        }
    }

    // | 0x00 | seq 1..n | n | data | 0xFF |; chunks of one frame arrive in order
    private void receiveChunk(byte[] chunk) {
        if (chunk.length < 5 || chunk[0] != 0x00 || chunk[chunk.length - 1] != (byte) 0xFF) {
            return;
        }
        int seq = chunk[1] & 0xFF;
        int total = chunk[2] & 0xFF;
        if (seq == 1) {
            incoming.reset();
        }
        incoming.write(chunk, 3, chunk.length - 4);
        if (seq < total) {
            // a short notification acknowledges the chunk so the phone writes the next one
            notifyPhone(new byte[]{0x00, (byte) seq, (byte) total, (byte) 0xFF});
            return;
        }
        receiveFrame(incoming.toByteArray());
    }

    // | 0x01 | len uint16 = body + 6 | msgId | body | CRC8(len, msgId, body) | 0xFE |
    private void receiveFrame(byte[] frame) {
        byte messageId = frame.length > 3 ? frame[3] : 0;
        if (frame.length < 7 || frame[0] != 0x01 || frame[frame.length - 1] != (byte) 0xFE
                || u16(frame, 1) != frame.length) {
            sendStatus(messageId, L1_INCORRECT_MESSAGE_LENGTH);
            return;
        }
        if (crc8(frame, 1, frame.length - 3) != frame[frame.length - 2]) {
            sendStatus(messageId, L1_INCORRECT_CRC);
            return;
        }
        byte[] body = Arrays.copyOfRange(frame, 4, frame.length - 2);
        byte[] l2;
        synchronized (this) {
            if (sharedSecret == null) {
                // only SET_SHARED_SECRET may come unencrypted, and only while no secret is kept
                if (!isL2(body) || body[3] != SET_SHARED_SECRET) {
                    sendStatus(messageId, L1_MISSING_SHARED_SECRET);
                    return;
                }
                l2 = body;
            } else {
                l2 = unwrap(body);
                if (l2 == null || !isL2(l2)) {
                    sendStatus(messageId, L1_ERROR_DECODING_L2);
                    return;
                }
            }
        }
        byte command = l2[3];
        byte[] payload = Arrays.copyOfRange(l2, 4, l2.length - 1);
        answer(messageId, command, payload);
    }

    // | len uint16 = payload + 5 | msgId | appCommand | payload | CRC8 |
    private static boolean isL2(byte[] l2) {
        return l2.length >= 5 && u16(l2, 0) == l2.length && crc8(l2, 0, l2.length - 1) == l2[l2.length - 1];
    }

    private void answer(byte messageId, byte command, byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte status = OK;
        Integer pushed = null;
        switch (command) {
            case SET_SHARED_SECRET:
                synchronized (this) {
                    sharedSecret = in;
                }
                out.write(1);
                break;
            case 0x01: // START_DEVICE_SCANNER
            case 0x02: // GET_DETECTED_DEVICES
                // | driverId uint16 (device id in its high byte) | configLen uint16 | config |
                for (Map.Entry<Integer, byte[]> device : devices.entrySet()) {
                    writeU16(out, device.getKey());
                    writeU16(out, device.getValue().length);
                    out.write(device.getValue(), 0, device.getValue().length);
                }
                break;
            case 0x03: // CHECK_DEVICE_CONNECTED
                out.write(in.length == 2 && devices.containsKey(u16(in, 0)) ? 1 : 0);
                break;
            case 0x04: // GET_DETECTED_VALUEIDS: | driverId uint16 | valueId uint16 | type uint16 |
                for (Map.Entry<Integer, Value> value : values.entrySet()) {
                    writeU16(out, value.getValue().driverId);
                    writeU16(out, value.getKey());
                    writeU16(out, value.getValue().type);
                }
                break;
            case 0x05: // GET_ALL_DEVICE_VALUES
                for (Integer valueId : values.keySet()) {
                    writeValue(out, valueId);
                }
                break;
            case 0x06: // GET_DEVICE_VALUE_FOR_VALUEID
                if (in.length != 2 || !values.containsKey(u16(in, 0))) {
                    status = PAYLOAD_NOT_MATCHING;
                } else {
                    writeValue(out, u16(in, 0));
                }
                break;
            case 0x07: { // SET_DEVICE_VALUE_FOR_VALUEID: | valueId uint16 | value |
                Value value = in.length > 2 ? values.get(u16(in, 0)) : null;
                if (value != null) {
                    value.bytes = Arrays.copyOfRange(in, 2, in.length);
                    pushed = u16(in, 0);
                }
                out.write(value != null ? 1 : 0);
                break;
            }
            case 0x08: { // SET_DETECTED_DEVICES: | deviceId | driverId uint16 | configLen uint16 | config |
                devices.clear();
                int i = 0;
                while (i + 5 <= in.length) {
                    int configLength = u16(in, i + 3);
                    devices.put(u16(in, i + 1), Arrays.copyOfRange(in, i + 5, Math.min(in.length, i + 5 + configLength)));
                    i += 5 + configLength;
                }
                out.write(1);
                break;
            }
            case 0x09: // SYSTEM_RESET
            case 0x19: // INTERNAL_RESET
                out.write(1);
                break;
            case 0x0C: // COUNT_NOTIFICATIONS
                writeU16(out, notifications.size());
                break;
            case 0x0D: { // GET_NOTIFICATIONS: | uid uint16 | defId uint16 | paramsLen uint16 | params |
                int limit = in.length > 0 ? in[0] & 0xFF : 0;
                for (Map.Entry<Integer, byte[]> notification : notifications.entrySet()) {
                    if (limit-- <= 0) {
                        break;
                    }
                    writeU16(out, notification.getKey());
                    out.write(notification.getValue(), 0, notification.getValue().length);
                }
                break;
            }
            case 0x0E: // DISMISS_NOTIFICATIONS: uid uint16 each
                for (int i = 0; i + 2 <= in.length; i += 2) {
                    notifications.remove(u16(in, i));
                }
                out.write(1);
                break;
            case 0x30: { // DIRECT_READ_DATA_FROM_FLASH: | address uint32 | count uint16 |
                long start = in.length == 6 ? u32(in, 0) : flash.length;
                if (start >= flash.length) {
                    status = PAYLOAD_NOT_MATCHING;
                } else {
                    out.write(flash, (int) start, Math.min(u16(in, 4), flash.length - (int) start));
                }
                break;
            }
            case 0x31: { // DIRECT_WRITE_DATA_TO_FLASH: | address uint32 | bytes |
                long start = in.length >= 4 ? u32(in, 0) : flash.length;
                if (start >= flash.length) {
                    status = PAYLOAD_NOT_MATCHING;
                } else {
                    System.arraycopy(in, 4, flash, (int) start, Math.min(in.length - 4, flash.length - (int) start));
                    out.write(1);
                }
                break;
            }
            case 0x33: // GET_PRODUCTION_DATE
            case 0x34: // GET_HARDWARE_TYPE
            case 0x35: // GET_USE_CASE
            case 0x3A: { // GET_PRODUCTION_TEST_RESULTS
                byte[] field = storage.getOrDefault(command, new byte[0]);
                out.write(field, 0, field.length);
                break;
            }
            case 0x37: // SET_PRODUCTION_DATE
            case 0x38: // SET_HARDWARE_TYPE
            case 0x39: // SET_USE_CASE
            case 0x3B: // SET_PRODUCTION_TEST_RESULTS
                storage.put((byte) (command == 0x3B ? 0x3A : command - 4), in);
                out.write(1);
                break;
            default:
                // bus frames, CAN filter, ping and AT commands need the buses and the modem
                status = NOT_IMPLEMENTED;
        }
        sendL2(messageId, command, status, out.toByteArray());
        if (pushed != null) {
            pushValue(pushed);
        }
    }

    // | valueId uint16 | type uint16 | valueLength uint8 | value |
    private void writeValue(ByteArrayOutputStream out, int valueId) {
        Value value = values.get(valueId);
        writeU16(out, valueId);
        writeU16(out, value.type);
        out.write(value.bytes.length);
        out.write(value.bytes, 0, value.bytes.length);
    }

    private void pushValue(int valueId) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeValue(out, valueId);
        sendL2((byte) 0, VALUE_CHANGE_EVENT, OK, out.toByteArray());
    }

    // bare L1 status: | 0x01 | 0x00 0x07 | msgId | status | CRC8(bytes 1..4) | 0xFE |
    private void sendStatus(byte messageId, byte status) {
        byte[] frame = {0x01, 0x00, 0x07, messageId, status, 0, (byte) 0xFE};
        frame[5] = crc8(frame, 1, 4);
        sendFrame(frame);
    }

    // | len uint16 = payload + 6 | msgId | appCommand | status | payload | CRC8 |, wrapped in L1
    private void sendL2(byte messageId, byte command, byte status, byte[] payload) {
        byte[] l2 = new byte[payload.length + 6];
        l2[0] = (byte) (l2.length >> 8);
        l2[1] = (byte) l2.length;
        l2[2] = messageId;
        l2[3] = command;
        l2[4] = status;
        System.arraycopy(payload, 0, l2, 5, payload.length);
        l2[l2.length - 1] = crc8(l2, 0, l2.length - 1);
        if (damageNextReply) {
            damageNextReply = false;
            l2[l2.length - 1] ^= 0x5A;
        }
        byte[] body = wrap(l2);
        byte[] frame = new byte[body.length + 6];
        frame[0] = 0x01;
        frame[1] = (byte) (frame.length >> 8);
        frame[2] = (byte) frame.length;
        frame[3] = messageId;
        System.arraycopy(body, 0, frame, 4, body.length);
        frame[frame.length - 2] = crc8(frame, 1, frame.length - 3);
        frame[frame.length - 1] = (byte) 0xFE;
        sendFrame(frame);
    }

    private void sendFrame(byte[] frame) {
        int capacity = chunkSize - 4;
        int total = (frame.length + capacity - 1) / capacity;
        for (int seq = 1, offset = 0; seq <= total; seq++, offset += capacity) {
            int length = Math.min(capacity, frame.length - offset);
            byte[] chunk = new byte[length + 4];
            chunk[1] = (byte) seq;
            chunk[2] = (byte) total;
            System.arraycopy(frame, offset, chunk, 3, length);
            chunk[chunk.length - 1] = (byte) 0xFF;
            notifyPhone(chunk);
        }
    }

    private void notifyPhone(byte[] chunk) {
        if (notifying && !shadowOf(gatt).isClosed()) {
            phone.onCharacteristicChanged(gatt, rx, chunk);
        }
    }

    // IV(16) ‖ AES-128-CBC/PKCS5( data ‖ HMAC-SHA1(data) )
    private synchronized byte[] wrap(byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(sharedSecret, "HmacSHA1"));
            byte[] signed = new byte[data.length + 20];
            System.arraycopy(data, 0, signed, 0, data.length);
            System.arraycopy(mac.doFinal(data), 0, signed, data.length, 20);
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sharedSecret, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(signed);
            byte[] out = new byte[16 + encrypted.length];
            System.arraycopy(iv, 0, out, 0, 16);
            System.arraycopy(encrypted, 0, out, 16, encrypted.length);
            return out;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Null when the body does not decrypt or its HMAC does not match. */
    private byte[] unwrap(byte[] body) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sharedSecret, "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(body, 0, 16)));
            byte[] signed = cipher.doFinal(body, 16, body.length - 16);
            byte[] data = Arrays.copyOfRange(signed, 0, signed.length - 20);
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(sharedSecret, "HmacSHA1"));
            return Arrays.equals(mac.doFinal(data), Arrays.copyOfRange(signed, signed.length - 20, signed.length)) ? data : null;
        } catch (Exception e) {
            return null;
        }
    }

    // CRC8: polynomial 0xD9, initial 0, MSB first, no final xor
    private static byte crc8(byte[] data, int offset, int length) {
        int crc = 0;
        for (int i = offset; i < offset + length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0xD9) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        return (byte) crc;
    }

    private static int u16(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    private static long u32(byte[] data, int offset) {
        return ((long) u16(data, offset) << 16) | u16(data, offset + 2);
    }

    private static void writeU16(ByteArrayOutputStream out, int value) {
        out.write(value >> 8);
        out.write(value);
    }
}
