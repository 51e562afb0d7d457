/*
 * Shows another device's value but substitutes a fixed configured value whenever the block
 * conditions report the raw value as blocked. Reads go through getCurrentValue. Writes go straight
 * to the masked device's id when isAffectedBy allows them. Readability, config and write blocking
 * come from the masked device. The conditions are resolved once at construction from devices
 * already in virtualValueMap, so every input must be built before this mask.
 */
package mapping;

import app.blocking.BlockConditions;
import config.ConfigList;
import config.ConfigMap;
import logging3.LoggerFactory;
import logging3.Logger2;
import value.Value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ConditionalMask extends VirtualDevice {
    private Logger2 logger;
    private String virtualId;
    private VirtualDevice maskedDevice;
    private BlockConditions condition;
    private Value<?> maskedValue;

    /**
     * The masked id is checked before the conditions are parsed, so a missing masked device is
     * reported even when condition ids are missing too.
     */
    public ConditionalMask(ConfigMap config, Map<String, VirtualDevice> virtualValueMap,
            LoggerFactory loggerFactory) {
        super((ConfigMap) config);

        logger = loggerFactory.getLogger(ConditionalMask.class);
        logger.debug("initializing conditional-mask with configuration `" + config.toJsonString() + "`");

        ConfigMap virtualConfig = (ConfigMap) config.get("config");
        String maskedDeviceId = (String) virtualConfig.get("maskedValueId");
        ConfigMap conditionConfig = (ConfigMap) virtualConfig.get("condition");
        ConfigMap maskedValueConfig = (ConfigMap) virtualConfig.get("maskedValue");

        if (!virtualValueMap.containsKey(maskedDeviceId)) {
            throw new IllegalArgumentException("Could not find masked device: " + maskedDeviceId + " in "
                    + virtualValueMap.toString());
        }

        this.virtualId = (String) config.get("id");
        this.maskedDevice = virtualValueMap.get(maskedDeviceId);
        this.condition = ConditionParser.createConditions(conditionConfig, virtualValueMap, logger);

        this.maskedValue = new Value<>(maskedValueConfig.get("value"));
    }

    /**
     * Returns a list, not a set, with the masked id first and then each condition's valueId in
     * configured order, so an id that repeats appears twice.
     */
    public static Collection<String> getInputIds(ConfigMap config) {
        List<String> inputIds = new ArrayList<>();

        ConfigMap virtualConfig = (ConfigMap) config.get("config");
        String maskedValueId = (String) virtualConfig.get("maskedValueId");
        inputIds.add(maskedValueId);

        ConfigMap blockCondition = (ConfigMap) virtualConfig.get("condition");
        ConfigList conditions = (ConfigList) blockCondition.get("conditions");
        for (int i = 0; i < conditions.size(); i++) {
            ConfigMap condition = (ConfigMap) conditions.get(i);
            inputIds.add((String) condition.get("valueId"));
        }

        return inputIds;
    }

    @Override
    public Value<?> getCurrentValue() {
        // The mask test runs on the fresh raw value at each call, so the result can switch between
        // the raw value and the replacement without any stored state.
        Value<?> rawValue = maskedDevice.getCurrentValue();
        if (condition.isBlocked(rawValue)) {
            return maskedValue;
        } else {
            return rawValue;
        }
    }

    @Override
    public ConfigMap getConfig() {
        // Returns the masked device's configuration, not this mask's own config map.
        return maskedDevice.getConfig();
    }

    @Override
    public boolean equals(Object obj) {
        // VirtualDevice does not override equals, so this stays Object identity while hashCode
        // hashes the virtual id; identical objects still share a hash.
        return super.equals(obj);
    }

    /**
     * The target value goes straight to the masked device's ID rather than through its
     * collectWriteValues. It is sent only when isAffectedBy accepts the target value for the
     * masked device.
     */
    @Override
    public void collectWriteValues(Value<?> targetValue, List<String> outputDeviceIds, List<Value<?>> outputValues,
            List<Long> delays) {
        logger.traceArgs("fetching write values for {}", this);
        boolean isAffectedByMaskedDeviceChange = isAffectedBy(maskedDevice.getVirtualId(), targetValue);

        // Nothing is appended when not affected, so the three output lists stay the same length
        // either way.
        if (isAffectedByMaskedDeviceChange) {
            outputDeviceIds.add(maskedDevice.getVirtualId());
            outputValues.add(targetValue);
            delays.add(0L);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(virtualId);
    }

    @Override
    public boolean isAffectedBy(String deviceId, Value<?> value) {
        // Condition inputs are checked first, so a change to any condition device reports this
        // mask as affected even while the mask is active.
        for (VirtualDevice device : condition.getConditions()) {
            if (device.isAffectedBy(deviceId, value)) {
                logger.traceArgs("checking if `{}` is affected by <{}, {}>: true", this, deviceId, value);
                return true;
            }
        }

        // while the mask is active, changes of the masked device are hidden
        Value<?> currentValue = maskedDevice.getCurrentValue();
        if (condition.isBlocked(currentValue)) {
            logger.traceArgs("checking if `{}` is affected by <{}, {}>: false", this, deviceId, value);
            return false;
        }

        // Reached only when the mask is not active; the answer then comes entirely from the masked
        // device.
        boolean maskedDeviceChange = maskedDevice.isAffectedBy(deviceId, value);
        logger.traceArgs("checking if `{}` is affected by <{}, {}>: {}", this, deviceId, value, maskedDeviceChange);
        return maskedDeviceChange;
    }

    @Override
    public boolean isReadable() {
        return maskedDevice.isReadable();
    }

    @Override
    public boolean isWriteBlocked(Value<?> targetValue) {
        return maskedDevice.isWriteBlocked(targetValue);
    }

    @Override
    public String toString() {
        return "ConditionalMask{" +
                "virtualId='" + virtualId + '\'' +
                '}';
    }
}
