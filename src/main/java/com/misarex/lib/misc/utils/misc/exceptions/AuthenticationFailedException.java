/*
 * Unchecked authentication failure that carries a FailureReason. The nested enum maps text codes
 * to reasons through a table built once when the enum loads, and any code not in the table
 * resolves to UNKNOWN.
 */
package com.misarex.lib.misc.utils.misc.exceptions;

import java.util.HashMap;
import java.util.Map;

public class AuthenticationFailedException extends RuntimeException {
    private FailureReason reason;

    public enum FailureReason {
        ACTIVATION_PENDING("activation-pending"),
        INVALID_USERNAME("invalid-username"),
        INVALID_PASSWORD("invalid-password"),
        NO_SESSION("no-session"),
        BAD_MAC("bad-mac"),
        UNKNOWN("unknown", "unknown-error");

        /**
         * Filled from every constant's codes; UNKNOWN is entered under two codes.
         */
        private static final Map<String, FailureReason> BY_CODE = new HashMap<>();
        private final String[] codes;

        static {
            for (FailureReason failureReason : values()) {
                for (String code : failureReason.codes) {
                    BY_CODE.put(code, failureReason);
                }
            }
        }

        private FailureReason(String... codes) {
            this.codes = codes;
        }

        public static FailureReason fromCode(String code) {
            // For example "bad-mac" gives BAD_MAC, while "expired" or null gives UNKNOWN.
            return !BY_CODE.containsKey(code) ? UNKNOWN : BY_CODE.get(code);
        }
    }

    public AuthenticationFailedException(FailureReason failureReason) {
        // Defaults the message to "Not authenticated!".
        this("Not authenticated!", failureReason);
    }

    public FailureReason getReason() {
        return this.reason;
    }

    public AuthenticationFailedException(String message, FailureReason failureReason) {
        super(message);
        this.reason = failureReason;
    }
}
