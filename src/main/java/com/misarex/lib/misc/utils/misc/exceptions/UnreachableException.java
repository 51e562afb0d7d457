/*
 * Unchecked exception wrapping a cause, whose text becomes the message.
 */
package com.misarex.lib.misc.utils.misc.exceptions;

public class UnreachableException extends RuntimeException {
    public UnreachableException(Throwable cause) {
        super(cause);
    }
}
