/*
 * Authentication failure with a caller-given message and the reason fixed to UNKNOWN.
 */
package com.misarex.lib.misc.utils.misc.exceptions;

public class MachendAuthenticationFailedException extends AuthenticationFailedException {
    public MachendAuthenticationFailedException(String message) {
        super(message, FailureReason.UNKNOWN);
    }
}
