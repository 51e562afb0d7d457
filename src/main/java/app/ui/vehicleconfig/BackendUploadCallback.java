/*
 * Continues a save after the configuration has been posted to the backend. When
 * EquipmentXmlCallback has left a pending season and serial number on the fragment, a follow-up
 * request is sent through the fragment's scanHelper and UproUploadCallback finishes the save.
 * Otherwise the configuration is stored directly.
 */
package app.ui.vehicleconfig;

import android.util.Log;

import okhttp3.Request;

import app.callback2.Callback;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import requests.RequestFactory;

import org.json.JSONObject;

import misarex.com.machremote.R;

class BackendUploadCallback implements Callback<JSONObject> {
    final VehicleConfigurationFragment fragment;
    /**
     * Kept so that whichever path finishes the save, this class or UproUploadCallback, passes the
     * same vehicle and equipment objects to storeConfig.
     */
    final JSONObject vehicleJson;
    final JSONObject equipmentJson;

    BackendUploadCallback(VehicleConfigurationFragment fragment, JSONObject vehicleJson, JSONObject equipmentJson) {
        this.fragment = fragment;
        this.vehicleJson = vehicleJson;
        this.equipmentJson = equipmentJson;
    }

    @Override
    public void onSuccess(JSONObject response) {
        Log.d("VehicleConfigurationFragment", "Config was posted to MACH-BACKEND");

        // EquipmentXmlCallback.onSuccess sets both values together. If either is missing, the
        // follow-up request is skipped and a toast tells the user it is proceeding without it.
        if (fragment.pendingSeason != null && fragment.pendingMachId != null) {
            // equipment XML was retrieved successfully. now post it to UPRO
            Request uproRequest = RequestFactory.buildRequest(fragment.pendingSeason, fragment.machId, fragment.pendingMachId);

            Log.d("VehicleConfigurationFragment", "Synchronizing data with UPRO.");
            fragment.scanHelper.execute(uproRequest, new UproUploadCallback(this));
        } else {
            fragment.showToast(R.string.proceeding_without_upro_sync);
            // store config without UPRO
            fragment.storeConfig(fragment.machId, vehicleJson, equipmentJson);
        }
    }

    @Override
    public void onError(Throwable error) {
        FirebaseCrashlytics.getInstance().recordException(error);
        Log.e("VehicleConfigurationFragment", "Error posting request to backend!", error);
        fragment.showToast(R.string.storing_config_on_backend_failed);
    }
}
