package app.dialogs;

import android.util.Log;

import app.callback2.Callback;

/**
 * Receives the result of the forget-gas-sensor write. On success it logs and forwards to the
 * dialog's ForgetCallback. On error it only logs, so the caller's listener hears nothing about
 * failures.
 */
class ForgetSensorCallback implements Callback<Void> {
    final ForgetGasSensorDialog dialog;

    ForgetSensorCallback(ForgetGasSensorDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onSuccess(Void result) {
        Log.d("LteModemRestartDialog", "Gas sensor successfully forgotten.");
        dialog.callback.onForgotten();
    }

    @Override
    public void onError(Throwable error) {
        Log.e("LteModemRestartDialog", "Error forgetting gas sensor!", error);

    }

}
