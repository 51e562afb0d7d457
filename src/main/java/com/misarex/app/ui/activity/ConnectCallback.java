/*
 * Completes step 11 by passing the Boolean from checkMachConnection to the step callback as both
 * values of the Pair. LoadingActivity passes the same step callback as delegate, and onError is
 * left to the ForwardingCallback base.
 */
package com.misarex.app.ui.activity;

import android.util.Log;

import app.callback2.Callback;

import app.callback.ForwardingCallback;

import util.Pair;

class ConnectCallback extends ForwardingCallback<Boolean> {
	final LoadingActivity owner;
	final Callback callback;

	ConnectCallback(LoadingActivity owner, Callback delegate, Callback callback) {
		super(delegate);

		this.owner = owner;
		this.callback = callback;
	}

	@Override
	public void onSuccess(Boolean result) {
		Log.i(LoadingActivity.TAG, "ConnSeq 11: connection active: " + result);
		Log.d(LoadingActivity.TAG, "ConnSeq 11: end");
		this.callback.onSuccess(new Pair<>(result, result));
	}
}
