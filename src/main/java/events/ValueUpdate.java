/*
 * Carries a map from value id to new value, filled either from one pair or by copying a given map.
 */
package events;

import app.config.ValueConfigs.ValueId;
import value.Value;

import java.util.HashMap;
import java.util.Map;

/**
 * Values of a device that changed together.
 */
public class ValueUpdate {

    private final HashMap<ValueId, Value> values = new HashMap<>();

    public ValueUpdate(ValueId valueId, Value<?> value) {
        values.put(valueId, value);
    }

    public ValueUpdate(Map<ValueId, ? extends Value<?>> values) {
        this.values.putAll(values);
    }

    /**
     * Returns the internal map itself, so changes made through it alter this update.
     */
    public HashMap<ValueId, Value> getValues() {
        return values;
    }
}
