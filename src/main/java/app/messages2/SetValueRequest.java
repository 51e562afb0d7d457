/*
 * A Command typed by SensorPayloadResponse that pairs a String key with a ConfigMap value.
 */
package app.messages2;

import app.message.Command;

import config.ConfigMap;

import messages.SensorPayloadResponse;

/**
 * The key and value are fixed together at construction and read through separate getters.
 */
public class SetValueRequest extends Command<SensorPayloadResponse> {
    private final String key;
    private final ConfigMap value;

    /**
     * Neither argument is checked, so a null key or value is stored as given.
     */
    public SetValueRequest(String key, ConfigMap value) {
        this.key = key;
        this.value = value;
    }

    public ConfigMap getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }
}
