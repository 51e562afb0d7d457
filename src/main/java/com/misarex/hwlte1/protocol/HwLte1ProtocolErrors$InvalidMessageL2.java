/*
 * Unchecked exception reporting an invalid L2 message, with a text.
 */
package com.misarex.hwlte1.protocol;

public class HwLte1ProtocolErrors$InvalidMessageL2 extends RuntimeException {
    public HwLte1ProtocolErrors$InvalidMessageL2(String message) {
        super(message);
    }
}
