/*
 * Completes step 8, which fetches the MACH BASIC LTE drivers. The reply is checked and saved on
 * the activity's executor. The database gets the raw JSON, its "version" and the current time. A
 * reply without a version, or one that cannot be parsed, reports false and stops the sequence. A
 * failed request reports true.
 */
package com.misarex.app.ui.activity;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.callback2.Callback;

import org.json.JSONException;
import org.json.JSONObject;

import util.Pair;

class DriversSyncCallback implements Callback<JSONObject> {
	final LoadingActivity owner;
	final Callback callback;

	DriversSyncCallback(LoadingActivity owner, Callback callback) {
		this.owner = owner;
		this.callback = callback;
	}

	private void storeDrivers(JSONObject obj, Callback callback) {
		try {
			// Parsing the serialized reply gives a separate JSONObject, so the reads here work on
			// a copy of the received object.
			JSONObject config = new JSONObject(obj.toString());

			if (!config.has("version")) {
				final String message = "MACH BASIC LTE drivers hjson doesnt contain field 'version'";

				Log.e(LoadingActivity.TAG, message);

				// A missing version is also sent to Crashlytics as an IllegalStateException, so it
				// can be seen outside the device log.
				FirebaseCrashlytics.getInstance().recordException(
						new IllegalStateException(message));

				callback.onSuccess(new Pair<>(false, null));
				return;
			}

			// getInt also accepts a numeric string, such as "7". A value that cannot be converted
			// throws JSONException, which is caught below and reported as false.
			Integer version = config.getInt("version");

			Log.d(LoadingActivity.TAG, "MACH BASIC LTE drivers hjson version: " + version);

			this.owner.database.saveConfig(version, obj.toString(), System.currentTimeMillis());
			Log.i(LoadingActivity.TAG, "ConnSeq 8: true");
			callback.onSuccess(new Pair<>(true, null));
		} catch (JSONException e) {
			Log.e(LoadingActivity.TAG, "JSONException parsing response of drivers hjson file!", e);

			callback.onSuccess(new Pair<>(false, null));
		}
	}

	@Override
	public void onSuccess(JSONObject obj) {
		// The flag is set before storing, so later runs skip the fetch even when this reply turns
		// out to have no version.
		this.owner.driversSynced = true;

		Log.i(LoadingActivity.TAG, "Received MACH-BASIC-LTE config from backend. Storing config to local database now.");

		this.owner.executor.execute(() -> storeDrivers(obj, this.callback));
	}

	@Override
	public void onError(Throwable error) {
		Log.i(LoadingActivity.TAG, "ConnSeq 8: Err getting MACH BASIC LTE drivers. Still: true");
		this.callback.onSuccess(new Pair<>(true, null));
	}
}
