/*
 * Response pairing a command with a list of ConfigMap entries; the final field fixes the list
 * reference, not its contents.
 */
package messages;

import java.util.List;

import app.message.Command;
import app.message.Response;

import config.ConfigMap;

public class SensorBatchResponse extends Response {
    private final List<ConfigMap> sensors;

    public List<ConfigMap> getSensors() {
        return this.sensors;
    }

    public SensorBatchResponse(Command command, List<ConfigMap> sensors) {
        super(command);
        this.sensors = sensors;
    }
}
