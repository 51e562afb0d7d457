/*
 * Builds BlockConditions from a condition configuration and reads the ids that conditions refer
 * to. createConditions resolves each condition's valueId against devices that are already built.
 * It fills four index-aligned lists and adds any blocked values from parseBlockedValues.
 * getConditionIds reads the same valueIds without resolving them.
 */
package mapping;

import app.blocking.BlockConditions;
import app.config.ValueConfigs.ValueId;
import config.ConfigList;
import config.ConfigMap;
import logging3.Logger2;
import value.Value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConditionParser {
    /**
     * Each condition must use eq or lte and name a device already in virtualValueMap. Otherwise an
     * IllegalArgumentException stops parsing, so no partial result is returned.
     */
    public static BlockConditions createConditions(ConfigMap config, Map<String, VirtualDevice> virtualValueMap,
            Logger2 logger) {
        ConfigList conditions = (ConfigList) config.get("conditions");
        Set<Value<?>> blockedValues = parseBlockedValues(config);

        List<VirtualDevice> conditionList = new ArrayList<>();
        List<Value<?>> expectedValues = new ArrayList<>();
        List<Double> expectedDoubleValues = new ArrayList<>();
        List<String> patterns = new ArrayList<>();
        for (Object conditionObject : conditions) {
            ConfigMap condition = (ConfigMap) conditionObject;
            String valueId = (String) condition.get("valueId");
            String suffix = (String) condition.get("operation");

            Value<?> expectedValue = null;
            Double expectedDoubleValue = null;

            // Only one expected slot is filled per condition. eq wraps the raw configured value in
            // a Value. lte keeps it as a double and needs a Number, so a string there fails with
            // ClassCastException.
            switch (suffix) {
                case "eq":
                    Object actualValue = condition.get("value");
                    expectedValue = new Value<Object>(actualValue);
                    break;
                case "lte":
                    expectedDoubleValue = ((Number) condition.get("value")).doubleValue();
                    break;
                default:
                    throw new IllegalArgumentException("Invalid block condition type: " + suffix);
            }

            VirtualDevice virtualDevice = virtualValueMap.get(valueId);
            if (virtualDevice == null) {
                throw new IllegalArgumentException("Could not find virtual device with ID: " + valueId);
            }

            // The four lists grow together, so index i describes the same condition in each; the
            // null left in the unused slot keeps them aligned.
            conditionList.add(virtualDevice);
            expectedDoubleValues.add(expectedDoubleValue);
            expectedValues.add(expectedValue);
            patterns.add(suffix);
        }

        return new BlockConditions.DefaultBlockConditions(conditionList, patterns, expectedDoubleValues, expectedValues,
                blockedValues, logger);
    }

    /**
     * Returns null, not an empty set, when blockedValues is absent or empty. Equal values collapse
     * into one entry through the HashSet.
     */
    private static Set<Value<?>> parseBlockedValues(ConfigMap config) {
        if (config.containsKey("blockedValues")) {
            ConfigList blockedValues = (ConfigList) config.get("blockedValues");
            if (!blockedValues.isEmpty()) {
                Set<Value<?>> values = new HashSet<>();
                for (Object blockedValue : blockedValues) {
                    values.add(new Value<>(blockedValue));
                }
                return values;
            }
        }
        return null;
    }

    /**
     * The returned HashSet is mutable, and SetTrigger and WriteBlocker add their own ids to it. A
     * valueId that repeats appears once.
     */
    public static Set<String> getConditionIds(ConfigMap maskConfig) {
        ConfigList conditions = (ConfigList) maskConfig.get("conditions");
        Set<String> conditionIds = new HashSet<>();
        for(ConfigMap condition : (Collection<ConfigMap>) conditions) {
            conditionIds.add((String) condition.get("valueId"));
        }
        
        return conditionIds;
    }

    /**
     * A missing key fails on longValue with NullPointerException. A value outside the int range
     * makes Math.toIntExact throw ArithmeticException.
     */
    public static int getIntOrZero(ValueId valueId, Map<ValueId, Object> values) {
        long l = ((Number) values.get(valueId)).longValue();
        // the sentinel value is reported as 0
        return  l == -9007199254740991L ? 0 : Math.toIntExact(l);
    }
}
