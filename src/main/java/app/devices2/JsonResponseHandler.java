/*
 * Parses a successful HTTP response body as a JSON object and passes the resulting map to the
 * wrapped callback. Parse failures are logged through the owning SimulatedDevice and routed to
 * that same callback's onError.
 */
package app.devices2;

import app.callback2.Callback;
import config.ConfigMap;
import json.JsonParser;

class JsonResponseHandler implements Callback<String> {

    final SimulatedDevice device;
    final Callback callback;

    JsonResponseHandler(SimulatedDevice self, Callback callback) {
        this.device = self;
        this.callback = callback;
    }

    @Override
    public void onSuccess(String response) {
        try {
            JsonParser parser = new JsonParser();
            ConfigMap params = (ConfigMap) parser.parse(response);
            callback.onSuccess(params);
        } catch (Throwable e) {
            device.log.error("Exception while parsing: " + response, e);
            onError(e);
        }
    }

    @Override
    public void onError(Throwable e) {
        callback.onError(e);
    }

}
