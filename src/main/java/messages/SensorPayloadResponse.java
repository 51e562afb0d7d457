/*
 * Response pairing a command with a ConfigMap whose reference is fixed at construction and
 * returned by getPayload.
 */
package messages;

import app.message.Command;
import app.message.Response;

import config.ConfigMap;

public class SensorPayloadResponse extends Response {
    private final ConfigMap payload;

    public ConfigMap getPayload() {
        return this.payload;
    }

    public SensorPayloadResponse(Command command, ConfigMap payload) {
        super(command);
        this.payload = payload;
    }
}
