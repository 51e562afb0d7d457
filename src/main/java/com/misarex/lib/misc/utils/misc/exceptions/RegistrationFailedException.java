/*
 * Unchecked registration failure; the no-argument form uses the message "Not authenticated!".
 */
package com.misarex.lib.misc.utils.misc.exceptions;

public class RegistrationFailedException extends RuntimeException {
    public RegistrationFailedException() {
        this("Not authenticated!");
    }

    public RegistrationFailedException(String message) {
        super(message);
    }
}
