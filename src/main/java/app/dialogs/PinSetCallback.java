package app.dialogs;

import android.util.Log;

import app.device3.PropertyValue;

import app.callback2.Callback;

/**
 * Logs the outcome of the LTE_SIM_PIN_VALUE write started by LteSimPinDialog, at debug level on
 * success and error level on failure. Neither path reports back to the dialog or the user.
 */
class PinSetCallback implements Callback<Void> {
    final LteSimPinDialog dialog;
    final PropertyValue value;

    PinSetCallback(LteSimPinDialog dialog, PropertyValue value) {
        this.dialog = dialog;
        this.value = value;
    }

    @Override
    public void onSuccess(Void result) {
        Log.d("LteSimPinDialog", "onCallback: successfully set value of " + "LTE_SIM_PIN_VALUE");
    }

    @Override
    public void onError(Throwable error) {
        Log.e("LteSimPinDialog", "onError: " + "setting" + " value of " + "LTE_SIM_PIN_VALUE" + " failed!");

    }

}
