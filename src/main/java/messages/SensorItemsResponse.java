/*
 * Response answering a SetMappingRequest with a list of Value items, stored as passed without a
 * copy and returned by getItems.
 */
package messages;

import java.util.List;

import app.message.Response;

import app.messages2.SetMappingRequest;

import value.Value;

public class SensorItemsResponse extends Response {
    private final List<Value<?>> items;

    public List<Value<?>> getItems() {
        return this.items;
    }

    public SensorItemsResponse(SetMappingRequest request, List<Value<?>> items) {
        super(request);
        this.items = items;
    }
}
