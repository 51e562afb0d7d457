/*
 * Completes step 7, which fetches the signed device credentials. A reply is saved to
 * MachCredentialsStorage under the device id on the delivering thread, unlike the sync callbacks
 * that write through the executor. Both success and error report true, so the sequence always
 * continues.
 */
package com.misarex.app.ui.activity;

import android.util.Log;

import app.callback2.Callback;

import org.json.JSONObject;

import util.Pair;

class CredentialsSyncCallback implements Callback<JSONObject> {
	final LoadingActivity owner;
	final String key;
	final Callback callback;

	CredentialsSyncCallback(LoadingActivity owner, String key, Callback callback) {
		this.owner = owner;
		this.key = key;
		this.callback = callback;
	}

	@Override
	public void onSuccess(JSONObject obj) {
		// The flag makes later runs skip the fetch until the activity is created again.
		this.owner.signedCredentialsStored = true;

		Log.i(LoadingActivity.TAG, "Received signed credentials from backend. Storing them to local storage now.");
		this.owner.credentialStore.saveCredentials(this.key, obj);
		Log.i(LoadingActivity.TAG, "ConnSeq 7: true");

		this.callback.onSuccess(new Pair<>(true, null));
	}

	@Override
	public void onError(Throwable error) {
		Log.i(LoadingActivity.TAG, "ConnSeq 7: Error getting signed credentials. Still: true");
		this.callback.onSuccess(new Pair<>(true, null));
	}
}
