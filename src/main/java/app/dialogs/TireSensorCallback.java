package app.dialogs;

import android.util.Log;

import app.callback2.Callback;

/**
 * Forwards a successful tire sensor forget to the dialog's TireForgetCallback. Errors are only
 * logged, so the listener hears nothing when the write fails.
 */
class TireSensorCallback implements Callback<Void> {
    final ForgetTireSensorDialog dialog;

    TireSensorCallback(ForgetTireSensorDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onSuccess(Void result) {
        dialog.callback.onForgotten();
    }

    @Override
    public void onError(Throwable error) {
        Log.e("ForgetTireSensorDialog", "Error forgetting tire sensor!", error);

    }

}
