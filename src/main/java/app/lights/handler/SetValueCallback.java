/*
 * Receives the result of one switch write and reports it back to its handler. On success it
 * records the requested state as the confirmed value. On error it has the handler put the switch
 * back to its last confirmed state. Both paths then release the request.
 */
package app.lights.handler;

import android.util.Log;

import app.callback2.Callback;
import app.device3.PropertyValue;

class SetValueCallback implements Callback<Void> {
    final SwitchLightHandler handler;
    final PropertyValue value;
    final boolean checked;

    SetValueCallback(SwitchLightHandler handler, PropertyValue value, boolean checked) {
        this.handler = handler;
        this.value = value;
        this.checked = checked;
    }

    @Override
    public void onSuccess(Void result) {
        Log.d("MachLightsLisLorvirenEblHandler", handler.deviceId + " successfully set to: " + value.toString());
        // This runs before `endRequest`, so the new confirmed value is posted to the UI thread
        // ahead of re-enabling the switch.
        handler.onRequestSucceeded(checked);
        handler.endRequest();
    }

    @Override
    public void onError(Throwable error) {
        Log.e("MachLightsLisLorvirenEblHandler", "Exception while setting " + handler.deviceId + ", setting previous value! " + error.toString());
        handler.onRequestFailed();
        handler.endRequest();
    }
}
