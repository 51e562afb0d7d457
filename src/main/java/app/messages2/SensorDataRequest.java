/*
 * A Command typed by SensorResponse that carries a sensor name and a ConfigMap payload, both set
 * in its constructor.
 */
package app.messages2;

import app.message.Command;

import config.ConfigMap;

import messages.SensorResponse;

/**
 * Neither field has a getter here; both are fixed at construction.
 */
public class SensorDataRequest extends Command<SensorResponse> {
    private final String sensorName;
    private final ConfigMap payload;

    public SensorDataRequest(String sensorName, ConfigMap payload) {
        this.sensorName = sensorName;
        this.payload = payload;
    }
}
