/*
 * Checked exception for a failed request, built from either a cause or a message.
 */
package com.misarex.lib.mach.devices.error;

public class RequestFailedException extends Exception {
    public RequestFailedException(Throwable cause) {
        super(cause);
    }

    public RequestFailedException(String message) {
        super(message);
    }
}
