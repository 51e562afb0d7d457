/*
 * Logs the result of a tire temperature limit upload from TireSensorsSettingsFragment: an info
 * line on success, or an error line carrying the throwable on failure.
 */
package app.ui.fragments;

import android.util.Log;

import app.callback2.Callback;

class TemperatureLimitCallback implements Callback<Void> {

    final TireSensorsSettingsFragment fragment;

    TemperatureLimitCallback(TireSensorsSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(Void result) {
        Log.i(TireSensorsSettingsFragment.TAG, "Successfully updated temperature limit");
    }

    @Override
    public void onError(Throwable error) {
        Log.e(TireSensorsSettingsFragment.TAG, "Failed updating temperature limit", error);
    }
}
