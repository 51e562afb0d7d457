/*
 * Middle link of the LTE SIM settings chain. After the username write succeeds, it reaches the
 * dialog through the APN callback it holds and asks the same store to write the password, with a
 * PasswordSetCallback reporting the result. A failed username write is only logged, so the
 * password is not sent.
 */
package app.dialogs;

import android.util.Log;

import app.callback2.Callback;
import app.device3.PropertyValue;

class UsernameSetCallback implements Callback<Void> {
    final ApnSetCallback apnCallback;
    final PropertyValue value;

    UsernameSetCallback(ApnSetCallback apnCallback, PropertyValue value) {
        this.apnCallback = apnCallback;
        this.value = value;
    }

    @Override
    public void onSuccess(Void v) {
        Log.d(LteApnSettingsDialog.TAG, "onCallback: successfully set value of LTE_SIM_USERNAME_VALUE to " + value.asString());
        final PropertyValue passwordValue = new PropertyValue(apnCallback.dialog.password);
        apnCallback.dialog.store.setValue("LTE_SIM_PASSWORD_VALUE", passwordValue, new PasswordSetCallback(this, passwordValue));
    }

    @Override
    public void onError(Throwable t) {
        Log.e(LteApnSettingsDialog.TAG, "onError: setting value of LTE_SIM_USERNAME_VALUE to " + value.asString() + " failed!");
    }
}
