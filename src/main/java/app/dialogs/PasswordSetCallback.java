/*
 * Last link of the LTE SIM settings chain: it only logs whether the password write succeeded or
 * failed and starts nothing further. Unlike the earlier links, it keeps the value out of both log
 * lines.
 */
package app.dialogs;

import android.util.Log;

import app.callback2.Callback;
import app.device3.PropertyValue;

class PasswordSetCallback implements Callback<Void> {
    final UsernameSetCallback usernameCallback;
    final PropertyValue value;

    PasswordSetCallback(UsernameSetCallback usernameCallback, PropertyValue value) {
        this.usernameCallback = usernameCallback;
        this.value = value;
    }

    @Override
    public void onSuccess(Void v) {
        Log.d(LteApnSettingsDialog.TAG, "onCallback: successfully set value of LTE_SIM_PASSWORD_VALUE");
    }

    @Override
    public void onError(Throwable t) {
        Log.e(LteApnSettingsDialog.TAG, "onError: setting value of LTE_SIM_PASSWORD_VALUE failed!");
    }
}
