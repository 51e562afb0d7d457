/*
 * General checked exception for device failures, carrying only a message.
 */
package com.misarex.lib.mach.devices.error;

public class DeviceException extends Exception {
    public DeviceException(String message) {
        super(message);
    }
}
