/*
 * Wraps a masked device and refuses writes whose target value meets a block condition. Reads,
 * config, readability and change detection pass straight through to the masked device. Blocking is
 * reported through isWriteBlocked, and the notification key through getWriteError. Both fall back
 * to the masked device when this condition does not block, so stacked blockers combine along the
 * chain.
 */
package mapping;

import app.blocking.BlockConditions;
import config.ConfigMap;
import logging3.Logger2;
import logging3.LoggerFactory;
import util.Pair;
import value.Value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WriteBlocker extends VirtualDevice {
    private final Logger2 logger;

    private final VirtualDevice maskedDevice;
    private final BlockConditions blockCondition;
    private final String notificationKey;

    public WriteBlocker(ConfigMap config, Map<String, VirtualDevice> virtualValueMap,
            LoggerFactory loggerFactory) {
        super((ConfigMap) config);

        this.logger = loggerFactory.getLogger(WriteBlocker.class);

        logger.debug("initializing write-blocker with configuration `" + config.toJsonString() + "`");
        ConfigMap writeBlockerConfig = (ConfigMap) config.get("config");
        String maskedDeviceId = (String) writeBlockerConfig.get("maskedValueId");

        ConfigMap blockConditionConfig = (ConfigMap) writeBlockerConfig.get("blockCondition");

        // The masked device is checked before the conditions are parsed; createConditions then
        // checks every condition device in the same map.
        if (!virtualValueMap.containsKey(maskedDeviceId)) {
            throw new IllegalArgumentException("Could not find masked device: " + maskedDeviceId + " in "
                    + virtualValueMap.toString());
        }

        this.maskedDevice = virtualValueMap.get(maskedDeviceId);

        this.blockCondition = ConditionParser.createConditions(blockConditionConfig, virtualValueMap, logger);
        this.notificationKey = (String) writeBlockerConfig.get("blockNotificationKey");
    }

    public static Collection<String> getInputIds(ConfigMap config) {
        ConfigMap writeBlockerConfig = (ConfigMap) config.get("config");
        String maskedValueId = (String) writeBlockerConfig.get("maskedValueId");

        ConfigMap blockCondition = (ConfigMap) writeBlockerConfig.get("blockCondition");
        // The condition ids set is reused and the masked id added to it, so a masked id that is
        // also a condition input appears once.
        Set<String> ids = ConditionParser.getConditionIds(blockCondition);
        ids.add(maskedValueId);

        return ids;
    }

    @Override
    public Value<?> getCurrentValue() {
        return maskedDevice.getCurrentValue();
    }

    @Override
    public ConfigMap getConfig() {
        return maskedDevice.getConfig();
    }

    @Override
    public Pair<String, List<String>> getWriteError(Value<?> targetValue) {
        // On a block, the configured notification key is returned with no arguments. Otherwise the
        // masked device's error is returned, which falls to the base default when nothing in the
        // chain overrides it.
        if (blockCondition.isBlocked(targetValue)) {
            return new Pair<>(this.notificationKey, new ArrayList<>());
        } else {
            return maskedDevice.getWriteError(targetValue);
        }
    }

    @Override
    public void collectWriteValues(Value<?> targetValue, List<String> outputDeviceIds,
            List<Value<?>> outputValues, List<Long> delays) {
        // Writes are forwarded unchanged, and the block condition is not checked here. Blocking
        // shows only through isWriteBlocked and getWriteError.
        maskedDevice.collectWriteValues(targetValue, outputDeviceIds, outputValues, delays);
    }

    @Override
    public boolean isAffectedBy(String deviceId, Value<?> updatedValue) {
        boolean affected = maskedDevice.isAffectedBy(deviceId, updatedValue);
        logger.traceArgs("checking if `{}` is affected by <{}, {}>: {}", this, deviceId, updatedValue, affected);
        return affected;
    }

    @Override
    public boolean isReadable() {
        return maskedDevice.isReadable();
    }

    @Override
    public boolean isWriteBlocked(Value<?> targetValue) {
        // This condition is tested first; when it does not block, the masked device is asked in
        // turn, so any blocker in the chain can refuse the value.
        if (blockCondition.isBlocked(targetValue)) {
            return true;
        }
        return this.maskedDevice.isWriteBlocked(targetValue);
    }

    @Override
    public String toString() {
        // Reads the masked device's current value at each call, so the text shows the live value.
        return "<" + getVirtualId() + ", " + this.maskedDevice.getCurrentValue() + ">";
    }
}
