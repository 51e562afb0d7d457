/*
 * Logs the outcome of SetPrimaryTask's upsert on its background thread. The row flags that
 * onSetPrimaryClicked already changed stay as they are, even on failure.
 */
package com.misarex.app.ui.activity.device;

import android.util.Log;

import app.callback2.Callback;

class SetPrimaryCallback implements Callback<Void> {
    final DeviceRegistrationActivity activity;

    SetPrimaryCallback(DeviceRegistrationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Void result) {
        Log.i(DeviceRegistrationActivity.TAG, "device set as primary");
    }

    @Override
    public void onError(Throwable error) {
        Log.e(DeviceRegistrationActivity.TAG, "Failed to set device as primary!", error);
    }
}
