/*
 * Runs when the remove dialog is cancelled: it deselects the rows that were to be removed, clears
 * the auto-select flag so the next redraw selects the active row again, and disables the action
 * buttons, matching the declined branch of onRemoveConfirmed.
 */
package com.misarex.app.ui.activity.device;

import android.content.DialogInterface;

import java.util.Iterator;
import java.util.List;

class RemoveCancelListener implements DialogInterface.OnCancelListener {
    final DeviceRegistrationActivity activity;
    final List rows;

    RemoveCancelListener(DeviceRegistrationActivity activity, List rows) {
        this.activity = activity;
        this.rows = rows;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Iterator<DeviceRegistrationActivity.DeviceRow> it = this.rows.iterator();

        while(it.hasNext()) {
            DeviceRegistrationActivity.DeviceRow selectedRow = it.next();
            selectedRow.setSelected(false);
        }

        this.activity.resetAutoSelect();
        this.activity.adapter.notifyDataSetChanged();
        this.activity.setActionButtonsEnabled(false);
    }
}
