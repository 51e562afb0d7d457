/*
 * Millisecond limits for the BLE connect, service discovery and MTU steps.
 */
package app.bluetooth;

public class BleTimeouts {
    public static final Long CONNECT_TIMEOUT_MILLIS = 15000L;
    public static final Long DISCOVERY_TIMEOUT_MILLIS = 5000L;
    public static final Long MTU_TIMEOUT_MILLIS = 3000L;
}
