/*
 * Carries keys and values under the same DEVICE_VALUE_CHANGED_EVENT type as
 * DeviceValueChangedEvent, so receivers need the concrete class to tell the two apart.
 */
package app.event;

import app.message.Event;

import value.Value;

import java.util.List;

public class DeviceValueKeysChangedEvent extends Event {
    private final List<String> keys;
    private final List<Value<?>> values;

    public DeviceValueKeysChangedEvent(List<String> keys, List<Value<?>> values) {
        super(EventType.DEVICE_VALUE_CHANGED_EVENT);
        this.keys = keys;
        this.values = values;
    }

    public List<String> getKeys() {
        return keys;
    }
    public List<Value<?>> getValues() {
        return values;
    }
}
