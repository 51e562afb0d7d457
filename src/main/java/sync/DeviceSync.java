/*
 * run starts one pass. resetDevice returns a JSON object, and deliver walks its messages array one
 * message at a time, because each step starts only from the previous controller callback.
 * delivered collects the ids of accepted messages, and confirm sends them back in a single
 * submitPayload call after the last message. No state outlives a pass, so repeated runs are
 * independent.
 */
package sync;

import android.util.Log;

import app.callback2.Callback;
import app.device3.Motorhome;
import app.pelrevo.PelreVoApi;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relays the messages the backend holds for a controller: fetches them, hands each message's
 * payload to the controller one after the other, then confirms the ids the controller accepted so
 * the backend drops them. Messages that failed stay on the backend for the next run.
 */
public class DeviceSync implements Runnable {
    private static final String TAG = "DeviceSync";
    private final Motorhome motorhome;
    private final PelreVoApi backend;

    public DeviceSync(Motorhome motorhome, PelreVoApi backend) {
        this.motorhome = motorhome;
        this.backend = backend;
    }

    @Override
    public void run() {
        // Read once, so every callback of the pass logs and confirms under the same id.
        final String machId = motorhome.getConfig().getMachId();
        backend.resetDevice(machId, new Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                // A null response, or one without a messages array, ends the pass without
                // contacting the controller.
                JSONArray messages = response == null ? null : response.optJSONArray("messages");
                if (messages != null) {
                    deliver(machId, messages, 0, new JSONArray());
                }
            }

            @Override
            public void onError(Throwable error) {
                Log.w(TAG, "Could not fetch the backend's messages for " + machId, error);
            }
        });
    }

    private void deliver(String machId, JSONArray messages, int index, JSONArray delivered) {
        // Example: for three messages where the second is refused, delivered is [id1, id3], and
        // confirm sends it as {"ids": [id1, id3]}. If every message is refused, nothing is
        // confirmed.
        if (index == messages.length()) {
            if (delivered.length() > 0) {
                confirm(machId, delivered);
            }
            return;
        }
        try {
            // A message without a payload object throws here and is skipped like a refusal, so one
            // bad entry does not stop the rest.
            final JSONObject message = messages.getJSONObject(index);
            motorhome.executeRequest(message.getJSONObject("payload"), new Callback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject reply) {
                    delivered.put(message.opt("id"));
                    deliver(machId, messages, index + 1, delivered);
                }

                @Override
                public void onError(Throwable error) {
                    Log.w(TAG, "Controller " + machId + " refused a backend message", error);
                    deliver(machId, messages, index + 1, delivered);
                }
            });
        } catch (Throwable e) {
            Log.e(TAG, "Malformed backend message for " + machId, e);
            deliver(machId, messages, index + 1, delivered);
        }
    }

    private void confirm(String machId, JSONArray ids) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("ids", ids);
            backend.submitPayload(machId, payload, new Callback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject reply) {
                    Log.d(TAG, "Confirmed " + ids.length() + " backend messages for " + machId);
                }

                @Override
                public void onError(Throwable error) {
                    // A failed confirmation is only logged and is not retried within this pass.
                    Log.w(TAG, "Could not confirm the backend's messages for " + machId, error);
                }
            });
        } catch (Throwable e) {
            Log.e(TAG, "Could not build the confirmation for " + machId, e);
        }
    }
}
