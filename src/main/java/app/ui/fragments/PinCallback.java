/*
 * Turns the reply to the "bluetoothPin" setting into a toast on the fragment that sent it. A true
 * "success" field shows the success message. A false field, a missing or unreadable field, or
 * onError shows the failure message. Because showMessage posts through runOnUiThread, these
 * callbacks can arrive on any thread.
 */
package app.ui.fragments;

import android.util.Log;

import app.callback2.Callback;

import org.json.JSONException;
import org.json.JSONObject;

import misarex.com.machremote.R;

/**
 * Callback to set new Bluetooth PIN.
 */
class PinCallback implements Callback<JSONObject> {

    final BluetoothSettingsFragment fragment;

    PinCallback(BluetoothSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(JSONObject jsonObject) {
        try {
            // getBoolean throws JSONException when the key is missing or its value cannot be read
            // as a boolean, which lands in the failure branch below.
            boolean success = jsonObject.getBoolean("success");
            if (success) {
                fragment.showMessage(R.string.changing_pin_succeeded);
            } else {
                fragment.showMessage(R.string.changing_pin_failed);
            }
        } catch (JSONException e) {
            Log.e("BluetoothSettings", "Error extracting 'success' value from JSON response.", e);
            fragment.showMessage(R.string.changing_pin_failed);
        }
    }

    @Override
    public void onError(Throwable t) {
        Log.e("BluetoothSettings", "Error setting new Bluetooth PIN.", t);
        fragment.showMessage(R.string.changing_pin_failed);
    }
}
