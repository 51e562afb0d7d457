/*
 * Checked exception for a malformed message, carrying a description.
 */
package com.misarex.lib.mach.devices.error;

public class MalformedMessageException extends Exception {
    public MalformedMessageException(String message) {
        super(message);
    }
}
