/*
 * Relays the handshake's device value map unchanged to the job callback, where Motorhome reads it
 * as the first collected result; onError comes from ForwardingCallback.
 */
package app.device3;

import app.callback.ForwardingCallback;
import app.callback2.Callback;

import java.util.Map;

class StatesCallback extends ForwardingCallback<Map<String, PropertyValue>> {
	final Motorhome motorhome;
	final Callback callback;

	StatesCallback(Motorhome motorhome, Callback cb, Callback callback) {
		super(cb);
		this.motorhome = motorhome;
		this.callback = callback;
	}

	@Override
	public void onSuccess(Map<String, PropertyValue> result) {
		callback.onSuccess(result);
	}
}
