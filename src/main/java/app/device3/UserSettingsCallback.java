/*
 * Completes the handshake's user-settings job: it parses the response into the Motorhome's shared
 * config before reporting success, and logs and reports any parse failure or request error as an
 * error.
 */
package app.device3;

import android.util.Log;

import app.callback2.Callback;

import org.json.JSONException;
import org.json.JSONObject;

class UserSettingsCallback implements Callback<JSONObject> {
	final Motorhome motorhome;
	final Callback callback;

	UserSettingsCallback(Motorhome motorhome, Callback callback) {
		this.motorhome = motorhome;
		this.callback = callback;
	}

	@Override
	public void onSuccess(JSONObject response) {
		try {
			// If parsing throws, the job gets onError instead of onSuccess, so the response is not
			// passed on.
			motorhome.config.parseUserSettings(response);
			callback.onSuccess(response);
		} catch (Exception ex) {
			Log.e("Motorhome", "Error updating user settings.", ex);
			callback.onError(ex);
		}
	}

	@Override
	public void onError(Throwable e) {
		Log.e("Motorhome", "Error updating user settings.", e);
		callback.onError(e);
	}
}
