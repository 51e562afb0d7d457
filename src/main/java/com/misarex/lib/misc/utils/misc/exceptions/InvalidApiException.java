/*
 * Unchecked exception for an invalid API, carrying a message.
 */
package com.misarex.lib.misc.utils.misc.exceptions;

public class InvalidApiException extends RuntimeException {
    public InvalidApiException(String message) {
        super(message);
    }
}
