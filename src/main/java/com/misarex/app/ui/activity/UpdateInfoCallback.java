package com.misarex.app.ui.activity;

import android.util.Log;

import app.callback2.Callback;

import app.config.ReleaseChannel;

import app.model.DeviceInfo2;

import util.Pair;

/**
 * Completes step 5 with the latest-version reply for a FULL device. The result is kept in
 * availableUpdate, which updateMachInfo later compares with the device version. It is also
 * upserted into the stored alias together with the current version and release type. Success and
 * error both mark the check as done and report true. The check is only repeated once the activity
 * is created again.
 */
class UpdateInfoCallback implements Callback<String> {
	final LoadingActivity owner;
	final DeviceInfo2 info;
	final Callback callback;

	UpdateInfoCallback(LoadingActivity owner, DeviceInfo2 info, Callback callback) {
		this.owner = owner;
		this.info = info;
		this.callback = callback;
	}

	@Override
	public void onSuccess(String result) {
		owner.availableUpdate = result;

		this.owner.database.upsertAlias(info.getMachId(), info.getCurrentVersion(), ReleaseChannel.parse(info.getReleaseType()), this.owner.availableUpdate);

		this.owner.updateChecked = true;

		Log.i(LoadingActivity.TAG, "ConnSeq 5: true");
		this.callback.onSuccess(new Pair<>(true, null));
	}

	@Override
	public void onError(Throwable error) {
		this.owner.updateChecked = true;

		Log.i(LoadingActivity.TAG, "ConnSeq 5: true");
		this.callback.onSuccess(new Pair<>(true, null));
	}
}
