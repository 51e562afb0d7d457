/*
 * Unchecked exception for a badly formatted message, carrying a description.
 */
package com.misarex.hwlte1.protocol;

public class HwLte1ProtocolErrors$MessageFormatException extends RuntimeException {
    public HwLte1ProtocolErrors$MessageFormatException(String message) {
        super(message);
    }
}
