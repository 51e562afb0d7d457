/*
 * Adapts a single cached raw value to the VirtualDevice interface, keyed by its own virtual id.
 * Reads, config and readability come from the CachedValue. A write is emitted for its own id with
 * no delay. A change counts only when it names this id and differs from the cached value.
 */
package mapping;

import app.config.ValueConfigs.ValueId;
import config.ConfigMap;
import logging3.Logger2;
import logging3.LoggerFactory;
import util.Pair;
import value.CachedValue;
import value.Value;

import java.util.List;
import java.util.Map;

public class RawWrapper extends VirtualDevice {
    private CachedValue value;
    private Logger2 logger;

    /**
     * The CachedValue is looked up under this device's own virtual id. If the id is absent,
     * construction fails with IllegalArgumentException and lists the available map.
     */
    public RawWrapper(ConfigMap config, Map<String, CachedValue> valueMap, LoggerFactory loggerFactory) {
        super((ConfigMap) config);
        this.value = valueMap.get(getVirtualId());
        this.logger = loggerFactory.getLogger(RawWrapper.class);

        if (this.value == null) {
            throw new IllegalArgumentException(
                    "Could not find a value for " + getVirtualId() + ", valueMap: " + valueMap.toString());
        }
    }

    /**
     * The config value has the form device/NAME. For example, "d1/NAME" yields device "d1" and the
     * ValueId constant named NAME, and any further segments are ignored. A wrong type, a missing
     * slash, an unknown constant or a missing key all surface as one RuntimeException that carries
     * the configuration JSON.
     */
    public static Pair<String, ValueId> parseRawWrapperConfig(ConfigMap config, Logger2 logger) {
        try {
            String type = (String) config.get("type");
            switch (type) {
                case "raw-wrapper":
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type of virtual device: " + type);
            }

            ConfigMap virtualConfig = (ConfigMap) config.get("config");
            String deviceString = (String) virtualConfig.get("value");
            String[] split = deviceString.split("/");
            String deviceId = split[0];
            ValueId valueId = ValueId.valueOf(split[1]);

            return new Pair<>(deviceId, valueId);
        } catch (Throwable t) {
            throw new RuntimeException("Could not extract inputs from configuration `" + config.toJsonString() + "`");
        }
    }

    @Override
    public Value<?> getCurrentValue() {
        return value.getValue();
    }

    @Override
    public ConfigMap getConfig() {
        return value.getConfig();
    }

    @Override
    public void collectWriteValues(Value<?> targetValue, List<String> outputDeviceIds, List<Value<?>> outputValues,
            List<Long> delays) {
        // A raw device is the end of a write chain, so it emits exactly one entry for its own id
        // with delay 0.
        outputDeviceIds.add(getVirtualId());
        outputValues.add(targetValue);
        delays.add(0L);
    }

    @Override
    public boolean isAffectedBy(String deviceId, Value<?> value) {
        if (!getVirtualId().equals(deviceId)) {
            return false;
        }
        // An update to the same id with a value equal to the cached one reports false, so
        // unchanged values are not treated as changes.
        boolean valueChanged = !this.value.getValue().equals(value);
        this.logger.traceArgs("checking if `{}` is changed by `{}`: {}", this, value, valueChanged);
        return valueChanged;
    }

    @Override
    public boolean isReadable() {
        return this.value.isReadable();
    }

    @Override
    public String toString() {
        return "<" + getVirtualId() + ", " + value.toString() + ">";
    }
}
