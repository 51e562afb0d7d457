/*
 * Reads and writes four gas-sensor settings kept on the MACH-BASIC device. isGasSensorKey and
 * keyFor accept the same four key names for the gas sensor device type, so a pair that passes the
 * check always maps to a two-byte code. Reads are synchronous: a GET_DEVICE_VALUE frame goes over
 * the UART communicator, and the reply minus its first byte becomes a String. Writes pack the key
 * and value into a JSON request for the Motorhome API. Their outcome is only logged from a
 * callback.
 */
package app.device;

import android.util.Log;

import app.callback2.Callback;

import app.config.ValueConfigs;

import app.device3.Motorhome;

import app.protocol.SystemRequest;

import codec.HexUtil;

import ble.BleCommands;

import org.json.JSONException;
import org.json.JSONObject;

import transport.UartCommunicator;

public class MachBasicDeviceStorage {
    private final UartCommunicator client;
    private final Motorhome machBasicApi;
    // MACH-BASIC key codes
    private static final byte[] REGISTERED_SENSOR_KEY = {0x00, 0x01};
    private static final byte[] REGISTERED_SENSOR_BACKUP_KEY = {0x00, 0x02};
    private static final byte[] GAS_BOTTLE_HEIGHT_KEY = {0x00, 0x03};
    private static final byte[] GAS_BOTTLE_HEIGHT_BACKUP_KEY = {0x00, 0x04};
    /**
     * writeValue substitutes this for an empty string, so the write still carries 32 bytes and
     * passes the 1 to 32 byte length check.
     */
    static private final byte[] EMPTY_VALUE = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00};

    public MachBasicDeviceStorage(UartCommunicator c, Motorhome m) {
        client = c;
        machBasicApi = m;
    }

    /*
     * Get the MACH-BASIC key for the value identified by the given deviceId and keyId.
     */
    private byte[] keyFor(String deviceId, String keyId) {
        byte[] key = null;
        // Any other device id, or an unknown key name for the gas sensor, leaves the key null.
        // Both callers log that and do nothing else.
        if (deviceId.equals(ValueConfigs.DeviceType.SIMARINE_GAS_SENSOR.toString())) {
                switch (keyId) {
                    case "REGISTERED_GAS_SENSOR":
                        key = REGISTERED_SENSOR_KEY;
                        break;
                    case "REGISTERED_GAS_SENSOR_BACKUP":
                        key = REGISTERED_SENSOR_BACKUP_KEY;
                        break;
                    case "GAS_BOTTLE_HEIGHT":
                        key = GAS_BOTTLE_HEIGHT_KEY;
                        break;
                    case "GAS_BOTTLE_HEIGHT_BACKUP":
                        key = GAS_BOTTLE_HEIGHT_BACKUP_KEY;
                        break;
                }
        }
        return key;
    }

    String readValue(String deviceId, String keyId) {
        byte[] requestKey = this.keyFor(deviceId, keyId);
        if (requestKey == null) {
            Log.e("MachBasicDeviceStorage", "Extracted key for device ID: " + deviceId +
                    " and value ID: " + keyId + " is NULL!");
            return null;
        }
        try {
            SystemRequest request = new SystemRequest(BleCommands.GET_DEVICE_VALUE, requestKey, 1000L);
            // Runs on the caller's thread. Any Throwable raised here or in the slicing below is
            // caught, logged and turned into null.
            byte[] valueBytes = this.client.sendInfoFrame(request);
            // The first reply byte is dropped, so a 4-byte reply gives a 3-byte value. An empty
            // reply makes the length -1, and the resulting exception ends in the catch.
            int valueLength = valueBytes.length - 1;
            byte[] value = new byte[valueLength];
            System.arraycopy(valueBytes, 1, value, 0, valueLength);
            // Decodes with the platform default charset, matching the getBytes call in writeValue.
            return new String(value);
        } catch (Throwable e) {
            Log.e("MachBasicDeviceStorage", "Exception while fetching user setting for key " + keyId + " of device "
                    + deviceId + " from MACH-BASIC. Message: " + e.getMessage());
            return null;
        }
    }

    boolean isGasSensorKey(String deviceId, String keyId) {
        return (deviceId.equals(ValueConfigs.DeviceType.SIMARINE_GAS_SENSOR.toString()) &&
                (keyId.equals("REGISTERED_GAS_SENSOR") ||
                        keyId.equals("REGISTERED_GAS_SENSOR_BACKUP") ||
                        keyId.equals("GAS_BOTTLE_HEIGHT") ||
                        keyId.equals("GAS_BOTTLE_HEIGHT_BACKUP")));
    }

    /*
     * Write the given value to the value identified by the given deviceId and keyId to the device.
     */
    void writeValue(String deviceId, String keyId, String value) {
        byte[] requestKey = this.keyFor(deviceId, keyId);
        if (requestKey == null) {
            Log.e("MachBasicDeviceStorage", "Extracted key for device ID: " + deviceId +
                    " and value ID: " + keyId + " is NULL!");
            return;
        }

        // Checked before getBytes, so a null value is logged rather than throwing.
        if (value == null) {
            Log.e("MachBasicDeviceStorage", "JSON object request must contain 'value' as byte array.");
            return;
        }

        byte[] byteValue = value.getBytes();

        // An empty string encodes to zero bytes, which the length check would reject, so
        // EMPTY_VALUE replaces it.
        if (value.isEmpty()) {
            byteValue = EMPTY_VALUE;
        }

        // The limit counts encoded bytes, not characters. Thirty-two ASCII letters pass, but 17
        // characters that each take two bytes in UTF-8 (34 bytes) are rejected.
        if (requestKey.length != 2 || byteValue.length < 1 || byteValue.length > 32) {
            Log.e("MachBasicDeviceStorage", "key in request must be 2 bytes long, value must be at " +
                    "least 1 byte and at most 32 bytes.");
            return;
        }

        // The payload is the key followed by the value: a 2-byte key and the value "12" give 4
        // bytes. The key is also sent on its own under "key".
        byte[] valueBytes = new byte[requestKey.length + byteValue.length];
        System.arraycopy(requestKey, 0, valueBytes, 0, requestKey.length);
        System.arraycopy(byteValue, 0, valueBytes, requestKey.length, byteValue.length);

        JSONObject request = new JSONObject();
        try {
            request.put("key", requestKey);
            request.put("value", valueBytes);
        } catch (JSONException e) {
            Log.e("MachBasicDeviceStorage", "Error constructing JSON request for storing device value " +
                    "in flash.", e);
            return;
        }

        // The outcome reaches only this callback, which logs it; writeValue returns nothing to its
        // caller.
        this.machBasicApi.executeSystemSetting("setDeviceValueFlash", request, new Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    // A reply without a boolean "success" field is logged as an error, not
                    // rethrown.
                    boolean success = jsonObject.getBoolean("success");
                    Log.d("MachBasicDeviceStorage", "Storing device value in flash returned with result: "
                            + success);
                } catch (JSONException e) {
                    Log.e("MachBasicDeviceStorage", "Error extracting 'success' field from JSON response.", e);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                Log.e("MachBasicDeviceStorage", "Error setting new device value for key " + HexUtil.toHexString(requestKey), throwable);
            }
        });
    }
}
