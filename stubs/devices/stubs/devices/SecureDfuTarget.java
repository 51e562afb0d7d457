/*
 * Imitates the Secure DFU bootloader over Robolectric GATT. offer adds its service to a
 * connection, and onWrite appends packet writes to the command or image buffer picked by the
 * selected type and answers control-point op codes. execute parses the init packet's protobuf
 * fields, checks version, size and SHA-256, reports the new version and schedules a disconnect 200
 * ms later.
 */
package stubs.devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.zip.CRC32;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stands in for the Nordic Secure DFU bootloader of a controller's BLE chip (service FE59 with
 * its control point and packet characteristics), as the Nordic DFU library on the phone drives
 * it. The controller that owns it adds the service to each GATT connection and hands it the
 * writes to its characteristics, on its own radio thread; answers go back as control point
 * notifications to the connection that wrote.
 * <ul>
 * <li>Select (06 type): the largest object, the bytes received so far of that type and their
 * CRC32.</li>
 * <li>Create (01 type size): starts a new object; one larger than the selected maximum, or a data
 * object before an executed init packet, is refused. Packet writes fill the object; every n-th
 * packet (Set PRN, 02 n) is answered with offset and CRC32.</li>
 * <li>Calculate checksum (03): offset and CRC32 of what was received of the current type.</li>
 * <li>Execute (04): the init packet (protobuf Packet.command.init) must name a firmware version
 * not below the running one and an application size; a data object must be complete. Once the
 * application size is reached the image's SHA-256 must match the init packet's hash: the new
 * firmware is activated (the controller is told its version, x.y.z being x*10000+y*100+z as the
 * package tools write it) and the chip resets, dropping every link 200 ms later.</li>
 * </ul>
 */
public class SecureDfuTarget {
    static final UUID SERVICE = UUID.fromString("0000FE59-0000-1000-8000-00805F9B34FB");
    static final UUID CONTROL_POINT = UUID.fromString("8EC90001-F315-4F60-9FB8-838830DAEA50");
    static final UUID PACKET = UUID.fromString("8EC90002-F315-4F60-9FB8-838830DAEA50");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    private static final int MAX_COMMAND = 512;
    private static final int MAX_DATA = 4096;
    private static final byte SUCCESS = 0x01;
    private static final byte OP_CODE_NOT_SUPPORTED = 0x02;
    private static final byte INSUFFICIENT_RESOURCES = 0x04;
    private static final byte OPERATION_NOT_PERMITTED = 0x08;
    private static final byte EXTENDED_ERROR = 0x0B;
    private static final byte INIT_COMMAND_INVALID = 0x04;
    private static final byte FW_VERSION_FAILURE = 0x05;
    private static final byte VERIFICATION_FAILED = 0x0C;

    private final BluetoothDevice device;
    private final Consumer<String> activate;
    private int version;
    private final ByteArrayOutputStream command = new ByteArrayOutputStream();
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private int type = 1;
    private int objectEnd;
    private int packetsPerReceipt;
    private int packets;
    /** The executed init command: firmware version, application size and SHA-256. */
    private Map<Integer, Object> init;

    /** version: what the chip runs; activate is told the version of new firmware. */
    public SecureDfuTarget(BluetoothDevice device, String version, Consumer<String> activate) {
        this.device = device;
        this.version = version == null ? 0 : number(version);
        this.activate = activate;
    }

