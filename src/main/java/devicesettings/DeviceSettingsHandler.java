package devicesettings;

import app.protocol.SystemRequest;

import com.misarex.lib.mach.devices.error.DeviceTimedoutException;
import com.misarex.lib.mach.devices.error.MalformedMessageException;
import com.misarex.lib.mach.devices.error.RequestFailedException;
import com.misarex.lib.mach.devices.error.UartCommunicatorBlockedException;

import config.ConfigMap;

import java.util.HashMap;
import java.util.UUID;

import app.messages2.SetValueRequest;
import app.messages2.RenameRequest;

import messages.SensorUpdateResponse;
import messages.SensorPayloadResponse;

import ble.BleCommands;

import transport.UartCommunicator;

import com.misarex.app.database.MachRepository;

import app.callback2.Callback;
import app.model.RegisteredDevice;

/**
 * Class handles system setting requests.
 */

public class DeviceSettingsHandler {

    private final UartCommunicator communicator;
    private final MachRepository database;
    private final String settingsKey;
    private HashMap<String, Object> settings = new HashMap<>();

    public DeviceSettingsHandler(UartCommunicator communicator, MachRepository database, String settingsKey) {
        this.communicator = communicator;
        this.database = database;
        this.settingsKey = settingsKey;
        settings = database.getSettingsMap(settingsKey);
    }


    private void sendSettingRequest(ConfigMap requestParams, UUID cmd, SetValueRequest request, Callback<SensorPayloadResponse> callback) {
        byte[] bytes = (byte[]) requestParams.get("value");
        if(bytes == null){
            callback.onError(new IllegalArgumentException("Value field in JSON request should not be null."));
            return;
        }
        try {
            SystemRequest req = new SystemRequest(cmd, bytes, 1000L);
            Object response = communicator.sendInfoFrame(req);
            if(response == null){
                callback.onError(new IllegalStateException("Error sending user setting request - response is null."));
            }
            else {
                if (BleCommands.BLUETOOTH_PIN.equals(cmd)) {
                    // the board now pairs with the new PIN, so the next connection bonds with it
                    RegisteredDevice device = database.getPage(settingsKey);
                    device.setPairingKey(new String(bytes));
                    database.upsertPage(device);
                }
                ConfigMap rpl = new ConfigMap();
                rpl.put("success", true);

                callback.onSuccess(new SensorPayloadResponse(request, rpl));
            }

        } catch (DeviceTimedoutException | RequestFailedException | UartCommunicatorBlockedException | MalformedMessageException e) {
            callback.onError(e);
        }
    }

    /**
     * Handles AUX name requests.
     * @param name Request name field; an empty name reads the new name from field 'name', others from field 'value'.
     * @param requestParams Request parameters for request.
     * @param request Instance of original request for later propagation in response.
     * @param callback Result callback.
     */
    private void handleAuxName(String name, ConfigMap requestParams, SetValueRequest request, Callback<SensorPayloadResponse> callback) {

        switch (name) {
            case "":
                if (!requestParams.containsKey("name")) {
                    callback.onError(new IllegalArgumentException("Invalid request for setting new AUX name. should contain field 'name'."));
                    return;
                }
                saveAuxName(name, (String) requestParams.get("name"), request, callback);
                break;

            default:
                if (!requestParams.containsKey("value")) {
                    callback.onError(new IllegalArgumentException("Invalid request for setting new AUX name. should contain field 'value'."));
                    return;
                }
                saveAuxName(name, (String) requestParams.get("value"), request, callback);
        }
    }

    /**
     * Saves AUX name to the database and the settings map.
     *
     * @param name     Internal name.
     * @param auxName  New AUX name for sensor.
     * @param request  Reference to request that is passed into response.
     * @param callback Result callback.
     */
    private void saveAuxName(String name, String auxName, SetValueRequest request, Callback<SensorPayloadResponse> callback) {
        database.saveSetting(settingsKey, name, auxName);
        settings.put(name, auxName);

        ConfigMap rpl = new ConfigMap();
        rpl.put("success", true);

        callback.onSuccess(new SensorPayloadResponse(request, rpl));
    }


    /**
     * Method handles incoming request from client.
     * @param name Request name.
     * @param requestParams Request parameters.
     * @param request Instance of original request for later propagation in response.
     * @param callback Result callback.
     */
    public void handleRequest(String name, ConfigMap requestParams, SetValueRequest request, Callback<SensorPayloadResponse> callback) {
        switch (name) {
            case "bluetoothPin":
                sendSettingRequest(requestParams, BleCommands.BLUETOOTH_PIN, request, callback);
                break;
            case "setDeviceValueFlash":
                sendSettingRequest(requestParams, BleCommands.SET_DEVICE_VALUE_FLASH, request, callback);
                break;
            default:
                handleAuxName(name, requestParams, request, callback);
                break;
        }
    }

    /**
     * Method returns current system settings HashMap<String, Object> instance.
     *
     * @return System settings instance.
     */
    public HashMap<String, Object> getSettings() {
        return settings;
    }

    /**
     * Method return setting value from database.
     *
     * @param settingName Setting name.
     * @param request     Instance of original request for later propagation in response.
     * @param callback    Result callback.
     */
    public void getSetting(String settingName, RenameRequest request, Callback<SensorUpdateResponse> callback) {
        String value = database.getSettingValue(settingsKey, settingName);
        if (value == null) {
            callback.onError(new RequestFailedException("No entry for key " + settingName + " in MACH system settings database."));
        } else {
            ConfigMap rpl = new ConfigMap();
            rpl.put("name", settingName);
            rpl.put("value", value);

            callback.onSuccess(new SensorUpdateResponse(request, rpl));
        }
    }

}
