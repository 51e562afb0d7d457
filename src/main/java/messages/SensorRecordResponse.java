/*
 * Response exposing a ConfigMap record; its no-argument constructor passes a null command and
 * leaves the record null.
 */
package messages;

import app.message.Command;
import app.message.Response;

import config.ConfigMap;

public class SensorRecordResponse extends Response {
    private ConfigMap record;

    public ConfigMap getRecord() {
        return this.record;
    }

    protected SensorRecordResponse() {
        super((Command)null);
    }
}
