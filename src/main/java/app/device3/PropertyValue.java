/*
 * Wraps one untyped device property value and converts it on demand to Boolean, Double, Integer,
 * Long, String or an enum. When the value is a List, a HashSet copy supports membership tests. The
 * numeric and boolean converters return null for a null value. The numeric converters cast
 * directly, so a value of an unexpected type raises ClassCastException.
 */
package app.device3;

import android.util.Log;

import app.device.state.DeviceStateValue;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class PropertyValue {
    private final Object value;
    private final Set<Object> values;
    private static final String TAG = "b";

    public PropertyValue(Object value) {
        this.value = value;
        // Only a List gets the set. For any other value, values stays null, so contains is usable
        // only on list-valued properties.
        if (value instanceof List)
            values = new HashSet<>((List<Object>) value);
        else
            values = null;
    }

    public boolean contains(Object materialEnumValue) {
        return values.contains(materialEnumValue);
    }

    public Object getValue() {
        return value;
    }

    public Boolean asBoolean() {
        if (isNull()) return null;
        // Only a String equal to ON or TRUE, ignoring case, gives true. Any non-string, even a
        // Boolean true, gives false. For example, "on" gives true and "yes" gives false.
        return value instanceof String && ("ON".equals(((String) value).toUpperCase()) || "TRUE".equals(((String) value).toUpperCase())) ? true : false;
    }

    public DeviceStateValue asEnumStatus() {
        // Strings are upper-cased with Locale.ROOT before valueOf, so "on" maps to the ON
        // constant. An unmatched name throws IllegalArgumentException. A null value falls through
        // to the cast and comes back as null.
        if (value instanceof String)
            return DeviceStateValue.valueOf(((String)value).toUpperCase(Locale.ROOT));
        else if (value instanceof Boolean)
            return DeviceStateValue.fromBoolean((Boolean) value);
        else
            return (DeviceStateValue) value;
    }

    public Double asDouble() {
        if (isNull()) return null;
        // Long and Integer are widened. Anything else is cast to Double, so a Float throws
        // ClassCastException.
        if (value instanceof Long)
            return ((Long) value).doubleValue();
        if (value instanceof Integer)
            return ((Integer) value).doubleValue();
        return ((Double) value).doubleValue();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        // Only the wrapped values are compared, so a PropertyValue wrapping null is equal only to
        // itself.
        if (value != null)
            return value.equals(((PropertyValue) o).value);
        return false;
    }

    public <T extends Enum<T>> T asEnum(Class<T> orientationClass) {
        Log.d(TAG, "value: " + value + " of type: " + value.getClass() + " will be converted to: " + orientationClass);
        // A value already of the target enum class is returned as it is. Otherwise its toString
        // must exactly match a constant name.
        if (value.getClass() == orientationClass)
            return (T) value;
        return Enum.valueOf(orientationClass, value.toString());
    }

    public Integer asInteger() {
        if (isNull()) return null;
        // Any Number is accepted. intValue truncates fractions, so 2.7 becomes 2.
        return ((Number)value).intValue();
    }

    public Long asLong() {
        if (isNull()) return null;
        return ((Number)value).longValue();
    }

    public String asString() {
        // A String is returned without logging. Any other non-null value is logged as a warning
        // and converted with toString.
        if (value instanceof String)
            return (String) value;

        if (isNull()) return null;
        Log.w(TAG, "converting " + value + " to String for value: " + value.toString());
        return value.toString();
    }

    public boolean isNull() {
        return value == null;
    }

    @Override
    public String toString() {
        // A null value prints as the literal NULL.
        if (getValue() != null) {
            return getValue().toString();
        } else {
            return "NULL";
        }
    }
}
