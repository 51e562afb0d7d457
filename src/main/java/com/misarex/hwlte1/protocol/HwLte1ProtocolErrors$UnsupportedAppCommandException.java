/*
 * Unchecked exception for an unsupported app command, carrying a message.
 */
package com.misarex.hwlte1.protocol;

public class HwLte1ProtocolErrors$UnsupportedAppCommandException extends RuntimeException {
    public HwLte1ProtocolErrors$UnsupportedAppCommandException(String message) {
        super(message);
    }
}
