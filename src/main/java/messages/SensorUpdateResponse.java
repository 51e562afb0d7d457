/*
 * Response pairing a command with a ConfigMap whose reference is fixed at construction and
 * returned by getSensor.
 */
package messages;

import app.message.Command;
import app.message.Response;

import config.ConfigMap;

public class SensorUpdateResponse extends Response {
    private final ConfigMap sensor;

    public ConfigMap getSensor() {
        return this.sensor;
    }

    public SensorUpdateResponse(Command command, ConfigMap sensor) {
        super(command);
        this.sensor = sensor;
    }
}
