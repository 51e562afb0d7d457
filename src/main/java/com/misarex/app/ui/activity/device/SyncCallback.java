/*
 * Receives the result of the removal sync started by onRemoveConfirmed and updates the screen on
 * the UI thread. On success it keeps one row marked active and re-enables scanning. On error it
 * restores the button states captured before removal and shows a toast, while the removed rows
 * stay out of the list.
 */
package com.misarex.app.ui.activity.device;

import android.util.Log;
import android.widget.TextView;

import app.callback2.Callback;
import com.misarex.app.ui.uiviews.UiMessages;

import java.util.List;

import misarex.com.machremote.R;

class SyncCallback implements Callback<Void> {
    final DeviceRegistrationActivity activity;
    final List buttonStates;

    SyncCallback(DeviceRegistrationActivity activity, List buttonStates) {
        this.activity = activity;
        this.buttonStates = buttonStates;
    }

    private void refreshAfterSync() {
        List<DeviceRegistrationActivity.DeviceRow> rows = activity.adapter.getDevices();
        if (!rows.isEmpty()) {
            boolean activePresent = false;

            for(DeviceRegistrationActivity.DeviceRow device : rows) {
                if (device.isActive()) {
                    activePresent = true;
                }
            }

            // If the active device was removed, the first remaining row, which is first by name,
            // is marked active locally only.
            if (!activePresent) {
                rows.get(0).setActive(true);
            }

            // Only scan is re-enabled here. Clearing the auto-select flag before the redraw lets
            // getView select the active row, which enables rename and remove.
            DeviceRegistrationActivity.setButtonEnabled(activity.scanButton, true);
            activity.resetAutoSelect();
            activity.adapter.notifyDataSetChanged();
        } else {
            activity.noDevicesText.setVisibility(TextView.VISIBLE);
            activity.setActionButtonsEnabled(false);
            DeviceRegistrationActivity.setButtonEnabled(activity.scanButton, true);
        }

    }

    private void showSyncError(List buttonStates) {
        this.activity.restoreButtons(buttonStates);
        UiMessages.showShortToast(this.activity, R.string.unexpected_error);
    }

    @Override
    public void onSuccess(Void result) {
        // SyncDevicesTask can invoke this callback from its background thread, so the view updates
        // are posted to the UI thread.
        this.activity.runOnUiThread(() -> {
            this.refreshAfterSync();
        });
    }

    @Override
    public void onError(Throwable error) {
        Log.e(DeviceRegistrationActivity.TAG, "Exception while synchronizing the device state!", error);
        this.activity.runOnUiThread(() -> {
            this.showSyncError(this.buttonStates);
        });
    }
}
