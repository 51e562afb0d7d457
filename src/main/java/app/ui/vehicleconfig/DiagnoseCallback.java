/*
 * Handles the reply to a device scan started from the diagnostics screen. On success it merges the
 * scanned devices with the fragment's previously fetched devicesJson, keeping at most one fridge,
 * one air conditioner and one heater, and flags each of these whose driver is new or changed. The
 * merged array is stored on the fragment and shown in a yes/no dialog, and a yes answer goes
 * through ConfirmListener to the finish button. Both success and error re-enable the diagnose
 * button that the fragment disabled when the scan began.
 */
package app.ui.vehicleconfig;

import static app.ui.vehicleconfig.VehicleDiagnosticFragment.TAG;

import android.util.Log;
import android.view.View;

import com.misarex.app.ui.activity.MainActivity;

import app.callback2.Callback;

import app.dialogs.YesNoDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import misarex.com.machremote.R;

class DiagnoseCallback implements Callback<JSONObject> {

    /**
     * The owning fragment; it is read for its views, its devicesJson and its activity, and it
     * receives the merged device list.
     */
    final VehicleDiagnosticFragment fragment;

    DiagnoseCallback(VehicleDiagnosticFragment fragment) {
        this.fragment = fragment;
    }

    private void enableDiagnoseButton() {
        fragment.diagnoseButton.setEnabled(true);
        fragment.diagnoseButton.setAlpha(1.0f);
    }

    /**
     * Each detection message is either empty or starts with a newline, so only the changed
     * categories add lines below the headline. Setting diagnosticDevices is what lets the
     * fragment's own finish handler pass its null check, and showing finishLayout gives a second
     * way to confirm besides the dialog.
     */
    private void showResultDialog(MainActivity activity,
                                  String newFridgeDetectedMsg,
                                  String newAcDetectedMsg,
                                  String newHeaterDetectedMsg,
                                  JSONArray devices) {
        String message = activity.getString(R.string.diagnostics_result) + "\n" +
                activity.getString(R.string.updated_vehicle_config) +
                newFridgeDetectedMsg + newAcDetectedMsg + newHeaterDetectedMsg
                + "\n\n" + String.format(fragment.getString(R.string.press_named_button_to_confirm),
                fragment.getString(R.string.finish));
        fragment.diagnosticDevices = devices;
        fragment.finishLayout.setVisibility(View.VISIBLE);
        YesNoDialog yesNoDialog = new YesNoDialog(activity, message,
                activity.getString(R.string.finish), activity.getString(R.string.cancel),
                new ConfirmListener(this));
        yesNoDialog.show();
    }

    private void enableDiagnoseButton2() {
        fragment.diagnoseButton.setEnabled(true);
        fragment.diagnoseButton.setAlpha(1.0f);
    }

