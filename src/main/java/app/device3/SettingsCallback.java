/*
 * Relays a successful configuration response unchanged to the handshake job's callback; onError is
 * inherited from ForwardingCallback, unchanged here.
 */
package app.device3;

import app.callback.ForwardingCallback;
import app.callback2.Callback;

import org.json.JSONObject;

class SettingsCallback extends ForwardingCallback<JSONObject> {
	final Motorhome motorhome;
	final Callback callback;

	SettingsCallback(Motorhome motorhome, Callback cb, Callback callback) {
		super(cb);
		this.motorhome = motorhome;
		this.callback = callback;
	}

	@Override
	public void onSuccess(JSONObject response) {
		callback.onSuccess(response);
	}
}
