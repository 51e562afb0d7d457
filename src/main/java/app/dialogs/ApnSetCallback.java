/*
 * First link of a three-step chain that writes LTE SIM settings into the dialog's store. Once the
 * APN write succeeds, it wraps the dialog's username and starts that write with a
 * UsernameSetCallback. On failure it only logs, so the username and password are never sent.
 */
package app.dialogs;

import android.util.Log;

import app.callback2.Callback;
import app.device3.PropertyValue;

class ApnSetCallback implements Callback<Void> {
    final LteApnSettingsDialog dialog;
    final PropertyValue value;

    ApnSetCallback(LteApnSettingsDialog dialog, PropertyValue value) {
        this.dialog = dialog;
        this.value = value;
    }

    @Override
    public void onSuccess(Void v) {
        Log.d(LteApnSettingsDialog.TAG, "onCallback: successfully set value of LTE_SIM_APN_VALUE to " + value.asString());
        final PropertyValue usernameValue = new PropertyValue(dialog.username);
        dialog.store.setValue("LTE_SIM_USERNAME_VALUE", usernameValue, new UsernameSetCallback(this, usernameValue));
    }

    @Override
    public void onError(Throwable t) {
        Log.e(LteApnSettingsDialog.TAG, "onError: setting value of LTE_SIM_APN_VALUE to " + value.asString() + " failed!");
    }
}
