/*
 * Holds only fixed UUIDs; BleCommands gives them names by role.
 */
package ble;

import java.util.UUID;

/**
 * GATT layout of a BASIC controller's IO board. MUX frames go out on TX_CHARACTERISTIC and come
 * back as RX_CHARACTERISTIC notifications (Nordic UART layout). Writing {1} to IO_CHARACTERISTIC
 * asks for the phone's MUX address, which arrives on SENDER_ID_CHARACTERISTIC. A new PIN is written
 * to BOOT_CHARACTERISTIC and answered on PIN_CHARACTERISTIC; flash values are written to
 * OTHER_CHARACTERISTIC and answered on STORE_VALUE_CHARACTERISTIC. Each of those two writable
 * characteristics has the UUID of the service that holds it, because answers are reported under
 * the service UUID and matched against the UUID the request was written to.
 */
public class BleUuids {
    public static final UUID TX_SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID TX_CHARACTERISTIC = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID RX_CHARACTERISTIC = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");

    /**
     * The IO, BOOT and OTHER services and NUS_BOOTLOADER share one base and differ only in the
     * first group. Each service's characteristics count up from the service value, as 1000, 1001
     * and 1002 do here.
     */
    public static final UUID IO_SERVICE = UUID.fromString("4D421000-5A1C-4E8B-9C3D-2B7A6F1E0D11");
    public static final UUID IO_CHARACTERISTIC = UUID.fromString("4D421001-5A1C-4E8B-9C3D-2B7A6F1E0D11");
    public static final UUID SENDER_ID_CHARACTERISTIC = UUID.fromString("4D421002-5A1C-4E8B-9C3D-2B7A6F1E0D11");

    public static final UUID BOOT_SERVICE = UUID.fromString("4D422000-5A1C-4E8B-9C3D-2B7A6F1E0D11");
    public static final UUID BOOT_CHARACTERISTIC = BOOT_SERVICE;
    public static final UUID PIN_CHARACTERISTIC = UUID.fromString("4D422001-5A1C-4E8B-9C3D-2B7A6F1E0D11");

    public static final UUID OTHER_SERVICE = UUID.fromString("4D423000-5A1C-4E8B-9C3D-2B7A6F1E0D11");
    public static final UUID OTHER_CHARACTERISTIC = OTHER_SERVICE;
    public static final UUID STORE_VALUE_CHARACTERISTIC = UUID.fromString("4D423001-5A1C-4E8B-9C3D-2B7A6F1E0D11");

    public static final UUID NUS_BOOTLOADER = UUID.fromString("4D424000-5A1C-4E8B-9C3D-2B7A6F1E0D11");

    /**
     * These two are 16-bit assigned numbers written in the full Bluetooth base UUID form.
     */
    public static final UUID DEVICE_INFO_SERVICE = UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB");
    public static final UUID FIRMWARE_REVISION = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB");
}
