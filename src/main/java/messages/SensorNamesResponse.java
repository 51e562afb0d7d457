/*
 * Response pairing a command with a list of names and a list of Value items, both stored as passed
 * at construction.
 */
package messages;

import java.util.List;

import app.message.Command;
import app.message.Response;

import value.Value;

public class SensorNamesResponse extends Response {
    private final List<String> names;
    private final List<Value<?>> items;

    public SensorNamesResponse(Command command, List<String> names, List<Value<?>> items) {
        super(command);
        this.names = names;
        this.items = items;
    }
}
