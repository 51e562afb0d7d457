/*
 * Unchecked exception for an invalid event queue, carrying a message.
 */
package com.misarex.lib.misc.utils.misc.exceptions;

public class InvalidEventQueueException extends RuntimeException {
    public InvalidEventQueueException(String message) {
        super(message);
    }
}
