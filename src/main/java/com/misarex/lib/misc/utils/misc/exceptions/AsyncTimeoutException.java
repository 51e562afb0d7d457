/*
 * Unchecked exception for an asynchronous operation that timed out.
 */
package com.misarex.lib.misc.utils.misc.exceptions;

public class AsyncTimeoutException extends RuntimeException {
    public AsyncTimeoutException(String message) {
        super(message);
    }
}
