/*
 * Last step of the save chain started in BackendUploadCallback. On success, it stores the
 * configuration with the fragment's machId and the JSON objects held by that callback. On failure,
 * the error is reported to Crashlytics and a toast is shown.
 */
package app.ui.vehicleconfig;

import android.util.Log;

import app.callback2.Callback;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import misarex.com.machremote.R;

class UproUploadCallback implements Callback<String> {
    /**
     * Source of the fragment and of the vehicle and equipment JSON to store.
     */
    final BackendUploadCallback backendCallback;

    UproUploadCallback(BackendUploadCallback backendCallback) {
        this.backendCallback = backendCallback;
    }

    @Override
    public void onSuccess(String response) {
        Log.d("VehicleConfigurationFragment", "Config was posted to UPRO");

        // finally, store configuration
        backendCallback.fragment.storeConfig(backendCallback.fragment.machId, backendCallback.vehicleJson, backendCallback.equipmentJson);
    }

    @Override
    public void onError(Throwable error) {
        FirebaseCrashlytics.getInstance().recordException(error);
        Log.e("VehicleConfigurationFragment", "Error posting request to UPRO! Proceeding with storing config anyways.", error);
        backendCallback.fragment.showToast(R.string.storing_config_to_upro_failed);
    }
}
