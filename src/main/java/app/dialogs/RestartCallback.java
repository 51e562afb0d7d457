package app.dialogs;

import android.util.Log;

import app.callback2.Callback;

/**
 * Logs the outcome of the GEMALTO_POWER write sent by LteModemRestartDialog: debug on success,
 * error with the throwable on failure. Nothing is shown to the user, who has already seen the
 * restart toast.
 */
class RestartCallback implements Callback<Void> {
    final LteModemRestartDialog dialog;

    RestartCallback(LteModemRestartDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onSuccess(Void result) {
        Log.d("LteModemRestartDialog", "onCallback: successfully restarted Gemalto and enabling LTE.");

    }

    @Override
    public void onError(Throwable error) {
        Log.e("LteModemRestartDialog", "onError: error restarting Gemalto and enabling LTE!", error);
    }

}
