/*
 * Holds five values of any types as a row with final fields. equals and hashCode are built from
 * the same five fields, so equal rows hash alike and work as map keys and set members. Any field
 * may be null, and Objects.equals treats two nulls as equal.
 */
package common;

import java.util.Objects;

/**
 * One row of a driver table: the device type, the config type and driver version it loads with,
 * whether it is maintained, and its category. Rows are equal when all five fields are equal.
 */
public final class DriverEntry<A, B, C, D, E> {

    private final A deviceType;
    private final B configType;
    private final C version;
    private final D maintained;
    private final E category;

    public DriverEntry(A deviceType, B configType, C version, D maintained, E category) {
        this.deviceType = deviceType;
        this.configType = configType;
        this.version = version;
        this.maintained = maintained;
        this.category = category;
    }

    public A getDeviceType() {
        return deviceType;
    }

    public B getConfigType() {
        return configType;
    }

    public C getVersion() {
        return version;
    }

    public D getMaintained() {
        return maintained;
    }

    public E getCategory() {
        return category;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Type arguments are erased at run time, so rows declared with different types compare by
        // their field values alone.
        if (!(o instanceof DriverEntry)) return false;
        DriverEntry<?, ?, ?, ?, ?> other = (DriverEntry<?, ?, ?, ?, ?>) o;
        return Objects.equals(deviceType, other.deviceType)
                && Objects.equals(configType, other.configType)
                && Objects.equals(version, other.version)
                && Objects.equals(maintained, other.maintained)
                && Objects.equals(category, other.category);
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal rows always produce the same hash.
        return Objects.hash(deviceType, configType, version, maintained, category);
    }
}
