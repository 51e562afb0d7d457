/*
 * Request failure from Bluetooth holding only a status code, with no detail text.
 */
package com.misarex.lib.misc.utils.misc.exceptions;

public class BluetoothRequestFailedException extends RequestFailedException {
    public BluetoothRequestFailedException(int statusCode) {
        super(statusCode, null);
    }
}
