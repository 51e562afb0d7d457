package app.ui.fragments;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import app.callback2.Callback;
import app.device3.PropertyValue;
import app.dialogs.YesNoDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import misarex.com.machremote.R;

import task.scheduler.AsyncTasks;

/**
 * Handles the server response for a scanned tire sensor QR code.
 * The response holds either a single sensor address, or a '_'
 * delimited list of addresses, one for each tire of the scanned axle.
 */
class SensorRegistrationCallback implements Callback<JSONObject> {

    final String valueId;
    final String code;
    final TireSensorFragment fragment;

    SensorRegistrationCallback(TireSensorFragment fragment, String valueId, String code) {
        this.fragment = fragment;
        this.valueId = valueId;
        this.code = code;
    }

    /**
     * Registers a new sensor address to the internal writable MACH props.
     * @param valueIds the address valueIds that needs to be written based on which axle the user scanned the QR card on
     * @param index the index of the valueId in the array
     * @param addressList the list of sensors that were returned to us by the server
     * @param callback registration callback
     */
    private void registerAddress(String[] valueIds,
                                 int index, String[] addressList, Callback callback) {
        // The same index pairs valueIds with addressList. A response "A_B" writes A to the odd
        // tire and B to the even tire of the axle, whichever of the two was scanned.
        String sensorFieldId = valueIds[index];
        String sensorAddress = addressList[index];
        fragment.machHandler.setValue(sensorFieldId,
                new PropertyValue(sensorAddress),
                new PairRegisterCallback(this, sensorFieldId, sensorAddress, callback)
        );
    }

    private void openSupportEmail(String code, boolean openEmail) {
        if (openEmail) {
            try {
                String subject = "MACH TPMS registration problem: " + code;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("mailto:support@company.example" +
                        "?subject=" + subject));
                fragment.mainActivity.startActivity(intent);
            } catch (Throwable err) {
                Log.e(TireSensorFragment.TAG, "Error opening email application.", err);
            }
        }
    }

    private void showErrorDialog(String code) {
        fragment.mainActivity.hideProgressIndicator();
        new YesNoDialog(fragment.mainActivity, R.string.tpms_registration_error_title,
                R.string.tpms_registration_error_subtitle, R.string.support,
                R.string.close,
                openEmail -> openSupportEmail(code, openEmail)
        ).show();
    }

    @Override
    public void onSuccess(JSONObject result) {
        Log.d(TireSensorFragment.TAG, "Received API callback: " + result.toString());
        // A response without sensorId counts as a failure, and no address is written.
        if (!result.has("sensorId")) {
            fragment.onRegistrationFailed();
            return;
        }
        try {
            String sensorId = result.getString("sensorId");
            // An empty sensorId also takes this path and is written unchanged, which the fragment
            // shows as unlinked.
            if (!sensorId.contains("_")) {
                // A single address is written to the scanned tire
                fragment.machHandler.setValue(valueId,
                        new PropertyValue(sensorId),
                        new SingleRegisterCallback(this, sensorId));
                return;
            }

            // Several addresses are written to the tires of the scanned axle
            String[] addressList = sensorId.split("_");
            String[] valueIds = null;

            if (valueId.equals("TIRE_1_ADDRESS") ||
                    valueId.equals("TIRE_2_ADDRESS"))
                valueIds = new String[]{"TIRE_1_ADDRESS", "TIRE_2_ADDRESS"};
            else if (valueId.equals("TIRE_3_ADDRESS") ||
                    valueId.equals("TIRE_4_ADDRESS"))
                valueIds = new String[]{"TIRE_3_ADDRESS", "TIRE_4_ADDRESS"};
            else if (valueId.equals("TIRE_5_ADDRESS") ||
                    valueId.equals("TIRE_6_ADDRESS"))
                valueIds = new String[]{"TIRE_5_ADDRESS", "TIRE_6_ADDRESS"};

            if (valueIds == null || addressList.length < valueIds.length) {
                // The scanned tire belongs to no known axle, or too few addresses were returned
                fragment.onRegistrationFailed();
                return;
            }

            // One job is created per tire of the axle, so any addresses after the second are
            // ignored.
            int itemCount = valueIds.length;
            List<AsyncTasks.AsyncJob<Void>> jobs = new ArrayList<>();
            for (int i = 0; i < itemCount; i++) {
                final String[] axleValueIds = valueIds;
                final int index = i; // make i final to be used in lambda
                jobs.add(callback -> registerAddress(axleValueIds, index, addressList, callback));
            }
            AsyncTasks.collectAll(jobs, new GroupRegisterCallback(this));
        } catch (JSONException err) {
            onError(err);
        }
    }

    @Override
    public void onError(Throwable err) {
        Log.e(TireSensorFragment.TAG, "Error registering TPMS sensor.", err);
        String message = err.getMessage();
        // Only an error whose message contains this text offers the support dialog. A null or
        // different message gets the generic failure dialog.
        if (message == null || !message.contains("QR code did not return any valid MAC address")) {
            fragment.onRegistrationFailed();
        } else {
            if (fragment.mainActivity.isFinishing()) return;
            fragment.mainActivity.runOnUiThread(() -> showErrorDialog(code));
        }
    }
}
