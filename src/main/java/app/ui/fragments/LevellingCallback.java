/*
 * Handles the reply to LevellingFragment's custom setValue request for the accelerometer sampling
 * interval by logging it under the fragment's tag; neither outcome changes anything else.
 */
package app.ui.fragments;

import android.util.Log;

import app.callback2.Callback;

import org.json.JSONObject;

class LevellingCallback implements Callback<JSONObject> {
    final LevellingFragment fragment;

    LevellingCallback(LevellingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(JSONObject json) {
        Log.d(LevellingFragment.TAG, "onCallback() in sendCustomDeviceRequest: "+json);
    }

    @Override
    public void onError(Throwable t) {
        Log.d(LevellingFragment.TAG,"onError() in sendCustomDeviceRequest.", t);
    }
}
