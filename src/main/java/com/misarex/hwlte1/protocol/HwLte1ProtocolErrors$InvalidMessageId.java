/*
 * Unchecked exception for an invalid message id, carrying a message.
 */
package com.misarex.hwlte1.protocol;

public class HwLte1ProtocolErrors$InvalidMessageId extends RuntimeException {
    public HwLte1ProtocolErrors$InvalidMessageId(String message) {
        super(message);
    }
}
