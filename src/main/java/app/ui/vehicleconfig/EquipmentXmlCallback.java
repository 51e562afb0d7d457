/*
 * Parses the XML returned for a looked-up vehicle and copies its entries into the fragment's
 * inputs and fields. Before parsing, it stores the vehicle's trimmed serial number and the request
 * type as pendingMachId and pendingSeason, which BackendUploadCallback later reads to decide
 * whether to send its follow-up request. Each entry in the XML is a key with a KEY_VALUE. Known
 * keys fill specific inputs, the vehicle type, the matrix or the season, and all other keys become
 * items of the fragment's equipment array. XML, IO and JSON errors end with a toast.
 */
package app.ui.vehicleconfig;

import android.app.Activity;
import android.util.Log;

import com.misarex.app.ui.activity.MainActivity;

import analytics.AppConstants;

import app.device3.PropertyValue;

import app.callback2.Callback;

import java.io.IOException;
import java.io.StringReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import misarex.com.machremote.R;

class EquipmentXmlCallback implements Callback<String> {
    final SerialNumberCallback serialCallback;
    final JSONObject vehicleJson;

    /**
     * Created by SerialNumberCallback with the first object of its reply array; the fragment and
     * requestType are read through that callback.
     */
    EquipmentXmlCallback(SerialNumberCallback serialCallback, JSONObject vehicleJson) {
        this.serialCallback = serialCallback;
        this.vehicleJson = vehicleJson;
    }

    /**
     * Clears the chassis id input; onSuccess posts this to the UI thread.
     */
    private void refreshUi() {
        serialCallback.fragment.chassisIdInput.setInputText("");
    }

