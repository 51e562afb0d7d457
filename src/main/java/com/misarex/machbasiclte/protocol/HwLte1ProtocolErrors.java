/*
 * Groups unchecked exceptions as static nested classes so callers can catch each failure kind
 * separately. Because each one extends RuntimeException, methods that throw them need no throws
 * clause, and most pass a caller-supplied message up to RuntimeException.
 */
package com.misarex.machbasiclte.protocol;

public class HwLte1ProtocolErrors {

    public static class InvalidCrcException extends RuntimeException {

        public InvalidCrcException(String errorMessage) {
            super(errorMessage);
        }

    }

    /**
     * Has only the implicit no-argument constructor, so getMessage returns null and the type alone
     * identifies the failure.
     */
    public static class InvalidHardwareInterface extends RuntimeException {

    }

    public static class InvalidMessageId extends RuntimeException {

        public InvalidMessageId(String errorMessage) {
            super(errorMessage);
        }

    }

    public static class InvalidMessageL2 extends RuntimeException {

        public InvalidMessageL2(String errorMessage) {
            super(errorMessage);
        }

    }

    public static class MessageFormatException extends RuntimeException {

        public MessageFormatException(String errorMessage) {
            super(errorMessage);
        }

    }

    /**
     * Has no message constructor either, so getMessage returns null.
     */
    public static class MissingSharedSecretException extends RuntimeException {

    }

    public static class UnsupportedAppCommandException extends RuntimeException {

        public UnsupportedAppCommandException(String errorMessage) {
            super(errorMessage);
        }

    }

}
