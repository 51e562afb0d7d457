/*
 * Names the board's characteristics by role on top of the BleUuids layout. Several of these roles
 * share one UUID: GET_DEVICE_VALUE and SET_DEVICE_VALUE_FLASH are the same characteristic, and
 * BLUETOOTH_PIN equals BOOT_SERVICE itself.
 */
package ble;

import java.util.UUID;

/**
 * The BASIC board's characteristics by role: the five notifications enabled after connecting,
 * and the characteristics system requests are written to (see BleUuids for the layout).
 */
public class BleCommands {
    /**
     * This is the descriptor that a DescriptorMessage writes to enable a characteristic's
     * notifications.
     */
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    public static final UUID STATE_SERVICE = BleUuids.TX_SERVICE;
    /**
     * State notifications come on the UART RX characteristic, inside the service BleUuids calls
     * TX_SERVICE.
     */
    public static final UUID STATE_CHARACTERISTIC = BleUuids.RX_CHARACTERISTIC;

    public static final UUID ID_SERVICE = BleUuids.IO_SERVICE;
    /**
     * This follows the IO service numbering, coming next after SENDER_ID_CHARACTERISTIC.
     */
    public static final UUID BOND_CHARACTERISTIC = UUID.fromString("4D421003-5A1C-4E8B-9C3D-2B7A6F1E0D11");
    public static final UUID SENDER_ID_CHARACTERISTIC = BleUuids.SENDER_ID_CHARACTERISTIC;

    public static final UUID PIN_SERVICE = BleUuids.BOOT_SERVICE;
    public static final UUID PIN_CHARACTERISTIC = BleUuids.PIN_CHARACTERISTIC;

    public static final UUID VALUE_SERVICE = BleUuids.OTHER_SERVICE;
    public static final UUID VALUE_CHARACTERISTIC = BleUuids.STORE_VALUE_CHARACTERISTIC;

    /**
     * Firmware update data for the board's STM; while the link is write-blocked its answers
     * arrive tagged with this UUID.
     */
    public static final UUID STM_UPDATE = BleUuids.TX_CHARACTERISTIC;
    public static final UUID GET_DEVICE_VALUE = BleUuids.OTHER_CHARACTERISTIC;
    public static final UUID SET_DEVICE_VALUE_FLASH = BleUuids.OTHER_CHARACTERISTIC;
    public static final UUID BLUETOOTH_PIN = BleUuids.BOOT_CHARACTERISTIC;
}
