/*
 * Runs when the name dialog is cancelled: it deselects only the row being renamed, clears the
 * auto-select flag, redraws the list and disables the action buttons, as the other cancel paths
 * do.
 */
package com.misarex.app.ui.activity.device;

import android.content.DialogInterface;

class RenameCancelListener implements DialogInterface.OnCancelListener {
    final RenameClickListener listener;
    final DeviceRegistrationActivity.DeviceRow row;

    RenameCancelListener(RenameClickListener listener, DeviceRegistrationActivity.DeviceRow row) {
        this.listener = listener;
        this.row = row;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.row.setSelected(false);
        this.listener.activity.resetAutoSelect();
        this.listener.activity.adapter.notifyDataSetChanged();
        this.listener.activity.setActionButtonsEnabled(false);
    }
}
