/*
 * Checked exception for a CRC error, carrying a message.
 */
package com.misarex.lib.mach.devices.error;

public class CRCErrorException extends Exception {
    public CRCErrorException(String message) {
        super(message);
    }
}
