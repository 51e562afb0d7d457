/*
 * Completes one switch write. Success records the sent state as the handler's confirmed checked
 * value, and failure sets the switch back to the old confirmed value. Both outcomes then call
 * onSendDone, which hides the indicator and enables the switch again.
 */
package app.ui.handler;

import android.util.Log;

import app.callback2.Callback;
import app.device3.PropertyValue;

class SwitchCallback implements Callback<Void> {

    final SwitchHandler handler;
    final PropertyValue value;
    final boolean checked;

    SwitchCallback(SwitchHandler handler, PropertyValue value, boolean checked) {
        this.handler = handler;
        this.value = value;
        this.checked = checked;
    }

    @Override
    public void onSuccess(Void ignored) {

        Log.d("MachSwitchHandler", handler.valueId.toString() + " successfully set to: "
                + value.toString());
        handler.showCheckedValue(checked);
        handler.onSendDone();
    }

    @Override
    public void onError(Throwable throwable) {
        Log.e("MachSwitchHandler",
                "Exception while setting " + handler.valueId + ", setting previous value!");
        handler.onSendFailed();
        handler.onSendDone();
    }
}
