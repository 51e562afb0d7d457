/*
 * Checked exception reporting a timeout, carrying a message.
 */
package com.misarex.lib.mach.devices.communication.dlp;

public class DlpTimeoutException extends Exception {
    public DlpTimeoutException(String message) {
        super(message);
    }
}
