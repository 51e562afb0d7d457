/*
 * Handles the server's answer listing available DFU and STM updates for a MACH-BASIC device: for
 * each part it either records the newest offered version or deletes the stored package for the
 * current version when none is offered. MachBasicUpdater.fetchAvailableVersions creates it with
 * one-element arrays that it shares with the later download jobs. Whatever is written to
 * dfuLatest[0] and stmLatest[0] here is what downloadDfuUpdate and downloadStmUpdate read next.
 */
package app.fenraro;

import android.util.Log;
import android.util.MalformedJsonException;

import app.callback.ForwardingCallback;

import app.callback2.Callback;

import app.config.ReleaseChannel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.Pair;

import codec.RetryPolicy;

class AvailableUpdatesCallback extends ForwardingCallback<JSONObject> {
    final MachBasicUpdater updater;
    /**
     * Receives the final result; fetchAvailableVersions passes the same object here and as the
     * delegate.
     */
    final Callback<Pair<Boolean, Void>> callback;
    final String[] dfuVersion;
    final ReleaseChannel[] channels;
    final String[] dfuLatest;
    final String[] stmVersion;
    final String[] stmId;
    final String[] stmLatest;

    AvailableUpdatesCallback(MachBasicUpdater updater, Callback<Pair<Boolean, Void>> delegate, Callback<Pair<Boolean, Void>> callback, String[] dfuVersion, ReleaseChannel[] channels, String[] dfuLatest, String[] stmVersion, String[] stmId, String[] stmLatest) {
        super(delegate);
        this.updater = updater;
        this.callback = callback;
        this.dfuVersion = dfuVersion;
        this.channels = channels;
        this.dfuLatest = dfuLatest;
        this.stmVersion = stmVersion;
        this.stmId = stmId;
        this.stmLatest = stmLatest;
    }

    @Override
    public void onSuccess(JSONObject data) {
        Log.d(MachBasicUpdater.TAG, "getMachBasicAvailableUpdates() response: " + data);
        // Both keys must be present; if either is missing the error is reported and no slot is
        // written, so dfuLatest[0] and stmLatest[0] stay null.
        if (!data.has("dfu") || !data.has("stm")) {
            callback.onError(new MalformedJsonException("Response should contain "
                    + "keys 'dfu' and 'stm!"));
            return;
        }
        try {
            final JSONArray dfuUpdates = (JSONArray) data.get("dfu");
            final JSONArray stmUpdates = (JSONArray) data.get("stm");
            // An empty list means the current version has no update in this channel, so its stored
            // package is removed and dfuLatest[0] stays null, which makes downloadRelease skip the
            // DFU download.
            if (dfuUpdates.length() == 0) {
                // DELETE expired DFU update from storage (not available for this version anymore)
                updater.firmwareStore.deleteUpdate(dfuVersion[0], channels[0], RetryPolicy.AccessLevel.BASIC.toString(), MachBasicUpdater.DFU_UPDATE_FILENAME);
            } else {
                // channels[0] holds whatever release type fetchReleaseType left there, so the
                // cleanup uses the same channel the query was made with.
                dfuLatest[0] = updater.latestVersion(dfuUpdates);
            }
            if (stmUpdates.length() == 0) {
                // DELETE expired STM update from storage (not available for this version anymore)
                updater.firmwareStore.deleteUpdate(stmVersion[0], channels[0], RetryPolicy.AccessLevel.BASIC.toString(), updater.stmPackageName(stmId[0]));
            } else {
                stmLatest[0] = updater.latestVersion(stmUpdates);
            }
            callback.onSuccess(new Pair<>(true, null));
        } catch (JSONException e) {
            // A JSON error goes to the inherited onError rather than to callback, so no success
            // pair is sent.
            onError(e);
        }
    }
}
