/*
 * Response exposing a ConfigMap sensor; its no-argument constructor passes a null command and
 * leaves the sensor null.
 */
package messages;

import app.message.Command;
import app.message.Response;

import config.ConfigMap;

public class SensorResponse extends Response {
    private ConfigMap sensor;

    public ConfigMap getSensor() {
        return this.sensor;
    }

    protected SensorResponse() {
        super((Command)null);
    }
}
