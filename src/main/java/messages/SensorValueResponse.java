/*
 * Response pairing a command with a ConfigMap whose reference is fixed at construction and
 * returned by getValue.
 */
package messages;

import app.message.Command;
import app.message.Response;

import config.ConfigMap;

public class SensorValueResponse extends Response {
    private final ConfigMap value;

    public ConfigMap getValue() {
        return this.value;
    }

    public SensorValueResponse(Command command, ConfigMap value) {
        super(command);
        this.value = value;
    }
}
