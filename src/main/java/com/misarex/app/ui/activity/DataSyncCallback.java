/*
 * Completes step 3 once the backend device sync ends and reports true.
 */
package com.misarex.app.ui.activity;

import android.util.Log;

import app.callback.ForwardingCallback;

import app.callback2.Callback;

import util.Pair;

class DataSyncCallback extends ForwardingCallback<Void> {
	final LoadingActivity owner;
	final Callback callback;

	DataSyncCallback(LoadingActivity owner, Callback delegate, Callback callback) {
		super(delegate);

		this.owner = owner;
		this.callback = callback;
	}

	@Override
	public void onSuccess(Void result) {
		this.owner.dataSynced = true;
		// selectedDevice is cleared so that step 4 reloads the first stored device from the
		// freshly synced database.
		this.owner.selectedDevice = null;

		Log.i(LoadingActivity.TAG, "ConnSeq 3: data synchronized!: true");
		this.callback.onSuccess(new Pair<>(true, null));
	}
}
