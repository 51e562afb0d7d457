/*
 * Response pairing a command with a HashMap of string properties, stored as passed at
 * construction.
 */
package messages;

import java.util.HashMap;

import app.message.Command;
import app.message.Response;

public class SensorPropertiesResponse extends Response {
    private final HashMap<String, String> properties;

    public SensorPropertiesResponse(Command command, HashMap<String, String> properties) {
        super(command);
        this.properties = properties;
    }
}
