/*
 * Passes reads and writes through to a masked device. When a write's target value satisfies the
 * trigger condition, it first emits a write of a configured value to a second device. That extra
 * write is gathered through the set device's own collectWriteValues. The masked write can be
 * postponed by an optional configured delay. Reading, config, readability, write blocking and
 * change detection all come from the masked device, and the trigger condition is consulted only
 * inside collectWriteValues.
 */
package mapping;

import app.blocking.BlockConditions;
import config.ConfigMap;
import logging3.Logger2;
import logging3.LoggerFactory;
import value.Value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class SetTrigger extends VirtualDevice {
    private final Logger2 logger;

    private final String virtualId;
    private final VirtualDevice maskedDevice;
    private final Long writeDelay;
    private final BlockConditions triggerCondition;
    private final Value<?> setValue;
    private final VirtualDevice setDevice;

    public SetTrigger(ConfigMap config, Map<String, VirtualDevice> virtualValueMap,
            LoggerFactory loggerFactory) {
        super((ConfigMap) config);

        this.logger = loggerFactory.getLogger(SetTrigger.class);
        logger.debug("initializing set-trigger with configuration `" + config.toJsonString() + "`");

        ConfigMap virtualConfig = (ConfigMap) config.get("config");
        String maskedDeviceId = (String) virtualConfig.get("maskedValueId");

        ConfigMap triggerCondition = (ConfigMap) virtualConfig.get("triggerCondition");
        ConfigMap setCondition = (ConfigMap) virtualConfig.get("setValue");
        String setDeviceId = (String) setCondition.get("valueId");

        if (!virtualValueMap.containsKey(maskedDeviceId)) {
            throw new IllegalArgumentException("Could not find masked device: " + maskedDeviceId + " in "
                    + virtualValueMap.toString());
        }

        this.virtualId = (String) config.get("id");
        this.maskedDevice = virtualValueMap.get(maskedDeviceId);
        // Stays null when onTriggeredWriteDelay is absent, which selects the branch that adds no
        // extra delay.
        this.writeDelay = virtualConfig.containsKey("onTriggeredWriteDelay")
                ? ((Number) virtualConfig.get("onTriggeredWriteDelay")).longValue()
                : null;
        this.triggerCondition = ConditionParser.createConditions(triggerCondition, virtualValueMap, logger);
        // Unlike maskedDevice, the set device id is not checked for presence before lookup.
        this.setDevice = virtualValueMap.get(setDeviceId);
        this.setValue = new Value<Object>(setCondition.get("value"));
    }

    /**
     * The trigger condition ids, masked id and set device id go into one set, so an id used in
     * several roles is returned once.
     */
    public static Collection<String> getInputIds(ConfigMap config) {
        ConfigMap virtualConfig = (ConfigMap) config.get("config");

        ConfigMap triggerCondition = (ConfigMap) virtualConfig.get("triggerCondition");
        ConfigMap setCondition = (ConfigMap) virtualConfig.get("setValue");
        String maskedDeviceId = (String) virtualConfig.get("maskedValueId");
        String setDeviceId = (String) setCondition.get("valueId");

        Set<String> inputIds = ConditionParser.getConditionIds(triggerCondition);
        inputIds.add(maskedDeviceId);
        inputIds.add(setDeviceId);

        return inputIds;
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
    public boolean equals(Object o) {
        // Equality and hashCode both use only virtualId, so two triggers built from the same id
        // compare equal.
        if (this == o)
            return true;
        if (!(o instanceof SetTrigger))
            return false;
        SetTrigger that = (SetTrigger) o;
        return Objects.equals(virtualId, that.virtualId);
    }

    @Override
    public void collectWriteValues(Value<?> targetValue, List<String> outputDeviceIds,
            List<Value<?>> outputValues, List<Long> delays) {
        logger.traceArgs("fetching write values for {}", this);

        // The trigger is tested on the value being written, not on the current value. The set
        // device's entries are appended first, so they come before the masked device's entries in
        // the output lists.
        if (triggerCondition.isBlocked(targetValue)) {
            logger.errorArgs("write condition for `{}` triggered, will set `{}` to `{}`",
                    this.virtualId, setDevice.getVirtualId(), setValue);
            // write the configured value to the set device
            setDevice.collectWriteValues(setValue, outputDeviceIds, outputValues, delays);

            // add write delay
            if (writeDelay != null) {
                // The masked writes go into scratch lists first so the trigger delay can be added
                // to each entry before it joins the shared output. For example, a masked delay of
                // 0 with a writeDelay of 500 is emitted as 500, while the set device's own delays
                // are left unchanged.
                List<String> deviceIds = new ArrayList<>();
                List<Value<?>> values = new ArrayList<>();
                List<Long> maskDelays = new ArrayList<>();
                maskedDevice.collectWriteValues(targetValue, deviceIds, values, maskDelays);

                for (int i = 0; i < deviceIds.size(); i++) {
                    outputDeviceIds.add(deviceIds.get(i));
                    outputValues.add(values.get(i));
                    delays.add(maskDelays.get(i) + writeDelay);
                }
            } else {
                maskedDevice.collectWriteValues(targetValue, outputDeviceIds, outputValues, delays);
            }
        } else {
            // When the trigger does not match, the write goes to the masked device exactly as
            // given, with no set-device entry and no added delay.
            maskedDevice.collectWriteValues(targetValue, outputDeviceIds, outputValues, delays);
        }

        logger.traceArgs("trigger output values: {}, {}", outputDeviceIds, outputValues);
    }

    @Override
    public int hashCode() {
        return Objects.hash(virtualId);
    }

    @Override
    public boolean isAffectedBy(String deviceId, Value<?> updatedValue) {
        // Only the masked device decides this, so a change to a trigger input alone does not mark
        // the trigger as affected.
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
        return maskedDevice.isWriteBlocked(targetValue);
    }

    @Override
    public String toString() {
        return "SetTrigger{" +
                "virtualId='" + virtualId + '\'' +
                '}';
    }
}
