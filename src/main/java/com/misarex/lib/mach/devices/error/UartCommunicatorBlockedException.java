/*
 * Checked exception for a blocked UART communicator, carrying a message.
 */
package com.misarex.lib.mach.devices.error;

public class UartCommunicatorBlockedException extends Exception {
    public UartCommunicatorBlockedException(String message) {
        super(message);
    }
}
