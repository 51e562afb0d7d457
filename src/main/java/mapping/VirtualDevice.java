/*
 * Base type for devices addressed by a virtual id. Raw wrappers are built from cached values.
 * Composite devices are built from devices already in the virtual value map, and getInputIds
 * reports which ids those must be. Writes are gathered by appending to three parallel lists:
 * device ids, values and delays. Each implementation must append to all three together so the
 * lists stay index-aligned.
 */
package mapping;

import config.ConfigMap;
import logging3.LoggerFactory;
import util.Pair;
import value.CachedValue;
import value.Value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class VirtualDevice {
    /**
     * Holds only the composite types; raw-wrapper and app-output are absent, so isSupportedType
     * returns false for them and they go through createRawOutput.
     */
    private static final Set<String> SUPPORTED_TYPES = new HashSet<>(Arrays.asList(
            "write-blocker",
            "set-trigger",
            "conditional-mask"));

    private String virtualId;
    private boolean hidden;

    public VirtualDevice(ConfigMap config) {
        this.virtualId = (String) config.get("id");
        // Hidden is true only when isHidden is present and true. A present non-Boolean value fails
        // with ClassCastException.
        this.hidden = config.containsKey("isHidden") && (boolean) config.get("isHidden");

        if (this.virtualId == null) {
            throw new IllegalArgumentException("Virtual ID missing in config: " + config.toJsonString());
        }
    }

    /**
     * Both accepted types build the same RawWrapper. A null type makes the string switch throw
     * NullPointerException rather than the IllegalArgumentException.
     */
    public static VirtualDevice createRawOutput(ConfigMap config, Map<String, CachedValue> valueMap,
            LoggerFactory loggerFactory) {
        String type = (String) config.get("type");

        switch (type) {
            case "app-output":
                return new RawWrapper(config, valueMap, loggerFactory);
            case "raw-wrapper":
                return new RawWrapper(config, valueMap, loggerFactory);
            default:
                throw new IllegalArgumentException("Invalid type of virtual device: " + type);
        }
    }

    /**
     * The composite constructors throw when a referenced id is missing from virtualValueMap, so
     * getInputIds must be used to build each input before the device that depends on it. A null
     * type fails the set check with IllegalArgumentException.
     */
    public static VirtualDevice createDevice(ConfigMap config, Map<String, VirtualDevice> virtualValueMap,
            LoggerFactory loggerFactory) {
        String type = (String) config.get("type");
        if (!SUPPORTED_TYPES.contains(type)) {
            throw new IllegalArgumentException("Type is not a virtual device: " + type);
        }

        switch (type) {
            case "write-blocker":
                return new WriteBlocker(config, virtualValueMap, loggerFactory);
            case "set-trigger":
                return new SetTrigger(config, virtualValueMap, loggerFactory);
            case "conditional-mask":
                return new ConditionalMask(config, virtualValueMap, loggerFactory);
            // Not reached after the SUPPORTED_TYPES check, since every member has its own case.
            default:
                throw new IllegalArgumentException("Invalid type of virtual device: " + type);
        }
    }

    /**
     * Returns only the ids named in the configuration; the referenced devices are not resolved
     * here.
     */
    public static Collection<String> getInputIds(ConfigMap config) {
        String type = (String) config.get("type");
        if (!SUPPORTED_TYPES.contains(type)) {
            throw new IllegalArgumentException("Type is not a virtual device: " + type);
        }

        switch (type) {
            case "write-blocker":
                return WriteBlocker.getInputIds(config);
            case "set-trigger":
                return SetTrigger.getInputIds(config);
            case "conditional-mask":
                return ConditionalMask.getInputIds(config);
            default:
                throw new IllegalArgumentException("Cannot extract input virtualIds from `" + type + "`");
        }
    }

    public static boolean isRawWrapper(ConfigMap config) {
        return "raw-wrapper".equals((String) config.get("type"));
    }

    public static boolean isSupportedType(ConfigMap config) {
        String type = (String) config.get("type");
        return SUPPORTED_TYPES.contains(type);
    }

    public abstract Value<?> getCurrentValue();

    public abstract ConfigMap getConfig();

    public abstract void collectWriteValues(Value<?> targetValue, List<String> outputDeviceIds,
            List<Value<?>> outputValues, List<Long> delays);

    public abstract boolean isAffectedBy(String deviceId, Value<?> value);

    public String getVirtualId() {
        return this.virtualId;
    }

    /**
     * Default error when a subclass gives none: the fixed key unknownDeviceWriteError with an
     * empty argument list.
     */
    public Pair<String, List<String>> getWriteError(Value<?> targetValue) {
        return new Pair<>("unknownDeviceWriteError", new ArrayList<>());
    }

    public abstract boolean isReadable();

    public boolean isWriteBlocked(Value<?> targetValue) {
        return false;
    }

    public boolean isHidden() {
        return this.hidden;
    }
}
