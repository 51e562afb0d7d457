/*
 * Response pairing a command with a ConfigList whose reference is fixed at construction and
 * returned by getSensors.
 */
package messages;

import app.message.Command;
import app.message.Response;

import config.ConfigList;

public class SensorArrayResponse extends Response {
    private final ConfigList sensors;

    public ConfigList getSensors() {
        return this.sensors;
    }

    public SensorArrayResponse(Command command, ConfigList sensors) {
        super(command);
        this.sensors = sensors;
    }
}
