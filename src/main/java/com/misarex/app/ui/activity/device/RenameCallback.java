/*
 * Final callback for the rename job chain. It only logs success or the error under the activity's
 * tag and changes nothing on screen, because the row was updated locally before the jobs started.
 */
package com.misarex.app.ui.activity.device;

import android.util.Log;

import app.callback2.Callback;

import java.util.List;

class RenameCallback implements Callback<List<Void>> {
    final RenameClickListener listener;

    RenameCallback(RenameClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(List<Void> result) {
        Log.i(DeviceRegistrationActivity.TAG, "successfully renamed a device!");
    }

    @Override
    public void onError(Throwable error) {
        Log.e(DeviceRegistrationActivity.TAG, "Failed to update a device!", error);
    }
}