    /** Adds the DFU service to a new connection. */
    void offer(ShadowBluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic controlPoint = new BluetoothGattCharacteristic(CONTROL_POINT,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        controlPoint.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(controlPoint);
        service.addCharacteristic(new BluetoothGattCharacteristic(PACKET,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        gatt.addDiscoverableService(service);
        gatt.allowCharacteristicNotification(controlPoint);
    }

    /**
     * Takes a write of the connection gatt (whose app callback is client); false when it was for
     * none of the DFU characteristics.
     */
    boolean onWrite(BluetoothGatt gatt, BluetoothGattCallback client, BluetoothGattCharacteristic written, byte[] value) {
        if (PACKET.equals(written.getUuid())) {
            current().write(value, 0, value.length);
            if (packetsPerReceipt > 0 && ++packets % packetsPerReceipt == 0) {
                answer(gatt, client, checksum((byte) 0x03));
            }
            return true;
        }
        if (!CONTROL_POINT.equals(written.getUuid()) || value.length == 0) {
            return false;
        }
        byte[] reply;
        switch (value[0]) {
            case 0x01: // create: type, size
                reply = create(value[1], (int) u32(value, 2));
                break;
            case 0x02: // packet receipt notifications every n packets
                packetsPerReceipt = (value[1] & 0xFF) | (value[2] & 0xFF) << 8;
                reply = status(value[0], SUCCESS);
                break;
            case 0x03:
                reply = checksum(value[0]);
                break;
            case 0x04:
                reply = execute();
                break;
            case 0x06: { // select: type
                type = value[1];
                byte[] checksum = checksum(value[0]);
                reply = new byte[15];
                System.arraycopy(checksum, 0, reply, 0, 3);
                putU32(reply, 3, type == 1 ? MAX_COMMAND : MAX_DATA);
                System.arraycopy(checksum, 3, reply, 7, 8);
                break;
            }
            default:
                reply = status(value[0], OP_CODE_NOT_SUPPORTED);
        }
        answer(gatt, client, reply);
        if (reply[1] == 0x04 && reply[2] == SUCCESS && init != null && image.size() == ((Long) init.get(7)).intValue()) {
            // the bootloader starts the new application, which takes it a while: then every link drops
            init = null;
            CompletableFuture.delayedExecutor(200, TimeUnit.MILLISECONDS).execute(() -> shadowOf(device)
                    .simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
        }
        return true;
    }

    private ByteArrayOutputStream current() {
        return type == 1 ? command : image;
    }

    private byte[] create(int objectType, int size) {
        type = objectType;
        if (objectType == 1) {
            command.reset();
            init = null;
            image.reset();
        } else if (init == null) {
            return status((byte) 0x01, OPERATION_NOT_PERMITTED);
        }
        if (size > (objectType == 1 ? MAX_COMMAND : MAX_DATA)) {
            return status((byte) 0x01, INSUFFICIENT_RESOURCES);
        }
        objectEnd = current().size() + size;
        packets = 0;
        return status((byte) 0x01, SUCCESS);
    }

    private byte[] execute() {
        if (current().size() != objectEnd) {
            return status((byte) 0x04, OPERATION_NOT_PERMITTED);
        }
        if (type == 1) {
            Map<Integer, Object> packet = fields(command.toByteArray());
            // Only an unsigned Packet.command (field 1) is read here, so a packet carrying only
            // signed_command (field 2) gets INIT_COMMAND_INVALID. The real bootloader accepts
            // signed commands and verifies their signature.
            Map<Integer, Object> parsed = packet.get(1) instanceof byte[] ? fields((byte[]) packet.get(1)) : null;
            Map<Integer, Object> initCommand = parsed != null && parsed.get(2) instanceof byte[] ? fields((byte[]) parsed.get(2)) : null;
            // Only the firmware version, application size and hash are required and checked here.
            // The real bootloader also validates the hardware version, the SoftDevice requirement
            // and the firmware type of the init command.
            if (initCommand == null || !(initCommand.get(1) instanceof Long) || !(initCommand.get(7) instanceof Long)
                    || !(initCommand.get(8) instanceof byte[])) {
                return extended(INIT_COMMAND_INVALID);
            }
            if ((Long) initCommand.get(1) < version) {
                return extended(FW_VERSION_FAILURE);
            }
            init = initCommand;
            return status((byte) 0x04, SUCCESS);
        }
        int size = ((Long) init.get(7)).intValue();
        if (image.size() > size) {
            return extended(VERIFICATION_FAILED);
        }
        if (image.size() == size) {
            try {
                byte[] hash = (byte[]) fields((byte[]) init.get(8)).get(2);
                if (!Arrays.equals(hash, MessageDigest.getInstance("SHA-256").digest(image.toByteArray()))) {
                    return extended(VERIFICATION_FAILED);
                }
            } catch (Exception e) {
                return extended(VERIFICATION_FAILED);
            }
            version = ((Long) init.get(1)).intValue();
            activate.accept(version / 10000 + "." + version / 100 % 100 + "." + version % 100);
        }
        return status((byte) 0x04, SUCCESS);
    }

    /** 60 op SUCCESS, offset and CRC32 of what was received of the current type. */
    private byte[] checksum(byte op) {
        byte[] received = current().toByteArray();
        CRC32 crc = new CRC32();
        crc.update(received);
        byte[] reply = new byte[11];
        reply[0] = 0x60;
        reply[1] = op;
        reply[2] = SUCCESS;
        putU32(reply, 3, received.length);
        putU32(reply, 7, crc.getValue());
        return reply;
    }

    private static byte[] status(byte op, byte status) {
        return new byte[]{0x60, op, status};
    }

    private static byte[] extended(byte code) {
        return new byte[]{0x60, 0x04, EXTENDED_ERROR, code};
    }

    private static void answer(BluetoothGatt gatt, BluetoothGattCallback client, byte[] reply) {
        BluetoothGattCharacteristic controlPoint = gatt.getService(SERVICE).getCharacteristic(CONTROL_POINT);
        controlPoint.setValue(reply);
        client.onCharacteristicChanged(gatt, controlPoint, reply);
    }

    /** The fields of a protobuf message: varints as Long, length-delimited ones as bytes. */
    private static Map<Integer, Object> fields(byte[] message) {
        Map<Integer, Object> fields = new HashMap<>();
        int[] at = {0};
        while (at[0] < message.length) {
            long key = varint(message, at);
            if ((key & 7) == 0) {
                fields.put((int) (key >>> 3), varint(message, at));
            } else if ((key & 7) == 2) {
                int length = (int) varint(message, at);
                fields.put((int) (key >>> 3), Arrays.copyOfRange(message, at[0], Math.min(message.length, at[0] + length)));
                at[0] += length;
            } else {
                break;
            }
        }
        return fields;
    }

    private static long varint(byte[] bytes, int[] at) {
        long value = 0;
        for (int shift = 0; at[0] < bytes.length; shift += 7) {
            byte b = bytes[at[0]++];
            value |= (long) (b & 0x7F) << shift;
            if (b >= 0) {
                break;
            }
        }
        return value;
    }

    /** "x.y.z" as the package tools number it. */
    private static int number(String version) {
        String[] parts = version.split("\\.");
        int number = 0;
        for (int i = 0; i < 3; i++) {
            number = number * 100 + (i < parts.length ? Integer.parseInt(parts[i]) : 0);
        }
        return number;
    }

    private static long u32(byte[] bytes, int offset) {
        long value = 0;
        for (int i = 3; i >= 0; i--) {
            value = value << 8 | (offset + i < bytes.length ? bytes[offset + i] & 0xFF : 0);
        }
        return value;
    }

    private static void putU32(byte[] bytes, int offset, long value) {
        for (int i = 0; i < 4; i++) {
            bytes[offset + i] = (byte) (value >>> (8 * i));
        }
    }
}
