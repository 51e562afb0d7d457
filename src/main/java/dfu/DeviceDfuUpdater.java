/*
 * Blocks a Bluetooth link and its events during a DFU update, then releases it, disconnects
 * notifications and reports a lost connection to the active activity.
 */
package dfu;

import android.content.Context;

import com.misarex.app.ui.activity.MainActivity;
import ble.BleCommunicator;
import transport.DeviceCommunicator;

@SuppressWarnings("unused")
public class DeviceDfuUpdater extends BaseDfuUpdater {

    private final BleCommunicator device;

    public DeviceDfuUpdater(Context context, DeviceCommunicator device){
        super(context);
        // The device passed in must be a BleCommunicator, or the cast throws ClassCastException.
        this.device = (BleCommunicator) device;
    }

    @Override
    public void onUpdateStart() {
        device.setBlocked(true);
        device.setEventsBlocked(true);
    }

    @Override
    public void onUpdateEnd() {
        device.setBlocked(false);
        device.setEventsBlocked(false);
        device.disconnectNotify();
        MainActivity activeInstance = MainActivity.activeInstance;
        if (activeInstance != null) activeInstance.onConnectionLost();
    }
}
