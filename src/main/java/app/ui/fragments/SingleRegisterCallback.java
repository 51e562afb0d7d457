/*
 * Finishes a registration that wrote one sensor address to the scanned tire: on success it hides
 * the progress indicator and logs the owner's value id with the address, and on error it logs and
 * hands over to the fragment's failure dialog.
 */
package app.ui.fragments;

import android.util.Log;

import app.callback2.Callback;

class SingleRegisterCallback implements Callback<Void> {

    final String sensorId;
    final SensorRegistrationCallback owner;

    SingleRegisterCallback(SensorRegistrationCallback owner, String sensorId) {
        this.owner = owner;
        this.sensorId = sensorId;
    }

    @Override
    public void onSuccess(Void result) {
        owner.fragment.mainActivity.hideProgressIndicator();
        Log.d(TireSensorFragment.TAG, owner.valueId + " successfully set to " + sensorId);
    }

    @Override
    public void onError(Throwable err) {
        Log.e(TireSensorFragment.TAG, "Error registering TPMS sensor.", err);
        owner.fragment.onRegistrationFailed();
    }

}
