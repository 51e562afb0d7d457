/*
 * Ends a DFU firmware update by disconnecting the BLE controller and, when a MainActivity instance
 * is active, telling it the connection was lost; the start hook does nothing.
 */
package app.firmware;

import android.content.Context;

import com.misarex.app.ui.activity.MainActivity;

import app.ble.BasicBleCommunicator;
import dfu.BaseDfuUpdater;

/**
 * Disconnects the controller when the firmware update is done.
 */
public class DisconnectHandler extends BaseDfuUpdater {
    private final BasicBleCommunicator controller;


    public DisconnectHandler(Context context, BasicBleCommunicator controller) {
        super(context);
        this.controller = controller;
    }

    @Override
    public void onUpdateEnd() {
        controller.disconnectAndNotify();
        // activeInstance is read once into a local so that the null check and the call use the
        // same reference.
        MainActivity activeInstance = MainActivity.activeInstance;
        if (activeInstance != null) {
            activeInstance.onConnectionLost();
        }
    }

    @Override
    public void onUpdateStart() {
    }


}
