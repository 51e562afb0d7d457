/*
 * Event of type DEVICE_VALUE_CHANGED_EVENT carrying two lists: name and value-ID pairs, and the
 * changed values. Both lists are kept by reference, so later changes the caller makes to them show
 * through the getters.
 */
package app.event;

import app.message.Event;
import app.config.ValueConfigs;
import util.Pair;

import value.Value;

import java.util.List;

/**
 * Device update event
 */
public class DeviceValueChangedEvent extends Event {
    private final List<Pair<String, ValueConfigs.ValueId>> values;
    private final List<Value<?>> changes;

    public DeviceValueChangedEvent(List<Pair<String, ValueConfigs.ValueId>> values, List<Value<?>> changes) {
        super(EventType.DEVICE_VALUE_CHANGED_EVENT);
        this.values = values;
        this.changes = changes;
    }

    /**
     * Returns list of updated values with their respective value ID
     */
    public List<Pair<String, ValueConfigs.ValueId>> getValues() {
        return values;
    }

    public List<Value<?>> getChanges() {
        return changes;
    }
}
