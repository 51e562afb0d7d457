/*
 * Response answering a DeviceListRequest with Boolean states and Value entries, both stored as
 * passed; getStates returns the states list.
 */
package messages;

import java.util.List;

import app.message.Response;

import app.messages2.DeviceListRequest;

import value.Value;

public class SensorStatesResponse extends Response {
    private final List<Boolean> states;
    private final List<Value<?>> values;

    public SensorStatesResponse(DeviceListRequest request, List<Boolean> states, List<Value<?>> values) {
        super(request);
        this.states = states;
        this.values = values;
    }

    public List<Boolean> getStates() {
        return this.states;
    }
}
