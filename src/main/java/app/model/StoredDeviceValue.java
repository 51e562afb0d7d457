/*
 * Immutable row holding one value as text for a device id and value id pair; no field is checked,
 * so nulls pass through unchanged.
 */
package app.model;

/**
 * Row of stored_device_values: one value kept for a device, keyed by device id and value id.
 */
public class StoredDeviceValue {
    private final String deviceId;
    private final String valueId;
    private final String value;

    public StoredDeviceValue(String deviceId, String valueId, String value) {
        this.deviceId = deviceId;
        this.valueId = valueId;
        this.value = value;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getValueId() {
        return valueId;
    }

    public String getValue() {
        return value;
    }
}
