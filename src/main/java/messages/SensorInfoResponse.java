/*
 * Response pairing a command with a ConfigMap whose reference is fixed at construction and
 * returned by getInfo.
 */
package messages;

import app.message.Command;
import app.message.Response;

import config.ConfigMap;

public class SensorInfoResponse extends Response {
    private final ConfigMap info;

    public ConfigMap getInfo() {
        return this.info;
    }

    public SensorInfoResponse(Command command, ConfigMap info) {
        super(command);
        this.info = info;
    }
}
