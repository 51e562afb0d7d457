/*
 * Checked exception for a mux message problem, carrying a message.
 */
package com.misarex.lib.mach.devices.communication.mux;

public class MuxMessageException extends Exception {
    public MuxMessageException(String message) {
        super(message);
    }
}
