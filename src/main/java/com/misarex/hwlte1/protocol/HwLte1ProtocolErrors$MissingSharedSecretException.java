/*
 * Unchecked exception for a missing shared secret; it carries no message.
 */
package com.misarex.hwlte1.protocol;

public class HwLte1ProtocolErrors$MissingSharedSecretException extends RuntimeException {
}
