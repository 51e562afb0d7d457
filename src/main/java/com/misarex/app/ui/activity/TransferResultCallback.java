/*
 * Adapts a Boolean callback to ForceUpdateActivity: success calls onTransferSucceeded and any
 * error calls onTransferFailed, ignoring the Boolean value.
 */
package com.misarex.app.ui.activity;

import app.callback2.Callback;

class TransferResultCallback implements Callback<Boolean> {

    final ForceUpdateActivity activity;

    TransferResultCallback(ForceUpdateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Boolean data) {
        activity.onTransferSucceeded();
    }

    @Override
    public void onError(Throwable throwable) {
        activity.onTransferFailed();
    }
}
