/*
 * Response pairing a command with a ConfigMap whose reference is fixed at construction and
 * returned by getConfig.
 */
package messages;

import app.message.Command;
import app.message.Response;

import config.ConfigMap;

public class SensorConfigResponse extends Response {
    private final ConfigMap config;

    public ConfigMap getConfig() {
        return this.config;
    }

    public SensorConfigResponse(Command command, ConfigMap config) {
        super(command);
        this.config = config;
    }
}
