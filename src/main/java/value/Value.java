/*
 * Holds one value and answers type questions with instanceof checks. The asLong, asInteger and
 * asDouble methods convert any Number, while asString only casts.
 */
package value;

import java.util.Objects;

/**
 * An immutable value of a device: a String, a number, a Boolean or null ("uninitialized").
 */
public class Value<T> {

    private final T value;

    public Value(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public boolean isNull() {
        return value == null;
    }

    public boolean isEmpty() {
        // Null and the empty String both count as empty; a blank " " does not.
        return value == null || "".equals(value);
    }

    public boolean isString() {
        return value instanceof String;
    }

    public boolean isLong() {
        return value instanceof Long;
    }

    public boolean isInteger() {
        return value instanceof Integer;
    }

    public boolean isDouble() {
        return value instanceof Double;
    }

    public String asString() {
        return (String) value;
    }

    public Long asLong() {
        // Converts with longValue: a Double of 3.7 gives 3, and a String throws
        // ClassCastException.
        return value == null ? null : ((Number) value).longValue();
    }

    public Integer asInteger() {
        // Narrows with intValue: a Long of 5000000000 gives 705032704.
        return value == null ? null : ((Number) value).intValue();
    }

    public Double asDouble() {
        return value == null ? null : ((Number) value).doubleValue();
    }

    public Number getNumber() {
        return (Number) value;
    }

    @Override
    public boolean equals(Object o) {
        // Compares the held objects, so a Value of 1 and a Value of 1L are not equal, because an
        // Integer never equals a Long.
        return o instanceof Value && Objects.equals(value, ((Value<?>) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
