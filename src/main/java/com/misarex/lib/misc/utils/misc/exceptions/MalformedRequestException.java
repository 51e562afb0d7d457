/*
 * Unchecked exception for a malformed request, carrying a message.
 */
package com.misarex.lib.misc.utils.misc.exceptions;

public class MalformedRequestException extends RuntimeException {
    public MalformedRequestException(String message) {
        super(message);
    }
}
