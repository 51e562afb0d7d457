/*
 * Turns the collected step results of runConnectionSequence into one Boolean for the callback in
 * startConnectionSequence2. A pending cancellation wins and is reported as an error. A null or
 * incomplete result list gives false. Otherwise the last collected value decides whether the app
 * is connected.
 */
package com.misarex.app.ui.activity;

import android.util.Log;

import app.callback2.Callback;

import java.util.List;

class ConnectionSequenceCallback implements Callback<List<Object>> {
	final LoadingActivity owner;
	final Callback callback;
	final List tasks;

	ConnectionSequenceCallback(LoadingActivity owner, Callback callback, List tasks) {
		this.owner = owner;
		this.callback = callback;
		this.tasks = tasks;
	}

	@Override
	public void onSuccess(List<Object> result) {
		boolean active;

		// The flag is read and cleared under stateLock, so one cancellation is reported only once
		// and does not cancel the next run.
		synchronized (owner.stateLock) {
			active = owner.connectionCancelled;

			if (active) {
				owner.connectionCancelled = false;
			}
		}

		if (active) {
			callback.onError(new Exception("Connection sequence was cancelled during execution."));
			return;
		}

		// Any size other than the task count gives false. For example, a run that ends at step 6
		// of the 11 steps yields fewer than 11 results.
		if (result == null || result.size() != this.tasks.size()) {
			callback.onSuccess(false);
			return;
		}

		boolean connected = (boolean) result.get(result.size() - 1);

		Log.i(LoadingActivity.TAG, "finished " + result.size() + " out of " + tasks.size() + " connection tasks! Connected: " + connected);
		callback.onSuccess(connected);
	}

	@Override
	public void onError(Throwable error) {
		Log.e(LoadingActivity.TAG, "Exception while executing the connection sequence!", error);
		callback.onError(error);
	}
}