    @Override
    public void onSuccess(String response) {
        Log.d("VehicleConfigurationFragment", "Received XML response in string format: " + response);

        try {
            // These are assigned before any XML is read, so they stay set even if parsing fails
            // later. A missing serialNumber throws JSONException and ends in the parse-error
            // toast.
            serialCallback.fragment.pendingMachId = vehicleJson.getString("serialNumber").trim();
            serialCallback.fragment.pendingSeason = serialCallback.requestType;
            Activity activity = serialCallback.fragment.getActivity();
            // UI work goes through the activity's UI thread and is skipped when the fragment has
            // no activity or the activity is finishing.
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(this::refreshUi);
            }

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xmlPullParser = factory.newPullParser();
            xmlPullParser.setInput(new StringReader(response));
            int event = xmlPullParser.getEventType();
            // A fresh array is created on every response, so equipment from an earlier lookup
            // never mixes with this one.
            serialCallback.fragment.equipment = new JSONArray();

            String key;
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        Log.d("VehicleConfigurationFragment", "XML document start");
                        break;
                    case XmlPullParser.START_TAG:
                        // Expects each Table element to hold a key element followed directly by a
                        // KEY_VALUE element. next() moves onto the key's start tag, nextText()
                        // reads its text and leaves the parser on its end tag, and the second
                        // next() moves onto the following start tag.
                        if (xmlPullParser.getName().equals("Table")) {
                            xmlPullParser.next();
                            key = xmlPullParser.nextText();
                            xmlPullParser.next();

                            // A Table whose second child is not KEY_VALUE adds nothing, and the
                            // outer loop carries on from the current position.
                            if (xmlPullParser.getName().equals("KEY_VALUE")) {
                                String keyValue = xmlPullParser.nextText();
                                switch (key) {
                                    case "produkt":
                                        Activity activity2 = (MainActivity) serialCallback.fragment.getActivity();
                                        // Returning here ends the whole parse, so entries after
                                        // this one are not read.
                                        if (activity2 == null || activity2.isFinishing()) {
                                            Log.e("VehicleConfigurationFragment", "Activity is null. Cannot update UI.");
                                            return;
                                        }
                                        String vehicleTypeValue = keyValue;
                                        // The value is copied into a local that is never
                                        // reassigned so the lambda can capture it, because
                                        // keyValue itself is reassigned in the default branch.
                                        activity2.runOnUiThread(() -> applyVehicleType(vehicleTypeValue));
                                        break;
                                    case "model":
                                        // Each of these keys fills exactly one input through the
                                        // fragment's setInputTextUnlessZero.
                                        serialCallback.fragment.setInputTextUnlessZero(serialCallback.fragment.vehicleModelInput, keyValue);
                                        break;
                                    case "dolzina":
                                        serialCallback.fragment.setInputTextUnlessZero(serialCallback.fragment.vehicleLengthInput, keyValue);
                                        break;
                                    case "motor":
                                        serialCallback.fragment.setInputTextUnlessZero(serialCallback.fragment.engineModelInput, keyValue);
                                        break;
                                    case "paket":
                                        serialCallback.fragment.setInputTextUnlessZero(serialCallback.fragment.vehiclePackageInput, keyValue);
                                        break;
                                    case "id":
                                        serialCallback.fragment.setInputTextUnlessZero(serialCallback.fragment.chassisIdInput, keyValue);
                                        break;
                                    case "sasija":
                                        serialCallback.fragment.setInputTextUnlessZero(serialCallback.fragment.chassisNumberInput, keyValue);
                                        break;
                                    case "matrica":
                                        serialCallback.fragment.matrix = keyValue;
                                        break;
                                    case "sezona":
                                        try {
                                            // On a non-numeric value, the previous season is kept
                                            // and only a toast is shown.
                                            serialCallback.fragment.season = Integer.parseInt(keyValue);
                                        } catch (Throwable ignore) {
                                            serialCallback.fragment.showToast(R.string.upro_response_error_incorrect_format_season);
                                        }
                                        break;
                                    default:
                                        // otherwise it is an equipment description
                                        if ("O".equals(keyValue)) {
                                            keyValue = "optional";
                                        } else if ("X".equals(keyValue)) {
                                            keyValue = "standard";
                                        }
                                        try {
                                            JSONObject equipmentObject = new JSONObject();
                                            equipmentObject.put("key", key);
                                            equipmentObject.put("value", keyValue);
                                            serialCallback.fragment.equipment.put(equipmentObject);
                                        } catch (Exception ignore) {
                                            Log.e("VehicleConfigurationFragment", "Error constructing equipment json object for key " +
                                                    key + " and value " + keyValue);
                                        }
                                        break;
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Advances from wherever the case above left the parser; for a complete Table
                // entry, that is the KEY_VALUE end tag.
                event = xmlPullParser.next();
            }
            Log.d("VehicleConfigurationFragment", "End document");
        } catch (XmlPullParserException | IOException | JSONException e) {
            Log.e("VehicleConfigurationFragment", "Received XML pull parser exception.", e);
            serialCallback.fragment.showToast(R.string.cannot_parse_upro_xml_response);
        }
    }

    /**
     * Maps "A" to MOTORHOME, "P" to CARAVAN, and every other value, null included, to VAN. It sets
     * both the row's shown value and the fragment's vehicleType, then updates visibility for that
     * type. Runs on the UI thread.
     */
    private void applyVehicleType(String keyValue) {
        if ("A".equals(keyValue)) {
            serialCallback.fragment.vehicleTypeRow.setOnlyUiValue(new PropertyValue(AppConstants.VehicleType.MOTORHOME.toString()));
            serialCallback.fragment.vehicleType = AppConstants.VehicleType.MOTORHOME;
        } else if ("P".equals(keyValue)) {
            serialCallback.fragment.vehicleTypeRow.setOnlyUiValue(new PropertyValue(AppConstants.VehicleType.CARAVAN.toString()));
            serialCallback.fragment.vehicleType = AppConstants.VehicleType.CARAVAN;
        } else {
            serialCallback.fragment.vehicleTypeRow.setOnlyUiValue(new PropertyValue(AppConstants.VehicleType.VAN.toString()));
            serialCallback.fragment.vehicleType = AppConstants.VehicleType.VAN;
        }
        serialCallback.fragment.updateVehicleTypeVisibility(serialCallback.fragment.vehicleType);
    }

    @Override
    public void onError(Throwable error) {
        Log.e("VehicleConfigurationFragment", "Received error response for SOAP WS request.", error);
        serialCallback.fragment.showToast(R.string.vehicle_chassis_response_error);
    }
}
