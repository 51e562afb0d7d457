/*
 * A Command typed by SensorStateListResponse that carries a list of sensor id strings and a list
 * of Value objects.
 */
package app.messages2;

import app.message.Command;

import java.util.List;

import messages.SensorStateListResponse;

import value.Value;

public class DeviceListRequest extends Command<SensorStateListResponse> {
    private final List<String> sensorIds;
    private final List<Value<?>> devices;

    /**
     * Both lists are stored as given, without copying or null checks.
     */
    public DeviceListRequest(List<String> sensorIds, List<Value<?>> devices) {
        this.sensorIds = sensorIds;
        this.devices = devices;
    }

    public List<String> getSensorIds() {
        return sensorIds;
    }

    /**
     * Returns the stored list itself, so the caller and this request share it.
     */
    public List<Value<?>> getDevices() {
        return devices;
    }
}
