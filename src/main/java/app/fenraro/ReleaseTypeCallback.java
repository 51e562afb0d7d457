/*
 * Handles the backend's device-status reply in the LTE download chain. It reads "releaseType",
 * parses it into channels[0] and saves it on the repository alias for this mach and version, then
 * reports Pair(true, null). A missing key, a non-string value or a JSON error goes to onError
 * instead.
 */
package app.fenraro;

import com.misarex.lib.mach.devices.error.RequestFailedException;

import app.callback.ForwardingCallback;

import app.callback2.Callback;

import app.config.ReleaseChannel;

import util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

class ReleaseTypeCallback extends ForwardingCallback<JSONObject> {
    final LteFirmwareUpdater owner;
    final ReleaseChannel[] channels;
    final String machId;
    final String version;
    final Callback callback;

    ReleaseTypeCallback(LteFirmwareUpdater owner, Callback delegate, ReleaseChannel[] channels, String machId, String version, Callback callback) {
        super(delegate);

        this.owner = owner;
        this.channels = channels;
        this.machId = machId;
        this.version = version;
        this.callback = callback;
    }

    @Override
    public void onSuccess(JSONObject object) {
        if (object.has("releaseType")) {
            try {
                String temp = (String) object.get("releaseType");
                // channels is the same array the later download jobs read, so this replaces the
                // channel originally passed to download.
                channels[0] = ReleaseChannel.parse(temp);
                // The release type is saved with the version given to download, so later
                // initFenraRo2 calls read the backend's channel.
                owner.database.upsertAlias(machId, version, channels[0], null);

                callback.onSuccess(new Pair<>(true, null));
            } catch (JSONException | ClassCastException e) {
                onError(e);
            }
        } else {
            onError(new RequestFailedException("Response from backend doesn't contain key 'releaseType'."));
        }
    }
}
