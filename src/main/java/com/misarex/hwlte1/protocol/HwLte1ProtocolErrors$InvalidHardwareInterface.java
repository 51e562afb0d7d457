/*
 * Unchecked exception for an invalid hardware interface; it takes no message.
 */
package com.misarex.hwlte1.protocol;

public class HwLte1ProtocolErrors$InvalidHardwareInterface extends RuntimeException {
}
