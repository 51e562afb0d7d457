/*
 * Helpers that read machine and vehicle settings. One builds a QR payload string from a device
 * JSON object, and another fetches a stored setting's "value" from a Motorhome. The rest derive
 * feature flags from the device names and driver config in MachineData. Missing or malformed data
 * gives null or false, but callers must pass a non-null machineBus or machineData.
 */
package app.utils;

import android.util.Log;

import app.device3.Motorhome;

import machine.data.MachineData;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUtils {


    /**
     * An existing "qr" string is returned as is. Otherwise machId, address and type are all
     * required, and a missing one yields null. The new JSON copies those three fields, defaults
     * device to "MACH", and adds bluetooth_pin, IMEI, wifi and serial only when present. For
     * {"machId":"7","address":"X","type":"T"} the result holds those three plus "device":"MACH". A
     * JSONException is logged and ends in null.
     */
    public static String buildQrCode(JSONObject machineBus) {

        Log.d("DeviceUtils", "Received device json object: " + machineBus.toString());

        try {
    
            if (machineBus.has("qr")) {
                return machineBus.getString("qr");
            } else {
                JSONObject json = new JSONObject();
    
                if (!machineBus.has("machId")) {
                    return null;
                } else if (!machineBus.has("address")) {
                    return null;
                } else if (!machineBus.has("type")) {
                    return null;
                }
                json.put("machId", machineBus.getString("machId"));
                json.put("address", machineBus.getString("address"));
                json.put("type", machineBus.getString("type"));
                
                if (machineBus.has("device")) {
                    json.put("device", machineBus.getString("device"));
                } else {
                    json.put("device", "MACH");
                }
                if (machineBus.has("bluetooth_pin")) {
                    json.put("bluetooth_pin", machineBus.getString("bluetooth_pin"));
                }
                if (machineBus.has("IMEI")) {
                    json.put("IMEI", machineBus.getString("IMEI"));
                }
                if (machineBus.has("wifi")) {
                    json.put("wifi", machineBus.getString("wifi"));
                }
                if (machineBus.has("serial")) {
                    json.put("serial", machineBus.getString("serial"));
                }
    
                return json.toString();
            }
    

        } catch (JSONException e) {
            Log.e("DeviceUtils", "Error constructing QR from JSON " + machineBus, e);
        }

        return null;

    }


	/**
	 * Returns the "value" string of the setting named key. It returns null for a null motorhome, a
	 * missing setting, a setting without "value", or a JSONException while reading it.
	 */
	public static String getJsonValue(Motorhome motorhome, String key) {

		if (motorhome == null) return null;

		JSONObject jsonObject = motorhome.getSettingJson(key);
		if (jsonObject != null && jsonObject.has("value")) {
			try {
				return jsonObject.getString("value");
			} catch (JSONException ex) {
				return null;
			}
		}

		return null;
	}

    /**
     * True only when either of the two light-system entries is present together with the EBL227
     * electroblock entry; the electroblock alone or a light system alone gives false.
     */
    public static boolean isLorvirenLightSystem(MachineData machineData) {
        if ((machineData.getDevices().contains("LORVIREN_LIGHT_SYSTEM_LIS_112") || machineData
                .getDevices().contains("LORVIREN_LIGHT_SYSTEM_LIS_104"))
                && machineData.getDevices().contains("LORVIREN_ELECTROBLOCK_EBL227")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Requires linServerName among the devices plus at least one of the three listed electroblock
     * entries. Only then is the driver's "lin" config read, and only the integer 2 counts. "2"
     * gives true and "3" gives false. "two" also gives false, through a logged
     * NumberFormatException, and a null value returns false directly.
     */
    public static boolean isLinVersionTwo(MachineData machineData, String linServerName) {
		boolean isTwo = false;
		if ((machineData.getDevices().contains(linServerName) && (machineData
				.getDevices().contains("LORVIREN_ELECTROBLOCK_CSV416") ||
				machineData.getDevices().contains("LORVIREN_ELECTROBLOCK_EBL227") ||
                    machineData
                .getDevices().contains("NORDELETTRONICA_NE350_ELECTROBLOCK")))) {

		    String linStr = machineData.getDriverConfigValue(linServerName, "lin");
		    if (linStr == null) return false;
		    try {
                int lin = Integer.parseInt(linStr);
                if (lin == 2) {
                    isTwo = true;
                }
            } catch (ClassCastException | NumberFormatException ex) {
		        Log.d("DeviceUtils", "Error casting Object to Int.", ex);
            }
		}
		return isTwo;
	}
	
	// Without a stored value the AC user counts as switched on
	public static boolean isAcUserOn(MachineData machineData, Motorhome motorhome) {
		boolean isAcUserOn = false;
		if (machineData.hasAirConditionTemperature()) {
            String acStoredValue = DeviceUtils.getJsonValue(motorhome, "acUserStoredValue");
            if (acStoredValue == null) {
			    isAcUserOn = true;
            }
            else if ("on".equalsIgnoreCase(acStoredValue)) {
                isAcUserOn = true;
            }
		}
		return isAcUserOn;
	}

}