    @Override
    public void onSuccess(final JSONObject result) {
        Log.d(TAG, "Received diagnose button response " + result.toString());
        MainActivity activity = (MainActivity) fragment.getActivity();
        if (activity == null || activity.isFinishing()) {
            Log.e(TAG, "Activity is null. Cannot update UI.");
            return;
        }

        // The button is re-enabled before the reply is inspected, so every outcome below, failure
        // toasts included, leaves it usable again.
        activity.runOnUiThread(this::enableDiagnoseButton);

        // A reply without a devices key counts as a failed scan.
        if (!result.has("devices")) {
            fragment.showToast(R.string.diagnostics_failed);
            return;
        }
        // The merge needs the list the fragment fetched; if that request has not succeeded yet,
        // the user is told to retry.
        if (fragment.devicesJson == null) {
            fragment.showToast(R.string.please_wait_and_try_again);
            return;
        }

        // The final array holds kept existing devices and whitelisted new ones, followed by at
        // most one fridge, one AC and one heater.
        final JSONArray devices = new JSONArray();

        //existing devices
        JSONObject fridge = null;
        JSONObject heater = null;
        JSONObject ac = null;

        try {
            Map<String, JSONObject> devicesMap = new HashMap<>();
            // This throws JSONException, caught below, when devicesJson has no devices array. A
            // device without an id, or a compared device without a driver, likewise ends the whole
            // merge with the failure toast.
            JSONArray existingDevices = fragment.devicesJson.getJSONArray("devices");

            // If two entries share a category, such as two fridge ids, the later one wins and the
            // earlier one is not carried over.
            for(int i = 0; i < existingDevices.length(); i++) {
                final JSONObject device = existingDevices.getJSONObject(i);
                String deviceId = (String) device.get("id");

                if ("SYVALOR_REFRIGERATOR".equals(deviceId) || "ALBERIO_REFRIGERATOR".equals(deviceId)) {
                    //we call this potential duplicate fridge, real fridge detection is done below
                    fridge = device;
                } else if ("IXLERIX_AIR_CONDITIONING".equals(deviceId)) {
                    ac = device;
                } else if ("ALDE_HEATER".equals(deviceId) || "IXLERIX_HEATERS".equals(deviceId) || "CALRILIX_HEATER".equals(deviceId)) {
                    heater = device;
                } else {
                    //all devices except fridges, heaters and ac are added to final devices array
                    devices.put(device);
                }

                // Every existing id is recorded, fridges, AC and heaters included, so the scan
                // loop can tell which other devices are already listed.
                devicesMap.put(deviceId, device);
            }

            JSONArray newDevices = result.getJSONArray("devices");
            JSONObject newFridge = null;
            JSONObject newHeater = null;
            JSONObject newAc = null;
            String id;

            for(int i = 0; i < newDevices.length(); i++) {
                final JSONObject device = newDevices.getJSONObject(i);
                id = (String) device.get("id");

                if ("SYVALOR_REFRIGERATOR".equals(id) || "ALBERIO_REFRIGERATOR".equals(id)) {
                    //fridge detected
                    newFridge = device;
                } else if ("IXLERIX_AIR_CONDITIONING".equals(id)) {
                    //AC detected
                    newAc = device;
                } else if ("ALDE_HEATER".equals(id) || "IXLERIX_HEATERS".equals(id) || "CALRILIX_HEATER".equals(id)) {
                    //heater detected
                    newHeater = device;
                } else {
                    //all devices except fridge, heater and ac are checked here
                    if (!devicesMap.containsKey(id)) {
                            // An unlisted scanned device is added only if its id is one of these
                            // seven, and any other new id is dropped. A known id is not added
                            // twice, because its existing copy is already in devices.
                            if (id.equals("GEMALTO_MODULE") || id.equals("SYSTEM_MACH") || id.equals("GPS_MODULE")
                            || id.equals("SIMARINE_GAS_SENSOR") || id.equals("ACCELEROMETER") || id.equals("PRESSURE_SENSOR")
                            || id.equals("TYRE_PRESSURE_SENSOR")) {
                        devices.put(device);
                        }
                    }
                }
            }

            String newFridgeDetectedMsg = "";
            String newAcDetectedMsg = "";
            String newHeaterDetectedMsg = "";
            // If both an old and a new fridge exist, the new one replaces the old, and a message
            // appears only when the driver strings differ. For example, drivers X and Y give the
            // message, while X and X give none. An old fridge alone is kept, and a new fridge
            // alone is added with the message. The AC and heater blocks follow the same rule.
            if (fridge != null && newFridge != null) {
                String driver = fridge.getString("driver");
                if (!newFridge.getString("driver").equals(driver)) {
                    //fridge appeared to be different than before
                    newFridgeDetectedMsg = '\n' + activity.getString(R.string.new_fridge_detected);
                }
                //anyway, we put newly detected fridge to devices
                devices.put(newFridge);
            } else if (fridge != null) {
                //just old fridge exists
                devices.put(fridge);
            } else if (newFridge != null) {
                //new fridge
                newFridgeDetectedMsg = '\n' + activity.getString(R.string.new_fridge_detected);
                devices.put(newFridge);
            }

            if (ac != null && newAc != null) {
                String driver = ac.getString("driver");
                if (!newAc.getString("driver").equals(driver)) {
                    //ac appeared to be different than before
                    newAcDetectedMsg = '\n' + activity.getString(R.string.new_ac_detected);
                }
                //anyway, we put newly detected ac to devices
                devices.put(newAc);
            } else if (ac != null) {
                //just old ac exists
                devices.put(ac);
            } else if (newAc != null) {
                //new ac
                newAcDetectedMsg = '\n' + activity.getString(R.string.new_ac_detected);
                devices.put(newAc);
            }

            if (heater != null && newHeater != null) {
                String driver = heater.getString("driver");
                if (!newHeater.getString("driver").equals(driver)) {
                    //heater appeared to be different than before
                    newHeaterDetectedMsg = '\n' + activity.getString(R.string.new_heater_detected);
                }
                //anyway, we put newly detected heater to devices
                devices.put(newHeater);
            } else if (heater != null) {
                //just old heater exists
                devices.put(heater);
            } else if (newHeater != null) {
                //new heater
                newHeaterDetectedMsg = '\n' + activity.getString(R.string.new_heater_detected);
                devices.put(newHeater);
            }

            // The activity is read and checked again right before the dialog is posted, so a host
            // that finished while the reply was processed gets no dialog.
            final MainActivity currentActivity = (MainActivity) fragment.getActivity();
            if (currentActivity == null || currentActivity.isFinishing()) {
                Log.e(TAG, "Activity is null. Cannot update UI.");
                return;
            }
            // These copies are needed because the message variables are reassigned above, and a
            // lambda may only capture effectively final locals.
            final String fridgeMsg = newFridgeDetectedMsg;
            final String acMsg = newAcDetectedMsg;
            final String heaterMsg = newHeaterDetectedMsg;
            currentActivity.runOnUiThread(() -> showResultDialog(currentActivity, fridgeMsg, acMsg, heaterMsg, devices));
        } catch (JSONException e) {
            // A JSON failure never reaches showResultDialog, so diagnosticDevices stays null as
            // the click left it and the finish row stays hidden.
            Log.e(TAG, "Extracting devices JSONArray failed.", e);
            fragment.showToast(R.string.diagnostics_failed);
        }
    }

    @Override
    public void onError(Throwable throwable) {
        Log.e(TAG, "Starting device diagnose failed!", throwable);
        MainActivity activity = (MainActivity) fragment.getActivity();
        if (activity == null || activity.isFinishing()) {
            Log.e(TAG, "Activity is null. Cannot update UI.");
            return;
        }
        // This only re-enables the button. No toast is shown and diagnosticDevices stays null, so
        // finishing stays blocked until a scan succeeds.
        activity.runOnUiThread(this::enableDiagnoseButton2);
    }
}
