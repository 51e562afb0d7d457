/*
 * Checked exception for a device that timed out, with a message.
 */
package com.misarex.lib.mach.devices.error;

public class DeviceTimedoutException extends Exception {
    public DeviceTimedoutException(String message) {
        super(message);
    }
}
