/*
 * Handles the rename button. With exactly one row selected it opens a name dialog, and on a
 * non-null name it updates the row at once. It then passes three jobs to AsyncTasks.collectInOrder
 * in this order: an upsert of the device through SetPrimaryTask, saving the name as an attribute
 * keyed by getMachId(), and a device sync. RenameCallback receives the outcome of the chain. The
 * activity's fields are read directly, so the listener depends on the adapter and repository set
 * up in onCreate and onResume.
 */
package com.misarex.app.ui.activity.device;

import android.app.Dialog;
import android.view.View;

import app.callback2.Callback;
import app.dialogs.NameDeviceDialog;
import app.model.RegisteredDevice;
import task.scheduler.AsyncTasks;

import java.util.Arrays;
import java.util.List;

class RenameClickListener implements View.OnClickListener {
    final DeviceRegistrationActivity activity;

    RenameClickListener(DeviceRegistrationActivity activity) {
        this.activity = activity;
    }

    private void setDevicePrimary(RegisteredDevice targetDevice, Callback<Void> callback) {
        // SetPrimaryTask only upserts the device, and it reports to the job's callback from its
        // background thread.
        this.activity.new SetPrimaryTask(this.activity.deviceRepository, targetDevice, callback).execute(new Void[0]);
    }

    /**
     * onSuccess is called directly after saveAttribute returns, on whatever thread runs this job.
     */
    private void renameDevice(RegisteredDevice targetDevice, String newName, Callback<Void> callback) {
        this.activity.deviceRepository.saveAttribute(targetDevice.getMachId(), newName);
        callback.onSuccess(null);
    }

    private void syncDevices(Callback<Void> callback) {
        this.activity.syncManager.syncDevicesLogged(callback);
    }

    /**
     * A null name leaves everything unchanged. Otherwise the local row shows the new name before
     * any job has stored it.
     */
    private void onRenameResult(RegisteredDevice targetDevice, DeviceRegistrationActivity.DeviceRow targetRow, RegisteredDevice device, String newName) {
        if (newName != null) {
            targetDevice.setName(newName);
            targetRow.setSelected(false);
            targetRow.setDevice(targetDevice);
            this.activity.resetAutoSelect();
            this.activity.adapter.notifyDataSetChanged();
            this.activity.setActionButtonsEnabled(false);
            // Upsert, then attribute save, then sync, in this list order.
            List<AsyncTasks.AsyncJob<Void>> jobs = Arrays.asList(
                    (callback) -> {
                        this.setDevicePrimary(targetDevice, callback);
                    },
                    (callback) -> {
                        this.renameDevice(targetDevice, newName, callback);
                    },
                    (callback) -> {
                        this.syncDevices(callback);
                    });
            AsyncTasks.collectInOrder(jobs, new RenameCallback(this));
        }
    }

    @Override
    public void onClick(View view) {
        List<DeviceRegistrationActivity.DeviceRow> selectedDevices = this.activity.adapter.getSelectedDevices();
        if (selectedDevices.size() == 1) {
            DeviceRegistrationActivity.DeviceRow targetRow = (DeviceRegistrationActivity.DeviceRow) selectedDevices.get(0);
            RegisteredDevice targetDevice = targetRow.getDevice();
            NameDeviceDialog.NameDeviceListener listener = (device, newName) -> {
                this.onRenameResult(targetDevice, targetRow, device, newName);
            };
            Dialog dialog = new NameDeviceDialog(this.activity, targetDevice, listener);
            dialog.show();
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new RenameCancelListener(this, targetRow));
        }

        // Runs even when no dialog opens, so the next redraw can auto-select the active row again.
        this.activity.resetAutoSelect();
    }
}
