/*
 * Response pairing a command with a ConfigMap whose reference is fixed at construction and
 * returned by getLevel.
 */
package messages;

import app.message.Command;
import app.message.Response;

import config.ConfigMap;

public class SensorLevelResponse extends Response {
    private final ConfigMap level;

    public ConfigMap getLevel() {
        return this.level;
    }

    public SensorLevelResponse(Command command, ConfigMap level) {
        super(command);
        this.level = level;
    }
}
