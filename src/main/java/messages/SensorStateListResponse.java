/*
 * Response answering a MappingRequest with a list of Boolean states and a list of Value items,
 * both stored as passed and returned by their getters.
 */
package messages;

import java.util.List;

import app.message.Response;

import app.messages2.MappingRequest;

import value.Value;

public class SensorStateListResponse extends Response {
    private final List<Boolean> states;
    private final List<Value<?>> items;

    public SensorStateListResponse(MappingRequest command, List<Boolean> states, List<Value<?>> items) {
        super(command);
        this.states = states;
        this.items = items;
    }

    public List<Value<?>> getItems() {
        return this.items;
    }

    public List<Boolean> getStates() {
        return this.states;
    }
}
