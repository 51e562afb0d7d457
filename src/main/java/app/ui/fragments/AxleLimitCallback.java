/*
 * Logs the result of the two-step axle pressure limit upload that TireSensorsSettingsFragment
 * starts: an info line when the list of results arrives, or an error line with the throwable.
 */
package app.ui.fragments;

import android.util.Log;

import app.callback2.Callback;

import java.util.List;

class AxleLimitCallback implements Callback<List<Void>> {

    final TireSensorsSettingsFragment fragment;

    AxleLimitCallback(TireSensorsSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(List<Void> result) {
        Log.i(TireSensorsSettingsFragment.TAG, "Updated axle settings successfully");
    }

    @Override
    public void onError(Throwable error) {
        Log.e(TireSensorsSettingsFragment.TAG, "Failed updating axle settings", error);
    }
}
