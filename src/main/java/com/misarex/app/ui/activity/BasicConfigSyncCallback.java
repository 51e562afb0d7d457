/*
 * Completes step 9 of the connection sequence, which fetches the MACH BASIC config for the
 * selected device. A reply is saved to the database on the activity's executor under the device id
 * and reported as true. A failed request is also reported as true, so this step never stops the
 * sequence.
 */
package com.misarex.app.ui.activity;

import android.util.Log;

import app.callback2.Callback;

import org.json.JSONObject;

import util.Pair;

class BasicConfigSyncCallback implements Callback<JSONObject> {
	final LoadingActivity owner;
	final String key;
	final Callback callback;

	BasicConfigSyncCallback(LoadingActivity owner, String key, Callback callback) {
		this.owner = owner;
		this.key = key;
		this.callback = callback;
	}

	private void storeBasicConfig(String key, JSONObject obj, Callback callback) {
		this.owner.database.saveJsonData(key, obj.toString());
		Log.i(LoadingActivity.TAG, "ConnSeq 9: true");
		callback.onSuccess(new Pair<>(true, null));
	}

	@Override
	public void onSuccess(JSONObject obj) {
		// The flag is set before the save runs, so once any reply has arrived, later runs skip
		// step 9.
		this.owner.basicConfigSynced = true;

		Log.i(LoadingActivity.TAG, "Received MACH-BASIC config from backend. Storing config to local database now.");
		// The step callback is completed on the executor thread, after the database write, not on
		// the thread that delivered the reply.
		this.owner.executor.execute(() -> storeBasicConfig(this.key, obj, this.callback));
	}

	@Override
	public void onError(Throwable error) {
		Log.i(LoadingActivity.TAG, "ConnSeq 9: Err getting basic config. Still: true");
		Log.d(LoadingActivity.TAG, "Received error response trying to get MACH-BASIC config from backend.");

		this.callback.onSuccess(new Pair<>(true, null));
	}
}
