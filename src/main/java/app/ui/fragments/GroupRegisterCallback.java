/*
 * Finishes a registration that wrote one address to each tire of a scanned axle: on success it
 * hides the progress indicator and logs, and on error it logs and hands over to the fragment's
 * failure dialog.
 */
package app.ui.fragments;

import android.util.Log;

import app.callback2.Callback;

import java.util.List;

/**
 * Completes a registration that wrote several sensor addresses.
 */
class GroupRegisterCallback implements Callback<List<Void>> {

    final SensorRegistrationCallback owner;

    GroupRegisterCallback(SensorRegistrationCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(List<Void> result) {
        owner.fragment.mainActivity.hideProgressIndicator();
        Log.d(TireSensorFragment.TAG, "Successfully registered multiple sensors.");
    }

    @Override
    public void onError(Throwable err) {
        Log.e(TireSensorFragment.TAG, "Error registering TPMS sensor.", err);
        owner.fragment.onRegistrationFailed();
    }

}
