/*
 * Response pairing a command with a ConfigMap whose reference is fixed at construction and
 * returned by getData.
 */
package messages;

import app.message.Command;
import app.message.Response;

import config.ConfigMap;

public class SensorDataResponse extends Response {
    private final ConfigMap data;

    public ConfigMap getData() {
        return this.data;
    }

    public SensorDataResponse(Command command, ConfigMap data) {
        super(command);
        this.data = data;
    }
}
