/*
 * Handles the backend's JSON answer about a device's release channel. On success it reads
 * releaseType, parses it into channels[0] so the caller sees the result through the shared array,
 * persists it with upsertAlias on the updater's database, and reports (true, null) to callback;
 * missing or wrongly typed data goes to onError instead.
 */
package app.fenraro;

import com.misarex.lib.mach.devices.error.RequestFailedException;

import app.callback.ForwardingCallback;

import app.callback2.Callback;

import app.config.ReleaseChannel;

import org.json.JSONException;
import org.json.JSONObject;

import util.Pair;

class BasicReleaseTypeCallback extends ForwardingCallback<JSONObject> {
    final MachBasicUpdater updater;
    /**
     * A one-element array used as an out slot shared with the caller; index 0 must exist.
     */
    final ReleaseChannel[] channels;
    final String deviceId;
    final String version;
    final Callback<Pair<Boolean, Void>> callback;

    BasicReleaseTypeCallback(MachBasicUpdater updater, Callback<Pair<Boolean, Void>> delegate, ReleaseChannel[] channels, String deviceId, String version, Callback<Pair<Boolean, Void>> callback) {
        super(delegate);
        this.updater = updater;
        this.channels = channels;
        this.deviceId = deviceId;
        this.version = version;
        this.callback = callback;
    }

    @Override
    public void onSuccess(JSONObject data) {
        // A response without releaseType fails the step, not defaulting the channel.
        if (data.has("releaseType")) {
            try {
                // The cast throws ClassCastException when releaseType is not a string, for example
                // a number; that is caught below like a JSON error.
                String releaseType = (String) data.get("releaseType");
                // Store device status into database!
                channels[0] = ReleaseChannel.parse(releaseType);
                // Persists the device's channel so it is kept beyond this run.
                updater.database.upsertAlias(deviceId, version, channels[0], null);
                // Success goes to callback, while failures go through onError and the delegate
                // handling of ForwardingCallback; the two callbacks are passed in separately.
                callback.onSuccess(new Pair<>(true, null));
            } catch (JSONException | ClassCastException e) {
                onError(e);
            }
        } else {
            onError(new RequestFailedException("Response from backend doesn't "
                    + "contain key 'releaseType'."));
        }
    }
}
