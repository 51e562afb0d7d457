/*
 * Authentication failure for missing credentials, always with reason UNKNOWN.
 */
package com.misarex.lib.misc.utils.misc.exceptions;

public class CredentialsMissingException extends AuthenticationFailedException {
    public CredentialsMissingException(String message) {
        super(message, FailureReason.UNKNOWN);
    }
}
