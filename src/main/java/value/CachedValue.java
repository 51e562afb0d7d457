/*
 * Pairs a fixed ConfigMap with a Value that update replaces whole. The field is volatile, so a
 * value set on one thread is seen by the next getValue on another.
 */
package value;

import app.device4.AbstractDevice;
import config.ConfigMap;

/**
 * The latest value of one physical value of a device, with its configuration.
 */
public class CachedValue {

    private final ConfigMap config;
    private volatile Value<?> value;

    private CachedValue(ConfigMap config, Value<?> value) {
        this.config = config;
        this.value = value;
    }

    /**
     * A value that has not been read yet: it holds null.
     */
    public static CachedValue fromConfig(ConfigMap config) {
        // Until the first update, getValue returns a Value whose isNull is true, not null itself.
        return new CachedValue(config, new Value<>(null));
    }

    public void update(Value<?> value) {
        this.value = value;
    }

    public Value<?> getValue() {
        return value;
    }

    public ConfigMap getConfig() {
        return config;
    }

    /**
     * Whether the value may be set: the same rule as AbstractDevice.isWritable.
     */
    public boolean isReadable() {
        return AbstractDevice.isWritable(config);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
