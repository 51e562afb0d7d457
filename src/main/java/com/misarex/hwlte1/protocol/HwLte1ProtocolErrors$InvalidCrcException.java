/*
 * Unchecked exception for a failed CRC check, carrying a message.
 */
package com.misarex.hwlte1.protocol;

public class HwLte1ProtocolErrors$InvalidCrcException extends RuntimeException {
    public HwLte1ProtocolErrors$InvalidCrcException(String message) {
        super(message);
    }
}
