package app.ui.fragments;

import android.util.Log;

import app.callback2.Callback;

/**
 * Logs the result of writing one address of a multi-sensor registration
 * and passes it on to the callback of its job.
 */
class PairRegisterCallback implements Callback<Void> {

    /**
     * Both outcomes are forwarded to callback. That is the only way the job reports back to the
     * grouped registration.
     */
    final SensorRegistrationCallback owner;
    final String key;
    final String addressKey;
    final Callback callback;

    PairRegisterCallback(SensorRegistrationCallback owner,
                         String key, String addressKey, Callback callback) {
        this.owner = owner;
        this.key = key;
        this.addressKey = addressKey;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Void result) {
        Log.d(TireSensorFragment.TAG, this.key + " successfully set to " + this.addressKey);
        callback.onSuccess(result);
    }

    @Override
    public void onError(Throwable err) {
        Log.e(TireSensorFragment.TAG, "Error registering TPMS sensor.", err);
        callback.onError(err);
    }

}
