/*
 * Handles the backend's list of newer firmware for a BASIC LTE mach. For each of the "dfu" and
 * "stm" arrays, an empty list deletes the package stored for the current version, while a
 * non-empty list writes its highest version into dfuLatest or stmLatest. Those arrays start null,
 * so an empty list leaves the matching download step with nothing to fetch.
 */
package app.fenraro;

import android.util.Log;
import android.util.MalformedJsonException;

import app.callback.ForwardingCallback;

import app.callback2.Callback;

import app.config.ReleaseChannel;

import codec.RetryPolicy.AccessLevel;

import util.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class VersionsCallback extends ForwardingCallback<JSONObject> {
    final LteFirmwareUpdater owner;
    final Callback callback;
    final String[] dfuVersions;
    final ReleaseChannel[] channels;
    final String[] dfuLatest;
    final String[] stmVersions;
    final String[] stmLatest;

    VersionsCallback(LteFirmwareUpdater owner, Callback delegate, Callback callback, String[] dfuVersions, ReleaseChannel[] channels, String[] dfuLatest, String[] stmVersions, String[] stmLatest) {
        super(delegate);

        this.owner = owner;
        this.callback = callback;
        this.dfuVersions = dfuVersions;
        this.channels = channels;
        this.dfuLatest = dfuLatest;
        this.stmVersions = stmVersions;
        this.stmLatest = stmLatest;
    }

    @Override
    public void onSuccess(JSONObject object) {
        Log.d("AndroidHwLte1Updater", "getHwLte1AvailableUpdates() response: " + object);

        // Both keys must be present; otherwise a MalformedJsonException goes straight to callback
        // instead of through onError.
        if (object.has("dfu") && object.has("stm")) {
            try {
                JSONArray dfuArray = (JSONArray) object.get("dfu");
                JSONArray stmArray = (JSONArray) object.get("stm");

                // An empty list means nothing newer is offered, so any stored package for the
                // current version is removed.
                if (dfuArray.length() == 0) {
                    owner.fileStore.deleteUpdate(dfuVersions[0], channels[0], AccessLevel.BASIC_LTE.toString(), "_mach_basic_lte_dfu_update.zip");
                } else {
                    dfuLatest[0] = owner.getLatestVersion(dfuArray);
                }

                if (stmArray.length() == 0) {
                    owner.fileStore.deleteUpdate(stmVersions[0], channels[0], AccessLevel.BASIC_LTE.toString(), "_mach_basic_lte_stmf205_update.zip");
                } else {
                    stmLatest[0] = owner.getLatestVersion(stmArray);
                }

                // Reports true even when neither list had entries, so the download jobs run and
                // skip on their null latest values.
                callback.onSuccess(new Pair<>(true, null));
            } catch (JSONException e) {
                // Passes the JSON error to ForwardingCallback's onError with the delegate given to
                // super.
                onError(e);
            }
        } else {
            callback.onError(new MalformedJsonException("Response should contain keys 'dfu' and 'stm!"));
        }
    }
}
