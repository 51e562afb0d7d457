/*
 * Handles the reply to the serial-number lookup. The reply must be a non-empty JSON array whose
 * first object has a serialNumber. That object is handed to EquipmentXmlCallback together with a
 * request built from requestType that fetches the equipment XML. Rejected or unparsable replies
 * show a toast.
 */
package app.ui.vehicleconfig;

import android.util.Log;

import app.callback2.Callback;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import okhttp3.Request;

import requests.RequestFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import misarex.com.machremote.R;

class SerialNumberCallback implements Callback<String> {
    final VehicleConfigurationFragment fragment;
    /**
     * Passed to RequestFactory.buildRequest here, and later stored by EquipmentXmlCallback as the
     * fragment's pendingSeason.
     */
    final int requestType;

    SerialNumberCallback(VehicleConfigurationFragment fragment, int requestType) {
        this.fragment = fragment;
        this.requestType = requestType;
    }

    @Override
    public void onSuccess(String response) {
        if (response == null || response.isEmpty()) {
            Log.e("VehicleConfigurationFragment", "Received empty response from machdb query. Should receive empty array or array with JSONObject.");
            fragment.showToast(R.string.wrong_response_from_machdb_query);
            // Each early rejection clears the fragment's in-progress flag so it does not stay set
            // for a lookup that has ended.
            fragment.requestInProgress.set(false);
            return;
        }
        try {
            JSONArray vehicleInfoArray = new JSONArray(response);
            if (vehicleInfoArray.length() == 0) {
                fragment.showToast(R.string.wrong_response_from_machdb_query);
                fragment.requestInProgress.set(false);
                return;
            }
            // Only the first element is used; any further elements are ignored.
            JSONObject vehicleJson = vehicleInfoArray.getJSONObject(0);
            if (!vehicleJson.has("serialNumber")) {
                fragment.showToast(R.string.wrong_response_from_machdb_query);
                fragment.requestInProgress.set(false);
                return;
            }
            // The two null arguments are the positions that BackendUploadCallback later fills with
            // fragment.machId and pendingMachId.
            Request request = RequestFactory.buildRequest(requestType, null, null);
            // get equipment XML
            fragment.scanHelper.execute(request, new EquipmentXmlCallback(this, vehicleJson));
        } catch (JSONException e) {
            Log.e("VehicleConfigurationFragment", "JSON exception while parsing response from machdb query.", e);
            fragment.showToast(R.string.wrong_response_from_machdb_query);
        }
    }

    @Override
    public void onError(Throwable error) {
        FirebaseCrashlytics.getInstance().recordException(error);
        Log.e("VehicleConfigurationFragment", "Error retrieving serial number from MACH production database.", error);
        fragment.showToast(R.string.cannot_retrieve_serial_number_from_production_database);
    }
}
