/*
 * Checked exception whose message ends with its stored code: message "Busy" and code 5 give "Busy
 * Code: 5".
 */
package com.misarex.lib.mach.devices.communication.dlp;

public class DlpDeviceException extends Exception {
    private int code;

    public DlpDeviceException(String message, int code) {
        super(message + " Code: " + code);
        this.code = code;
    }
}
