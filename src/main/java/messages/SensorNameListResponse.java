/*
 * Response answering a ListNamesRequest with a list of names and a list of Value items, both
 * stored as passed. The constructor takes the names before the items.
 */
package messages;

import java.util.List;

import app.message.Response;

import app.messages2.ListNamesRequest;

import value.Value;

public class SensorNameListResponse extends Response {
    private final List<Value<?>> items;
    private final List<String> names;

    public SensorNameListResponse(ListNamesRequest command, List<String> names, List<Value<?>> items) {
        super(command);
        this.items = items;
        this.names = names;
    }

    public List<Value<?>> getItems() {
        return this.items;
    }

    public List<String> getNames() {
        return this.names;
    }
}
