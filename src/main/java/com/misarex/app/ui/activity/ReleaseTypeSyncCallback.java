/*
 * Completes step 10, which fetches the release type of a MACH BASIC device. The "releaseType"
 * string from the reply is written into the stored alias on the activity's executor. Every outcome
 * reports true, including a missing field or a failed request, so this step never stops the
 * sequence.
 */
package com.misarex.app.ui.activity;

import android.util.Log;

import app.callback2.Callback;

import app.model.DeviceInfo2;

import org.json.JSONException;
import org.json.JSONObject;

import util.Pair;

class ReleaseTypeSyncCallback implements Callback<JSONObject> {
	final LoadingActivity owner;
	final String key;
	final Callback callback;

	ReleaseTypeSyncCallback(LoadingActivity owner, String key, Callback callback) {
		this.owner = owner;
		this.key = key;
		this.callback = callback;
	}

	private void storeReleaseType(String key, String releaseType, Callback callback) {
		DeviceInfo2 alias = this.owner.database.getAlias(key);

		// A device with no stored alias gets nothing written, yet the step still reports true.
		if (alias != null) {
			Log.i(LoadingActivity.TAG, "Received MACH release type from backend. " +
					"Updating local database now for " + key + " with " + releaseType);

			alias.setReleaseType(releaseType);

			this.owner.database.updateAlias(alias);
		}

		Log.i(LoadingActivity.TAG, "10: true");
		callback.onSuccess(new Pair<>(true, null));
	}

	@Override
	public void onSuccess(JSONObject obj) {
		// The flag is set before parsing, so even a malformed reply marks the release type as
		// synced for later runs.
		this.owner.releaseTypeSynced = true;

		try {
			// A missing key makes get throw JSONException. A non-string value, such as a number or
			// JSONObject.NULL, fails the cast with ClassCastException. Both cases are routed to
			// onError.
			String releaseType = (String) obj.get("releaseType");
			this.owner.executor.execute(() -> storeReleaseType(this.key, releaseType, this.callback));
		} catch (JSONException | ClassCastException e) {
			onError(e);
		}
	}

	@Override
	public void onError(Throwable error) {
		Log.i(LoadingActivity.TAG, "10: Err getting release type. Still: true");
		Log.d(LoadingActivity.TAG, "Received error response trying to get MACH-BASIC release type from backend.");

		this.callback.onSuccess(new Pair<>(true, null));
	}
}
