/*
 * Builds an ordered list of virtual-value node configs from a device list and a driver catalog.
 * buildConfiguration indexes drivers by id and version, expands each device into raw-wrapper
 * values through the static expanders table, and keeps one value per id using the static
 * valueDependencies priority lists. Those values seed a NodeGraph, where optional vehicle rules
 * wrap them in trigger, blocker and mask nodes and optional prediction rules add app-output nodes.
 * The graph is then renamed so that every wrapped layer has its own id, marked hidden, and
 * topologically sorted so that each node is emitted after the nodes it names.
 */
package app.config;

import app.virtual.validation.DeviceIdValidator;
import config.ConfigList;
import config.ConfigMap;
import config.JsonValue;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import logging3.Logger2;
import logging3.LoggerFactory;
import util.Pair;

/**
 * Holds two switches that gate the vehicle rules and the prediction nodes. The two static tables
 * are shared by every instance and, in this class, are only read after class initialization.
 * buildConfiguration creates all of its working maps per call, so one builder can serve many
 * calls.
 */
public class ConfigBuilder {

    /**
     * When false, buildConfiguration skips every trigger, blocker and mask rule, and emits plain
     * value nodes plus any prediction nodes.
     */
    private final boolean vehicleEnabled;
    /**
     * When false, no weather or app-output nodes are added, even if the values they watch exist.
     */
    private final boolean predictionEnabled;
    private final Logger2 log;
    /**
     * Maps a (driver id, driver version) pair to the expander that turns a device of that driver
     * into value configs. A device whose pair is absent makes buildConfiguration throw. Supporting
     * a new driver version therefore needs a new entry here, even when it uses the same expander
     * type.
     */
    private static final Map<Pair<String, String>, Expander> expanders = new HashMap<>();
    /**
     * Maps a value id to an ordered list of driver ids, where an earlier position means higher
     * priority when two devices expose the same value id. Value ids without an entry keep
     * whichever device produced them first.
     */
    private static final Map<String, List<String>> valueDependencies = new HashMap<>();

    static {
        // devices with `contains_` config will expand fewer raw-wrapper values
        expanders.put(new Pair<>(ValueConfigs.DeviceType.ALDE_HEATERS_3020.toString(), "0.0.1"),
                new ValueWrapperExpander());
        expanders.put(new Pair<>(ValueConfigs.DeviceType.ALDE_HEATERS_3030.toString(), "0.0.1"),
                new ValueWrapperExpander());
        expanders.put(new Pair<>(ValueConfigs.DeviceType.CALRILIX_DIESEL_HEATER_AIR_TOP_40_55.toString(), "0.0.1"),
                new ValueWrapperExpander());
        expanders.put(
                new Pair<>(ValueConfigs.DeviceType.NORDELETTRONICA_NE266_NE237_ELECTROBLOCK.toString(), "0.0.1"),
                new ValueWrapperExpander());
        expanders.put(new Pair<>(ValueConfigs.DeviceType.NORDELETTRONICA_NE350_ELECTROBLOCK.toString(), "0.0.1"),
                new ValueWrapperExpander());
        // This driver is the only one that goes through MultiExpander, which renames value ids per
        // device instead of wrapping them unchanged.
        expanders.put(new Pair<>(ValueConfigs.DeviceType.HELLA_IBS_12V_200X.toString(), "0.0.1"), new MultiExpander());
        expanders.put(new Pair<>(ValueConfigs.DeviceType.IXLERIX_AIR_CONDITIONING.toString(), "0.0.1"),
                new ValueWrapperExpander());
        expanders.put(new Pair<>(ValueConfigs.DeviceType.IXLERIX_HEATERS_ELECTRICITY.toString(), "0.0.1"),
                new ValueWrapperExpander());
        expanders.put(new Pair<>(DeviceIdValidator.DeviceType.IXLERIX_HEATERS.toString(), "0.0.1"),
                new ValueWrapperExpander());
        expanders.put(new Pair<>(ValueConfigs.DeviceType.WHALE_WATER_HEATER.toString(), "0.0.1"),
                new ValueWrapperExpander());
        expanders.put(new Pair<>(ValueConfigs.DeviceType.WHALE_WATER_HEATER_ELECTRICITY.toString(), "0.0.1"),
                new ValueWrapperExpander());

        expanders.put(new Pair<>(ValueConfigs.DeviceType.CALRILIX_AIR_CONDITIONING_ROOFTOP.toString(), "0.0.1"),
                new ValueWrapperExpander());
        expanders.put(new Pair<>(ValueConfigs.DeviceType.IXLERIX_AIR_CONDITIONING_HEATERS.toString(), "0.0.1"),
                new ValueWrapperExpander());
        expanders.put(
                new Pair<>(ValueConfigs.DeviceType.IXLERIX_AIR_CONDITIONING_HEATERS_ELECTRICITY.toString(), "0.0.1"),
                new ValueWrapperExpander());
        expanders.put(
                new Pair<>(ValueConfigs.DeviceType.ALBERIO_ABSORPTION_REFRIGERATOR_R3000.toString(), "0.0.1"),
                new ValueWrapperExpander());
        expanders.put(new Pair<>(ValueConfigs.DeviceType.ALBERIO_ABSORPTION_REFRIGERATOR_R10.toString(), "0.0.1"),
                new ValueWrapperExpander());
        expanders.put(
                new Pair<>(ValueConfigs.DeviceType.ALBERIO_COMPRESSOR_REFRIGERATOR_TCL10.toString(), "0.0.1"),
                new ValueWrapperExpander());
        expanders.put(
                new Pair<>(ValueConfigs.DeviceType.SYVALOR_ABSORPTION_REFRIGERATOR_N3000.toString(),"0.0.1"),
                new ValueWrapperExpander());
        expanders.put(
                new Pair<>(ValueConfigs.DeviceType.SYVALOR_ABSORPTION_REFRIGERATOR_N4000.toString(),"0.0.1"),
                new ValueWrapperExpander());
        expanders.put(
                new Pair<>(ValueConfigs.DeviceType.SYVALOR_COMPRESSOR_REFRIGERATOR_T2000.toString(),"0.0.1"),
                new ValueWrapperExpander());
        expanders.put(
                new Pair<>(ValueConfigs.DeviceType.ALBERIO_AIR_CONDITIONING_FRESHJET.toString(), "0.0.1"),
                new ValueWrapperExpander());
        expanders.put(new Pair<>(ValueConfigs.DeviceType.ALBERIO_AIR_CONDITIONING_FRESHWELL.toString(), "0.0.1"),
                new ValueWrapperExpander());
        expanders.put(new Pair<>(ValueConfigs.DeviceType.LORVIREN_ELECTROBLOCK_AD_50_ADAPTER.toString(), "0.0.1"),
                new ValueWrapperExpander());
        expanders.put(new Pair<>(ValueConfigs.DeviceType.LORVIREN_ELECTROBLOCK_CSV416.toString(), "0.0.1"),
                new ValueWrapperExpander());
        expanders.put(new Pair<>(ValueConfigs.DeviceType.LORVIREN_ELECTROBLOCK_EBL227.toString(), "0.0.1"),
                new ValueWrapperExpander());
        expanders.put(new Pair<>(ValueConfigs.DeviceType.LORVIREN_LIGHT_SYSTEM_LIS_111.toString(), "0.0.1"),
                new ValueWrapperExpander());
        expanders.put(new Pair<>(ValueConfigs.DeviceType.LORVIREN_LIGHT_SYSTEM_LIS_112.toString(), "0.0.1"),
                new ValueWrapperExpander());
        // A second version of the same driver needs its own key, because lookups match both the id
        // and the version string exactly.
        expanders.put(new Pair<>(ValueConfigs.DeviceType.LORVIREN_LIGHT_SYSTEM_LIS_112.toString(), "0.0.2"),
                new ValueWrapperExpander());
        expanders.put(new Pair<>(ValueConfigs.DeviceType.LORVIREN_LIGHT_SYSTEM_LIS_104.toString(), "0.0.1"),
                new ValueWrapperExpander());
        expanders.put(new Pair<>(ValueConfigs.DeviceType.LORVIREN_LIGHT_SYSTEM_LIS_104.toString(), "0.0.2"),
                new ValueWrapperExpander());
        expanders.put(new Pair<>(ValueConfigs.DeviceType.XGLOO_INFLATABLE_ROOF.toString(), "0.0.1"),
                new ValueWrapperExpander());
        expanders.put(new Pair<>(ValueConfigs.DeviceType.GEMALTO_CINTERION_PLS8E.toString(), "0.0.1"),
                new ValueWrapperExpander());
        expanders.put(new Pair<>(ValueConfigs.DeviceType.GEMALTO_CINTERION_PLS8E.toString(), "0.2.0"),
                new ValueWrapperExpander());
        expanders.put(new Pair<>(ValueConfigs.DeviceType.GEMALTO_CINTERION_ELS61.toString(), "0.0.1"),
                new ValueWrapperExpander());
        expanders.put(new Pair<>(ValueConfigs.DeviceType.GEMALTO_CINTERION_PLS63.toString(), "0.0.1"),
                new ValueWrapperExpander());
        expanders.put(new Pair<>(ValueConfigs.DeviceType.GEMALTO_CINTERION_PLS63.toString(), "0.0.2"),
                new ValueWrapperExpander());
        expanders.put(new Pair<>(ValueConfigs.DeviceType.GEMALTO_CINTERION_PLS83.toString(), "0.0.1"),
                new ValueWrapperExpander());
        //gnss driver
        expanders.put(new Pair<>(ValueConfigs.DeviceType.QUECTEL_L76_GNSS.toString(), "0.0.1"),
                new ValueWrapperExpander());

        expanders.put(new Pair<>(DeviceIdValidator.DeviceType.ENTRANCE_STAIR.toString(), "0.0.1"),
                new ValueWrapperExpander());

        expanders.put(new Pair<>(ValueConfigs.DeviceType.FRESH_WATER_NINE_DEGREE_SENSOR.toString(), "0.0.1"),
                new ValueWrapperExpander());
        expanders.put(new Pair<>(DeviceIdValidator.DeviceType.ACCELEROMETER.toString(), "0.0.1"),
                new ValueWrapperExpander());

        expanders.put(new Pair<>(DeviceIdValidator.DeviceType.SYSTEM_MACH.toString(), "0.0.1"),
                new ValueWrapperExpander());
        expanders.put(new Pair<>(DeviceIdValidator.DeviceType.TEMPERATURE_ONE_WIRE_SENSOR.toString(), "0.0.1"),
                new ValueWrapperExpander());
        expanders.put(new Pair<>(DeviceIdValidator.DeviceType.PRESSURE_SENSOR.toString(), "0.0.1"),
                new ValueWrapperExpander());

        expanders.put(new Pair<>(DeviceIdValidator.DeviceType.SIMARINE_GAS_SENSOR.toString(), "0.0.1"),
                new ValueWrapperExpander());
        expanders.put(new Pair<>(ValueConfigs.DeviceType.E_PRESSURE_SENSOR.toString(), "0.0.1"),
                new ValueWrapperExpander());

        expanders.put(new Pair<>(DeviceIdValidator.DeviceType.BLACK_WATER_DIGITAL_SENSOR.toString(), "0.0.1"),
                new ValueWrapperExpander());

        expanders.put(new Pair<>(DeviceIdValidator.DeviceType.TEMPERATURE_HUMIDITY_SENSOR.toString(), "0.0.1"),
                new ValueWrapperExpander());
        expanders.put(new Pair<>(DeviceIdValidator.DeviceType.CO2_SENSOR.toString(), "0.0.1"), new ValueWrapperExpander());

        // This driver uses RawWrapperExpander, which reads the value list from the device's own
        // config rather than from the driver entry.
        expanders.put(new Pair<>(DeviceIdValidator.DeviceType.HTTP_PROXY_DEVICE.toString(), "0.0.1"),
                new RawWrapperExpander());

        expanders.put(new Pair<>(ValueConfigs.DeviceType.NDS_SUN_CONTROL_2_SOLAR_REGULATOR.toString(), "0.0.1"),
                new ValueWrapperExpander());
        expanders.put(new Pair<>(ValueConfigs.DeviceType.NDS_SUN_CONTROL_2_SOLAR_REGULATOR.toString(), "0.0.2"),
                new ValueWrapperExpander());

        expanders.put(new Pair<>(ValueConfigs.DeviceType.DIGITAL_OUTPUT_CONTROLLER.toString(), "0.0.1"),
                new ValueWrapperExpander());
        expanders.put(
                new Pair<>(ValueConfigs.DeviceType.ALBERIO_AIR_CONDITIONING_FRESHJET_FJX.toString(), "0.0.1"),
                new ValueWrapperExpander());

        // isHigherPriority scans each list with indexOf, so entry order is the priority order. For
        // this value, a device of the first listed driver beats one of the second, and both beat
        // any driver not listed.
        valueDependencies.put(ValueConfigs.ValueId.LIVING_BATTERY_SOC.toString(), Arrays.asList(
                ValueConfigs.DeviceType.HELLA_IBS_12V_200X.toString(),
                ValueConfigs.DeviceType.NORDELETTRONICA_NE350_ELECTROBLOCK.toString(),
                ValueConfigs.DeviceType.NORDELETTRONICA_NE266_NE237_ELECTROBLOCK.toString(),
                ValueConfigs.DeviceType.LORVIREN_ELECTROBLOCK_AD_50_ADAPTER.toString(),
                ValueConfigs.DeviceType.LORVIREN_ELECTROBLOCK_CSV416.toString(),
                ValueConfigs.DeviceType.LORVIREN_ELECTROBLOCK_EBL227.toString()));
        valueDependencies.put(ValueConfigs.ValueId.LIVING_BATTERY_VOLTAGE.toString(), Arrays.asList(
                ValueConfigs.DeviceType.HELLA_IBS_12V_200X.toString(),
                ValueConfigs.DeviceType.NORDELETTRONICA_NE350_ELECTROBLOCK.toString(),
                ValueConfigs.DeviceType.NORDELETTRONICA_NE266_NE237_ELECTROBLOCK.toString(),
                ValueConfigs.DeviceType.LORVIREN_ELECTROBLOCK_AD_50_ADAPTER.toString(),
                ValueConfigs.DeviceType.LORVIREN_ELECTROBLOCK_CSV416.toString(),
                ValueConfigs.DeviceType.LORVIREN_ELECTROBLOCK_EBL227.toString()));
        valueDependencies.put(ValueConfigs.ValueId.LIVING_BATTERY_CURRENT.toString(), Arrays.asList(
                ValueConfigs.DeviceType.HELLA_IBS_12V_200X.toString(),
                ValueConfigs.DeviceType.NORDELETTRONICA_NE350_ELECTROBLOCK.toString(),
                ValueConfigs.DeviceType.NORDELETTRONICA_NE266_NE237_ELECTROBLOCK.toString(),
                ValueConfigs.DeviceType.LORVIREN_ELECTROBLOCK_EBL227.toString()));
        // A single-entry list gives its one driver top priority and ranks every other driver
        // equally last.
        valueDependencies.put(ValueConfigs.ValueId.LIVING_BATTERY_SOH.toString(),
                Collections.singletonList(ValueConfigs.DeviceType.HELLA_IBS_12V_200X.toString()));
        valueDependencies.put(ValueConfigs.ValueId.LIVING_BATTERY_TEMPERATURE.toString(),
                Collections.singletonList(ValueConfigs.DeviceType.HELLA_IBS_12V_200X.toString()));
        valueDependencies.put(ValueConfigs.ValueId.CAR_BATTERY_SOC.toString(), Arrays.asList(
                ValueConfigs.DeviceType.HELLA_IBS_12V_200X.toString(),
                ValueConfigs.DeviceType.NORDELETTRONICA_NE350_ELECTROBLOCK.toString(),
                ValueConfigs.DeviceType.NORDELETTRONICA_NE266_NE237_ELECTROBLOCK.toString(),
                ValueConfigs.DeviceType.LORVIREN_ELECTROBLOCK_AD_50_ADAPTER.toString(),
                ValueConfigs.DeviceType.LORVIREN_ELECTROBLOCK_EBL227.toString()));
        valueDependencies.put(ValueConfigs.ValueId.CAR_BATTERY_VOLTAGE.toString(), Arrays.asList(
                ValueConfigs.DeviceType.HELLA_IBS_12V_200X.toString(),
                ValueConfigs.DeviceType.NORDELETTRONICA_NE350_ELECTROBLOCK.toString(),
                ValueConfigs.DeviceType.NORDELETTRONICA_NE266_NE237_ELECTROBLOCK.toString(),
                ValueConfigs.DeviceType.LORVIREN_ELECTROBLOCK_AD_50_ADAPTER.toString(),
                ValueConfigs.DeviceType.LORVIREN_ELECTROBLOCK_EBL227.toString()));
        valueDependencies.put(ValueConfigs.ValueId.CAR_BATTERY_CURRENT.toString(),
                Collections.singletonList(ValueConfigs.DeviceType.HELLA_IBS_12V_200X.toString()));
        valueDependencies.put(ValueConfigs.ValueId.CAR_BATTERY_SOH.toString(),
                Collections.singletonList(ValueConfigs.DeviceType.HELLA_IBS_12V_200X.toString()));
        valueDependencies.put(ValueConfigs.ValueId.CAR_BATTERY_TEMPERATURE.toString(),
                Collections.singletonList(ValueConfigs.DeviceType.HELLA_IBS_12V_200X.toString()));
        // Several driver families can supply mains supply. When more than one is configured, the
        // one with the smallest index here wins, and equal indices go to the later device.
        valueDependencies.put(ValueConfigs.ValueId.MAINS_SUPPLY_VALUE.toString(),
                Arrays.asList(ValueConfigs.DeviceType.NORDELETTRONICA_NE350_ELECTROBLOCK.toString(),
                        ValueConfigs.DeviceType.NORDELETTRONICA_NE266_NE237_ELECTROBLOCK.toString(),
                        ValueConfigs.DeviceType.LORVIREN_ELECTROBLOCK_AD_50_ADAPTER.toString(),
                        ValueConfigs.DeviceType.LORVIREN_ELECTROBLOCK_CSV416.toString(),
                        ValueConfigs.DeviceType.LORVIREN_ELECTROBLOCK_EBL227.toString(),
                        DeviceIdValidator.DeviceType.IXLERIX_HEATERS.toString(),
                        ValueConfigs.DeviceType.IXLERIX_HEATERS_ELECTRICITY.toString(),
                        ValueConfigs.DeviceType.IXLERIX_AIR_CONDITIONING_HEATERS.toString(),
                        ValueConfigs.DeviceType.IXLERIX_AIR_CONDITIONING_HEATERS_ELECTRICITY.toString()
                ));
        valueDependencies.put(ValueConfigs.ValueId.LIVING_MEASURED_TEMPERATURE.toString(), Arrays.asList(
                ValueConfigs.DeviceType.ALDE_HEATERS_3020.toString(),
                ValueConfigs.DeviceType.ALDE_HEATERS_3030.toString(),
                ValueConfigs.DeviceType.NORDELETTRONICA_NE350_ELECTROBLOCK.toString(),
                ValueConfigs.DeviceType.LORVIREN_ELECTROBLOCK_EBL227.toString(),
                ValueConfigs.DeviceType.LORVIREN_ELECTROBLOCK_CSV416.toString(),
                DeviceIdValidator.DeviceType.TEMPERATURE_HUMIDITY_SENSOR.toString(),
                DeviceIdValidator.DeviceType.TEMPERATURE_ONE_WIRE_SENSOR.toString(),
                ValueConfigs.DeviceType.CALRILIX_AIR_CONDITIONING_ROOFTOP.toString(),
                DeviceIdValidator.DeviceType.IXLERIX_AIR_CONDITIONING.toString(),
                ValueConfigs.DeviceType.IXLERIX_AIR_CONDITIONING_HEATERS.toString(),
                ValueConfigs.DeviceType.IXLERIX_AIR_CONDITIONING_HEATERS_ELECTRICITY.toString(),
                ValueConfigs.DeviceType.ALBERIO_AIR_CONDITIONING_FRESHJET_FJX.toString(),
                ValueConfigs.DeviceType.ALBERIO_AIR_CONDITIONING_FRESHJET.toString(),
                ValueConfigs.DeviceType.ALBERIO_AIR_CONDITIONING_FRESHWELL.toString(),
                ValueConfigs.DeviceType.LORVIREN_ELECTROBLOCK_AD_50_ADAPTER.toString()));
        valueDependencies.put(ValueConfigs.ValueId.OUTSIDE_MEASURED_TEMPERATURE.toString(), Arrays.asList(
                ValueConfigs.DeviceType.ALDE_HEATERS_3020.toString(),
                ValueConfigs.DeviceType.ALDE_HEATERS_3030.toString(),
                ValueConfigs.DeviceType.NORDELETTRONICA_NE350_ELECTROBLOCK.toString(),
                ValueConfigs.DeviceType.LORVIREN_ELECTROBLOCK_EBL227.toString(),
                ValueConfigs.DeviceType.LORVIREN_ELECTROBLOCK_CSV416.toString(),
                DeviceIdValidator.DeviceType.TEMPERATURE_ONE_WIRE_SENSOR.toString(),
                ValueConfigs.DeviceType.LORVIREN_ELECTROBLOCK_AD_50_ADAPTER.toString()));
        valueDependencies.put(ValueConfigs.ValueId.ACTUAL_TEMPERATURE_BED_SENSOR.toString(), Arrays.asList(
                DeviceIdValidator.DeviceType.TEMPERATURE_ONE_WIRE_SENSOR.toString(),
                ValueConfigs.DeviceType.ALDE_HEATERS_3020.toString(),
                ValueConfigs.DeviceType.ALDE_HEATERS_3030.toString()
        ));
        valueDependencies.put(ValueConfigs.ValueId.GAS_BOTTLE_LEVEL.toString(),
                Collections.singletonList(ValueConfigs.DeviceType.SIMARINE_GAS_SENSOR.toString()));
        valueDependencies.put(ValueConfigs.ValueId.FRESH_WATER_LEVEL.toString(), Arrays.asList(
                ValueConfigs.DeviceType.FRESH_WATER_NINE_DEGREE_SENSOR.toString(),
                ValueConfigs.DeviceType.NORDELETTRONICA_NE350_ELECTROBLOCK.toString(),
                ValueConfigs.DeviceType.NORDELETTRONICA_NE266_NE237_ELECTROBLOCK.toString()
        ));
        valueDependencies.put(ValueConfigs.ValueId.INSIDE_TEMP_SENSOR_WORKING.toString(), Arrays.asList(
                ValueConfigs.DeviceType.ALDE_HEATERS_3020.toString(),
                ValueConfigs.DeviceType.ALDE_HEATERS_3030.toString(),
                ValueConfigs.DeviceType.NORDELETTRONICA_NE350_ELECTROBLOCK.toString(),
                ValueConfigs.DeviceType.LORVIREN_ELECTROBLOCK_CSV416.toString(),
                ValueConfigs.DeviceType.LORVIREN_ELECTROBLOCK_EBL227.toString(),
                DeviceIdValidator.DeviceType.TEMPERATURE_HUMIDITY_SENSOR.toString(),
                DeviceIdValidator.DeviceType.IXLERIX_AIR_CONDITIONING.toString(),
                ValueConfigs.DeviceType.IXLERIX_AIR_CONDITIONING_HEATERS.toString(),
                ValueConfigs.DeviceType.IXLERIX_AIR_CONDITIONING_HEATERS_ELECTRICITY.toString(),
                ValueConfigs.DeviceType.ALBERIO_AIR_CONDITIONING_FRESHJET_FJX.toString(),
                ValueConfigs.DeviceType.ALBERIO_AIR_CONDITIONING_FRESHJET.toString(),
                ValueConfigs.DeviceType.ALBERIO_AIR_CONDITIONING_FRESHWELL.toString(),
                ValueConfigs.DeviceType.LORVIREN_ELECTROBLOCK_AD_50_ADAPTER.toString()
        ));
        valueDependencies.put(ValueConfigs.ValueId.OUTSIDE_TEMP_SENSOR_WORKING.toString(), Arrays.asList(
                ValueConfigs.DeviceType.ALDE_HEATERS_3020.toString(),
                ValueConfigs.DeviceType.ALDE_HEATERS_3030.toString(),
                ValueConfigs.DeviceType.NORDELETTRONICA_NE350_ELECTROBLOCK.toString(),
                ValueConfigs.DeviceType.LORVIREN_ELECTROBLOCK_CSV416.toString(),
                ValueConfigs.DeviceType.LORVIREN_ELECTROBLOCK_EBL227.toString(),
                ValueConfigs.DeviceType.LORVIREN_ELECTROBLOCK_AD_50_ADAPTER.toString()
        ));
    }

    /**
     * Wraps an existing node so that writes to its value id are guarded by a list of conditions,
     * and emits it as a write-blocker. It takes over the wrapped node's id in the graph. The
     * wrapped node becomes one hidden level deeper and is later renamed.
     */
    private static class WriteBlockerNode extends Node {
        private String id;
        private Node blockedNode;
        /**
         * Each condition points at the node that held its value id when the blocker was added, not
         * at whatever holds that id later.
         */
        private ArrayList<DependencyCondition> conditions;
        /**
         * May be null. A null or empty list omits blockedValues from the output.
         */
        private List<Object> blockedValues;
        private String notificationKey;
        /**
         * Starts false and is set only by markHiddenDepth.
         */
        private boolean hidden;

        public WriteBlockerNode(String id, Node node, ArrayList<DependencyCondition> conds, List<Object> blocked, String key) {
            this.id = id;
            this.blockedNode = node;
            this.conditions = conds;
            this.blockedValues = blocked;
            this.notificationKey = key;
            hidden = false;
        }

        @Override
        public Set<String> getDependencies() {
            // Ids are read at call time, so after renaming the set names the renamed inner nodes.
            // A fresh set is returned because topologicalSort empties it in place.
            HashSet<String> dep = new HashSet<>();
            dep.add(blockedNode.getId());
            for (DependencyCondition cond : conditions) {
                dep.add(cond.getNode().getId());
            }
            return dep;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        protected void markHiddenDepth(int depth) {
            // Only the outermost layer, called at depth 0, stays visible. The wrapped node always
            // receives depth + 1 and so is always hidden.
            hidden = (depth > 0);
            blockedNode.markHiddenDepth(depth + 1);
        }

        @Override
        public int renameHiddenDepth(int index) {
            // Renames the innermost node first and numbers wrapper layers from the inside out,
            // returning the next free number. Example: value X under blocker B under trigger T,
            // called on T with 0. The value becomes X_H and returns 0, B becomes X_H0 and returns
            // 1, and T keeps X and returns 2.
            int next = blockedNode.renameHiddenDepth(index + 1);
            // The outermost layer keeps the plain value id. Only the inner layers receive a
            // suffix.
            if (index == 0) {
                return next + 1;
            }

            id = id + "_H" + next;
            return next + 1;
        }

        @Override
        public ConfigMap toConfig() {
            // Produces id, type write-blocker, an optional isHidden flag, and config with
            // maskedValueId, blockNotificationKey and blockCondition (conditions plus optional
            // blockedValues). maskedValueId is the inner node's current id, so this must run after
            // renaming.
            ConfigMap blockCondition = new ConfigMap();

            ConfigList conditionList = new ConfigList();
            for (DependencyCondition cond : conditions) {
                ConfigMap condMap = new ConfigMap();
                condMap.put("valueId", cond.getNode().getId());
                condMap.put("operation", cond.getOperation());
                condMap.put("value", cond.getValue());
                conditionList.add(condMap);
            }
            blockCondition.put("conditions", conditionList);
            if (blockedValues != null && !blockedValues.isEmpty()) {
                ConfigList blockedValuesList = new ConfigList();
                blockedValuesList.addAll(blockedValues);
                blockCondition.put("blockedValues", blockedValuesList);
            }

            ConfigMap config = new ConfigMap();
            config.put("maskedValueId", blockedNode.getId());
            config.put("blockNotificationKey", notificationKey);
            config.put("blockCondition", blockCondition);

            ConfigMap node = new ConfigMap();
            node.put("id", id);
            node.put("type", "write-blocker");
            if (hidden) {
                node.put("isHidden", true);
            }
            node.put("config", config);

            return node;
        }
    }

    /**
     * Wraps the node of one value id and carries conditions plus a literal to write to another
     * node, emitted as a set-trigger. Like the blocker, it replaces the wrapped node under the
     * same id.
     */
    private static class SetTriggerNode extends Node {
        private String id;
        private Node triggerNode;
        private ArrayList<DependencyCondition> conditions;
        /**
         * Bound to the node that held the target id when the trigger was added. A later wrapper on
         * that id does not change it.
         */
        private Node setNode;
        private Object setValue;
        /**
         * Null means the onTriggeredWriteDelay key is left out of the output.
         */
        private Long writeDelay;
        private boolean hidden;

        public SetTriggerNode(String id, Node node, ArrayList<DependencyCondition> conds, Node setValueNode, Object setVal, Long writeDelay) {
            this.id = id;
            this.triggerNode = node;
            this.conditions = conds;
            this.setNode = setValueNode;
            this.setValue = setVal;
            this.writeDelay = writeDelay;
            hidden = false;
        }

        @Override
        public Set<String> getDependencies() {
            HashSet<String> dep = new HashSet<>();

            dep.add(triggerNode.getId());
            // The target node is a dependency too, so topologicalSort emits it before this
            // trigger.
            dep.add(setNode.getId());
            for (DependencyCondition cond : conditions) {
                dep.add(cond.getNode().getId());
            }

            return dep;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        protected void markHiddenDepth(int depth) {
            hidden = (depth > 0);
            // Only the wrapped trigger node is pushed down. The target and condition nodes get
            // their hidden state from the layering under their own ids.
            triggerNode.markHiddenDepth(depth + 1);
        }

        @Override
        public int renameHiddenDepth(int index) {
            int next = triggerNode.renameHiddenDepth(index + 1);
            if (index == 0) {
                return next + 1;
            }

            id = id + "_H" + next;
            return next + 1;
        }

        @Override
        public ConfigMap toConfig() {
            ConfigList conditionList = new ConfigList();
            for (DependencyCondition cond : conditions) {
                ConfigMap condMap = new ConfigMap();
                condMap.put("valueId", cond.getNode().getId());
                condMap.put("operation", cond.getOperation());
                condMap.put("value", cond.getValue());
                conditionList.add(condMap);
            }
            ConfigMap triggerCondition = new ConfigMap();
            triggerCondition.put("conditions", conditionList);

            // Pairs the target node's current id with the literal to write. This has the same
            // value-map shape as maskedValue in conditional-mask nodes.
            ConfigMap setValue = new ConfigMap();
            setValue.put("valueId", setNode.getId());
            setValue.put("value", this.setValue);

            ConfigMap config = new ConfigMap();
            config.put("maskedValueId", triggerNode.getId());
            config.put("triggerCondition", triggerCondition);
            config.put("setValue", setValue);
            // this is optional, still needs to be added only if it is set
            if (writeDelay != null) {
                config.put("onTriggeredWriteDelay", writeDelay);
            }

            ConfigMap node = new ConfigMap();
            node.put("id", id);
            node.put("type", "set-trigger");
            if (hidden) {
                node.put("isHidden", true);
            }
            node.put("config", config);

            return node;
        }
    }

    /**
     * Wraps one value with a single condition and a replacement value, emitted as a
     * conditional-mask. It also takes over the wrapped value's id.
     */
    private static class ConditionalMaskNode extends Node {
        private String id;
        private Node maskedNode;
        private DependencyCondition condition;
        private Object maskValue;
        private boolean hidden;

        public ConditionalMaskNode(String id, Node maskedNode, DependencyCondition cond, Object maskVal) {
            this.id = id;
            this.maskedNode = maskedNode;
            this.condition = cond;
            this.maskValue = maskVal;
            hidden = false;
        }

        @Override
        public Set<String> getDependencies() {
            HashSet<String> dep = new HashSet<>();

            dep.add(maskedNode.getId());
            dep.add(condition.getNode().getId());

            return dep;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        protected void markHiddenDepth(int depth) {
            hidden = (depth > 0);
            maskedNode.markHiddenDepth(depth + 1);
        }

        @Override
        protected int renameHiddenDepth(int index) {
            int next = maskedNode.renameHiddenDepth(index + 1);
            if (index == 0) {
                return next + 1;
            }

            id = id + "_H" + next;
            return next + 1;
        }

        @Override
        public ConfigMap toConfig() {
            ConfigList conditionList = new ConfigList();

            ConfigMap condMap = new ConfigMap();
            condMap.put("valueId", condition.getNode().getId());
            condMap.put("operation", condition.getOperation());
            condMap.put("value", condition.getValue());
            conditionList.add(condMap);

            ConfigMap maskCond = new ConfigMap();
            maskCond.put("conditions", conditionList);

            // The mask literal sits inside its own map under the key value, rather than directly
            // in config.
            ConfigMap maskedVal = new ConfigMap();
            maskedVal.put("value", maskValue);

            ConfigMap config = new ConfigMap();
            config.put("maskedValueId", maskedNode.getId());
            config.put("condition", maskCond);
            config.put("maskedValue", maskedVal);

            ConfigMap node = new ConfigMap();
            node.put("id", id);
            node.put("type", "conditional-mask");
            if (hidden) {
                node.put("isHidden", true);
            }
            node.put("config", config);

            return node;
        }
    }

    /**
     * A leaf node that holds the expanded config map itself. Hiding and renaming mutate that map,
     * so the map passed to addValueNode is the one emitted.
     */
    private static class ValueNode extends Node {
        private String id;
        private ConfigMap config;

        public ValueNode(String id, ConfigMap config) {
            this.id = id;
            this.config = config;
        }

        @Override
        public Set<String> getDependencies() {
            // A leaf names no other node, so in topologicalSort it is eligible from the first
            // round.
            return new HashSet<String>();
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        protected void markHiddenDepth(int depth) {
            // Depth 0 leaves the map untouched, so a value that no node wraps gets no isHidden key
            // at all.
            if (depth > 0) {
                config.put("isHidden", true);
            }
        }

        @Override
        public int renameHiddenDepth(int index) {
            // A top-level value keeps its id and reports 0.
            if (index == 0) {
                return index;
            }

            // An inner value gets a bare _H suffix. The suffix is also written into the map,
            // because toConfig returns that map as is. Returning 0 makes an inner wrapper directly
            // above it become id_H0.
            id = id + "_H";
            config.put("id", id);
            return 0;
        }

        @Override
        public ConfigMap toConfig() {
            return config;
        }
    }

    /**
     * The contract for graph nodes. getDependencies names the ids that must be emitted first, and
     * the two depth methods walk from the outermost wrapper down to the value it wraps. Depth 0
     * means the node is the current graph entry for its id.
     */
    static public abstract class Node {
        public abstract Set<String> getDependencies();

        public abstract String getId();

        /**
         * Called with the nesting depth below the outermost layer. Implementations recurse into
         * the one node they wrap.
         */
        protected abstract void markHiddenDepth(int depth);

        /**
         * Takes the depth and returns a counter used to build unique suffixes. Code outside the
         * hierarchy calls renameHidden instead.
         */
        protected abstract int renameHiddenDepth(int index);

        public void markHidden() {
            markHiddenDepth(0);
        }

        public void renameHidden() {
            renameHiddenDepth(0);
        }

        public abstract ConfigMap toConfig();
    }

    /**
     * A condition already bound to a graph node. The node's id is read only when a node's
     * dependencies or config are built, so it reflects renaming.
     */
    static public class DependencyCondition {
        private Node node;
        private Object value;
        private String operation;

        DependencyCondition(Node node, String operation, Object value) {
            this.node = node;
            this.value = value;
            this.operation = operation;
        }

        public Node getNode() {
            return node;
        }

        public String getOperation() {
            return operation;
        }

        public Object getValue() {
            return value;
        }
    }

    /**
     * A condition as the rules write it, naming a value id before it is resolved to a node.
     * NodeGraph converts it into a DependencyCondition.
     */
    static private class Condition {
        private final String valueId;
        private final Object value;
        private final String operation;

        Condition(String valueId, String operation, Object value) {
            this.valueId = valueId;
            this.value = value;
            this.operation = operation;
        }

        public String getOperation() {
            return operation;
        }

        public Object getValue() {
            return value;
        }

        public String getValueId() {
            return valueId;
        }
    }

    /**
     * Keeps the current top node per value id, and every node ever added in insertionOrder. A
     * wrapper replaces the map entry, but the wrapped node stays in insertionOrder, which is how
     * the inner layers still reach the sort and the output.
     */
    static private class NodeGraph {
        private Map<String, Node> nodes;
        private List<Node> insertionOrder;
        private Logger2 log;

        public NodeGraph(Logger2 log) {
            this.nodes = new HashMap<>();
            this.insertionOrder = new ArrayList<>();
            this.log = log;
        }

        public void addSimpleBlocker(String valueToBlock, Condition condition, String notificationKey) {
            addBlocker(valueToBlock, condition, null, notificationKey);
        }

        public void addBlocker(String valueToBlock, Condition condition, List<Object> blockedValues, String notificationKey) {
            // A blocker on a value id the graph lacks is dropped without error, so rules can name
            // values that a given vehicle may not have.
            if (!nodes.containsKey(valueToBlock)) {
                return;
            }
            log.debug("adding blocker node `{}`", valueToBlock);

            Node valueNode = nodes.get(valueToBlock);
            // nodes.get returns the current top node for the condition's id. If that id is wrapped
            // later, this condition keeps pointing at the older layer.
            DependencyCondition dc = new DependencyCondition(
                    nodes.get(condition.getValueId()), condition.getOperation(), condition.getValue());
            ArrayList<DependencyCondition> conditions = new ArrayList<>();
            conditions.add(dc);

            WriteBlockerNode node = new WriteBlockerNode(valueToBlock, valueNode, conditions, blockedValues, notificationKey);

            // Replacing the entry makes later rules on the same id wrap this blocker, stacking
            // layers.
            nodes.put(valueToBlock, node);
            insertionOrder.add(node);
        }

        public void addConditionalMask(String valueToMask, Condition condition, Object maskValue) {
            if (!nodes.containsKey(valueToMask)) {
                return;
            }
            log.debug("adding a conditional mask node `{}`", valueToMask);

            Node valueNode = nodes.get(valueToMask);
            DependencyCondition dc = new DependencyCondition(
                    nodes.get(condition.getValueId()), condition.getOperation(), condition.getValue());

            ConditionalMaskNode maskNode = new ConditionalMaskNode(valueToMask, valueNode, dc, maskValue);
            nodes.put(valueToMask, maskNode);
            insertionOrder.add(maskNode);
        }

        void addTrigger(String valueToSet, ArrayList<Condition> conditions, String setValueId, Object value) {
            addTriggerWithDelay(valueToSet, conditions, setValueId, value, null);
        }

        public void addTriggerWithDelay(String valueToSet, ArrayList<Condition> conditions, String setValueId, Object value, Long writeDelay) {
            if (!nodes.containsKey(valueToSet)) {
                return;
            }
            log.debug("adding trigger node `{}`", valueToSet);

            ArrayList<DependencyCondition> dependencies = new ArrayList<>();
            // Each condition is resolved now, in list order, so the emitted conditions keep the
            // caller's order.
            for (int i = 0; i < conditions.size(); i++) {
                Condition condition = conditions.get(i);
                Node conditionNode = nodes.get(condition.getValueId());
                dependencies.add(new DependencyCondition(conditionNode, condition.getOperation(), condition.getValue()));
            }

            Node valueNode = nodes.get(valueToSet);
            Node setValueNode = nodes.get(setValueId);

            SetTriggerNode node = new SetTriggerNode(valueToSet, valueNode, dependencies, setValueNode, value, writeDelay);

            nodes.put(valueToSet, node);
            insertionOrder.add(node);
        }

        /**
         * Replaces any entry for id outright rather than wrapping it. The prediction code avoids
         * replacing values by checking hasNode first, or by using _P ids.
         */
        public void addValueNode(String id, ConfigMap config) {
            ValueNode node = new ValueNode(id, config);

            log.debug("adding value node `{}`", id);
            nodes.put(id, node);
            insertionOrder.add(node);
        }

        public void addTriggersForValues(ConfigMap device, Condition condition, String setValueId, String value) {
            addTriggersForValuesWithDelay(device, condition, setValueId, value, null);
        }

        /**
         * Reads config.values of the given map, which the panel rules pass as the driver entry,
         * and adds one trigger per writable value. Each trigger gets its own single-condition
         * list. Values absent from the graph are skipped inside addTriggerWithDelay.
         */
        public void addTriggersForValuesWithDelay(ConfigMap device, Condition condition, String setValueId, String value, Long writeDelay) {
            ConfigMap configValues = (ConfigMap) ((ConfigMap) device.get("config")).get("values");
            for (String valueId : configValues.keySet()) {
                ConfigMap attributes = (ConfigMap) configValues.get(valueId);
                // A missing writable key counts as writable. A present key must hold a Boolean for
                // the cast to succeed.
                boolean isWritable = !attributes.containsKey("writable") || ((Boolean) attributes.get("writable")).booleanValue();
                ArrayList<Condition> conditions = new ArrayList<>();
                conditions.add(condition);
                if (isWritable) {
                     addTriggerWithDelay(valueId, conditions, setValueId, value, writeDelay);
                    }
            }
        }

        public boolean hasNode(ValueConfigs.ValueId id) {
            return nodes.containsKey(id.toString());
        }

        /**
         * Starts each top-level entry at depth 0. Inner layers are reached by recursion, not by
         * this loop.
         */
        public void markAllHidden() {
            for (String key : nodes.keySet()) {
                nodes.get(key).markHidden();
            }
        }

        /**
         * Must run before topologicalSort. Until renaming, a wrapper and the node it wraps share
         * one id, so the wrapper would list its own id as a dependency and the sort would throw.
         */
        public void renameAllHidden() {
            for (String key : nodes.keySet()) {
                nodes.get(key).renameHidden();
            }
        }

        /**
         * Each round takes the first node, in insertion order, whose remaining dependency set is
         * empty. It removes that node and deletes its id from every other set. Ties are therefore
         * broken by insertion order, and the cost is quadratic in the node count.
         */
        public List<Node> topologicalSort() {
            Map<String, Node> tempNodes = new HashMap<>();
            List<Pair<String, Set<String>>> tempDeps = new ArrayList<>();
            for (Node node : insertionOrder) {
                String key = node.getId();
                // The loop empties these sets later, which works because every getDependencies
                // shown builds a new set on each call.
                Set<String> deps = node.getDependencies();

                tempNodes.put(key, node);
                tempDeps.add(new Pair<>(key, deps));
            }

            // Counts distinct ids, so the loop makes one pick per distinct id.
            int n = tempNodes.size();
            List<Node> nodeList = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                String nextKey = null;
                Iterator<Pair<String, Set<String>>> it = tempDeps.iterator();
                while (it.hasNext()) {
                    Pair<String, Set<String>> pair = it.next();
                    Set<String> deps = pair.getSecond();
                    if (deps.isEmpty()) {
                        nextKey = pair.getFirst();
                        it.remove();
                        break;
                    }
                }

                // No empty set left means a cycle, or a dependency on an id that no node carries.
                if (nextKey == null) {
                    throw new IllegalArgumentException("Could not sort the configuration graph! Are you sure their topology is a DAG?");
                }

                for (Pair<String, Set<String>> pair : tempDeps) {
                    Set<String> deps = pair.getSecond();
                    deps.remove(nextKey);
                }

                nodeList.add(tempNodes.get(nextKey));
            }

            return nodeList;
        }
    }

    public ConfigBuilder(boolean vehicleEnabled, boolean predictionEnabled, LoggerFactory loggerFactory) {
        this.vehicleEnabled = vehicleEnabled;
        this.predictionEnabled = predictionEnabled;
        log = loggerFactory.getLogger(ConfigBuilder.class);
    }

    /**
     * Builds an app-output node whose id is the watched value id plus _P, with params naming the
     * watched value. It returns the new id with the node so the caller can add both. Example:
     * LIVING_BATTERY_SOC gives LIVING_BATTERY_SOC_P.
     */
    private Pair<String, ConfigMap> buildAppOutput(String id, String appName) {
        String appOutputValueId = id + "_P";

        ConfigMap appParams = new ConfigMap();
        appParams.put("virtualValueId", id);

        ConfigMap appConfig = new ConfigMap();
        appConfig.put("appName", appName);
        appConfig.put("params", appParams);

        ConfigMap node = new ConfigMap();
        node.put("id", appOutputValueId);
        node.put("type", "app-output");
        node.put("config", appConfig);

        return new Pair<>(appOutputValueId, node);
    }

    /**
     * Has the same shape as buildAppOutput but is fixed to the water prediction app. It adds tank
     * size, rate and direction params, with the constants supplied by the caller.
     */
    private Pair<String, ConfigMap> buildWaterPrediction(String id, double canisterLiters, double litersPerHour, String predictionDirection) {
        String appOutputValueId = id + "_P";

        ConfigMap appParams = new ConfigMap();
        appParams.put("canisterLiters", canisterLiters);
        appParams.put("litersPerHour", litersPerHour);
        appParams.put("virtualValueId", id);
        appParams.put("predictionDirection", predictionDirection);


        ConfigMap appConfig = new ConfigMap();
        appConfig.put("appName", "WaterPredictionApp");
        appConfig.put("params", appParams);

        ConfigMap node = new ConfigMap();
        node.put("id", appOutputValueId);
        node.put("type", "app-output");
        node.put("config", appConfig);

        return new Pair<>(appOutputValueId, node);
    }

    /**
     * Builds a weather app-output node that uses the value id itself as its node id. This supplies
     * the value under the same id when no device does.
     */
    private ConfigMap buildWeatherNode(ValueConfigs.ValueId id) {
        ConfigMap node = new ConfigMap();

        ConfigMap appParams = new ConfigMap();
        appParams.put("virtualValueId", id.toString());
        appParams.put("apikey", "YOUR_WEATHER_API_KEY");

        ConfigMap appConfig = new ConfigMap();
        appConfig.put("appName", "WeatherApp");
        appConfig.put("params", appParams);

        node.put("id", id.toString());
        node.put("type", "app-output");
        node.put("config", appConfig);

        return node;
    }

    /**
     * Decides whether the candidate driver should replace the one currently supplying valueId. The
     * lower index in the value's valueDependencies list wins. Ties go to the candidate, including
     * two drivers that are both missing from the list, so the later device wins. A value with no
     * list at all keeps the first device. Example for LIVING_BATTERY_SOC: candidate
     * NORDELETTRONICA_NE350_ELECTROBLOCK has index 1 and current LORVIREN_ELECTROBLOCK_EBL227 has
     * index 5. Since 1 <= 5, the candidate wins.
     */
    private boolean isHigherPriority(String valueId, ConfigMap candidate, ConfigMap current) {
        // Both maps are driver entries, either from driversMap or stored in deviceValueMap, so the
        // ids compared are driver ids, not device ids.
        String devA = (String) candidate.get("id");
        String devB = (String) current.get("id");
        List<String> dependencies = valueDependencies.get(valueId);
        if (dependencies == null) {
            return false;
        }
        //hack to make not-mentioned devices lowest priority
        int orderB = dependencies.indexOf(devB);
        int orderA = dependencies.indexOf(devA);
        // indexOf compares with equals, so driver ids must match the listed enum strings exactly
        // to get a rank.
        if (orderB < 0) {
            orderB = Integer.MAX_VALUE;
        }
        if (orderA < 0) {
            orderA = Integer.MAX_VALUE;
        }
        return orderA <= orderB;
    }

    /**
     * Expects drivers as maps with id, version and config.values, and devicesConfig with a devices
     * list and a system map. Returns the sorted node configs as a ConfigList. Throws
     * IllegalArgumentException for an unknown driver and version pair, or for a graph that cannot
     * be sorted.
     */
    public JsonValue buildConfiguration(ConfigList drivers, ConfigMap devicesConfig) {

        ConfigList devices = (ConfigList) devicesConfig.get("devices");
        ConfigMap vehicleConfig = (ConfigMap)((ConfigMap) devicesConfig.get("system")).get("vehicle");
        Map<String, ConfigMap> valuesList = new HashMap<>();
        Map<String, Pair<ConfigMap, ConfigMap>> devicesMap = new HashMap<>();
        Map<String, ConfigMap> deviceValueMap = new HashMap<>();

        // A later driver with the same id and version replaces an earlier one.
        Map<Pair<String, String>, ConfigMap> driversMap = new HashMap<>();
        for (int i = 0; i < drivers.size(); i++) {
            ConfigMap driver = (ConfigMap) drivers.get(i);
            String driverId = (String) driver.get("id");
            String version = (String) driver.get("version");

            driversMap.put(new Pair<>(driverId, version), driver);
        }

        for (int deviceIndex = 0; deviceIndex < devices.size(); deviceIndex++) {
            ConfigMap device = (ConfigMap) devices.get(deviceIndex);
            String deviceId = (String) device.get("id");
            String driver = (String) device.get("driver");
            String driverVersion = (String) device.get("driverVersion");
            Pair<String, String> driverKey = new Pair<>(driver, driverVersion);
            ConfigMap driverMapping = driversMap.get(driverKey);

            // Stored before the expander check and keyed by device id. The pair's second element
            // is the driver entry, which the panel rules read later.
            devicesMap.put(deviceId, new Pair<>(device, driverMapping));

            if (!expanders.containsKey(driverKey)) {
                throw new IllegalArgumentException("Invalid pair <driver, version>: " + driverKey);
            }
            // The expander receives the device id, the device map and the matching driver entry,
            // and returns one config per exposed value.
            List<ConfigMap> deviceValues = expanders.get(driverKey).expand(deviceId, device, driverMapping);
            for (ConfigMap value : deviceValues) {
                String valueId = (String) value.get("id");

                // The first device for a value id keeps it unless a later device ranks at least as
                // high. Example: for a value listed as [A, B], device of B first then device of A
                // gives index 0 <= 1, so A's value replaces B's. deviceValueMap keeps the
                // supplying driver entry for later comparisons.
                if (valuesList.containsKey(valueId)) {
                    ConfigMap oldDevice = deviceValueMap.get(valueId);
                    String oldDeviceId = (String) oldDevice.get("id");
                    if (isHigherPriority(valueId, driverMapping, oldDevice)) {
                        log.debug("Duplicate valueId {} for devices {} and {}, using value from {}!",
                                valueId, driver, oldDeviceId, driver);
                        valuesList.put(valueId, value);
                        deviceValueMap.put(valueId, driverMapping);
                     } else {
                        log.debug("Duplicate valueId {} for devices {} and {}, using with value from {}!",
                                valueId, driver, oldDeviceId, oldDeviceId);
                    }
                } else {
                    valuesList.put(valueId, value);
                    deviceValueMap.put(valueId, driverMapping);
                }
            }
        }

        NodeGraph graph = new NodeGraph(log);
        // Value nodes are added in HashMap iteration order, which only affects how ties are broken
        // in topologicalSort.
        for (Map.Entry<String, ConfigMap> entry : valuesList.entrySet()) {
            String id = entry.getKey();
            ConfigMap config = entry.getValue();

            graph.addValueNode(id, config);
        }



        if (vehicleEnabled) {
            String airCondition = ValueConfigs.ValueId.AIR_CONDITION_VALUE.toString();
            String airHeater = ValueConfigs.ValueId.AIR_HEATER_VALUE.toString();
            String airConditionSetTemp = ValueConfigs.ValueId.AIR_CONDITION_TEMPERATURE.toString();
            String airHeaterSetTemp = ValueConfigs.ValueId.AIR_HEATER_TEMPERATURE.toString();
            // The four climate rules are added only when all four values exist, since each rule's
            // condition and target name another of them.
            if (valuesList.containsKey(airCondition) && valuesList.containsKey(airHeater)
                    && valuesList.containsKey(airConditionSetTemp) && valuesList.containsKey(airHeaterSetTemp)) {

                // Each rule pairs a value with the opposite unit. Writing the air condition value
                // is conditioned on the heater being on, with the heater set to off, and the
                // reverse holds for the heater. The two set-temperature values follow the same
                // pairing.
                ArrayList<Condition> airConditionConditions = new ArrayList<>();
                airConditionConditions.add(new Condition(airHeater, "eq", "on"));
                ArrayList<Condition> airHeaterConditions = new ArrayList<>();
                airHeaterConditions.add(new Condition(airCondition, "eq", "on"));
                ArrayList<Condition> airConditionTempConditions = new ArrayList<>();
                airConditionTempConditions.add(new Condition(airHeater, "eq", "on"));
                ArrayList<Condition> airHeaterTempConditions = new ArrayList<>();
                airHeaterTempConditions.add(new Condition(airCondition, "eq", "on"));

                // When automatic climate control exists, every rule also requires it to be off, so
                // each list then holds two conditions.
                String automaticClimateControlSetting = ValueConfigs.ValueId.AUTOMATIC_CLIMATE_CONTROL_SETTING.toString();
                if (valuesList.containsKey(automaticClimateControlSetting)) {
                    airConditionConditions.add(new Condition(automaticClimateControlSetting, "eq", "off"));
                    airHeaterConditions.add(new Condition(automaticClimateControlSetting, "eq", "off"));
                    airConditionTempConditions.add(new Condition(automaticClimateControlSetting, "eq", "off"));
                    airHeaterTempConditions.add(new Condition(automaticClimateControlSetting, "eq", "off"));
                }

                // Order matters here, because each addTrigger replaces the entry for its id. Later
                // rules therefore bind their conditions and targets to triggers added earlier. For
                // example, the heater rule's condition and target for the air condition value
                // point at the trigger from the first call.
                graph.addTrigger(airCondition, airConditionConditions, airHeater, "off");
                graph.addTrigger(airHeater, airHeaterConditions, airCondition, "off");
                graph.addTrigger(airConditionSetTemp, airConditionTempConditions, airHeater, "off");
                graph.addTrigger(airHeaterSetTemp, airHeaterTempConditions, airCondition, "off");
            }

            // For each listed device type that is present, a trigger is added on every writable
            // value its driver declares. Each trigger is conditioned on the panel being off and
            // sets the panel value.
            String panel = ValueConfigs.ValueId.PANEL_VALUE.toString();
            if (valuesList.containsKey(panel)) {
                if (devicesMap.containsKey(DeviceIdValidator.DeviceType.IXLERIX_HEATERS.toString())) {
                    // .getSecond() is the driver entry, so triggers are added for every value the driver
                    // declares. Values the graph lacks, such as those dropped by contains_ flags,
                    // are skipped by addTriggerWithDelay.
                    ConfigMap device = devicesMap.get(DeviceIdValidator.DeviceType.IXLERIX_HEATERS.toString()).getSecond();
                    // These three device types pass a write delay of 10000. The panel rules below
                    // pass none.
                    graph.addTriggersForValuesWithDelay(device, new Condition(panel, "eq", "off"),
                            panel, "on", 10000L);
                }
                if (devicesMap.containsKey(DeviceIdValidator.DeviceType.IXLERIX_COMBI_SYSTEM.toString())) {
                    ConfigMap device = devicesMap.get(DeviceIdValidator.DeviceType.IXLERIX_COMBI_SYSTEM.toString()).getSecond();
                    graph.addTriggersForValuesWithDelay(device, new Condition(panel, "eq", "off"),
                            panel, "on", 10000L);
                }
                if (devicesMap.containsKey(DeviceIdValidator.DeviceType.IXLERIX_AIR_CONDITIONING.toString())) {
                    ConfigMap device = devicesMap.get(DeviceIdValidator.DeviceType.IXLERIX_AIR_CONDITIONING.toString()).getSecond();
                    graph.addTriggersForValuesWithDelay(device, new Condition(panel, "eq", "off"),
                            panel, "on", 10000L);
                }
                if (devicesMap.containsKey(DeviceIdValidator.DeviceType.ALBERIO_AIR_CONDITIONING.toString())) {
                    ConfigMap device = devicesMap.get(DeviceIdValidator.DeviceType.ALBERIO_AIR_CONDITIONING.toString()).getSecond();
                    graph.addTriggersForValues(device, new Condition(panel, "eq", "off"),
                            panel, "on");
                }
                if (devicesMap.containsKey(DeviceIdValidator.DeviceType.ALBERIO_REFRIGERATOR.toString())) {
                    ConfigMap device = devicesMap.get(DeviceIdValidator.DeviceType.ALBERIO_REFRIGERATOR.toString()).getSecond();
                    graph.addTriggersForValues(device, new Condition(panel, "eq", "off"),
                            panel, "on");
                }
                if (devicesMap.containsKey(DeviceIdValidator.DeviceType.SYVALOR_REFRIGERATOR.toString())) {
                    ConfigMap device = devicesMap.get(DeviceIdValidator.DeviceType.SYVALOR_REFRIGERATOR.toString()).getSecond();
                    graph.addTriggersForValues(device, new Condition(panel, "eq", "off"),
                            panel, "on");
                }
                if (devicesMap.containsKey(DeviceIdValidator.DeviceType.LORVIREN_LIGHT_SYSTEM.toString())) {
                    ConfigMap device = devicesMap.get(DeviceIdValidator.DeviceType.LORVIREN_LIGHT_SYSTEM.toString()).getSecond();
                    // Only the one pairing of light-system driver and electroblock driver checked
                    // below takes the single standby rule. Every other pairing, including a
                    // missing electroblock, takes the two rules in the else branch.
                    boolean isCsv416 = false;
                    if (devicesMap.containsKey(DeviceIdValidator.DeviceType.LORVIREN_ELECTROBLOCK.toString())) {
                        ConfigMap electroBlock = devicesMap.get(DeviceIdValidator.DeviceType.LORVIREN_ELECTROBLOCK.toString()).getSecond();
                        // Compares the electroblock's driver id, since devicesMap holds driver
                        // entries in .getSecond().
                        if (electroBlock.containsKey("id") && ValueConfigs.DeviceType.LORVIREN_ELECTROBLOCK_CSV416.toString().equals(electroBlock.get("id"))) {
                            isCsv416 = true;
                        }
                    }
                    if (isCsv416 && device.containsKey("id") && ValueConfigs.DeviceType.LORVIREN_LIGHT_SYSTEM_LIS_104.toString().equals(device.get("id"))) {
                        // with a CSV416 electroblock, the LIS104 only wakes the panel up to standby
                        graph.addTriggersForValues(device, new Condition(panel, "eq", "off"),
                                panel, "standby");
                    } else {
                        // Both calls target the same value ids, so the second trigger on each
                        // value wraps the first, giving two stacked trigger layers.
                        graph.addTriggersForValues(device, new Condition(panel, "eq", "off"),
                                panel, "on");
                        graph.addTriggersForValues(device, new Condition(panel, "eq", "standby"),
                                panel, "on");
                    }
                }
            }

            String engineOnCannotOperateExternalLight = "engineOnCannotOperateExternalLight";
            String engine = ValueConfigs.ValueId.ENGINE_RELAY_VALUE.toString();
            // The engine value must exist for either engine rule. The external light blocker is
            // still skipped by addBlocker if that light value is absent.
            if (valuesList.containsKey(engine)) {
                String externalLight = ValueConfigs.ValueId.EXTERNAL_LIGHT_VALUE.toString();
                graph.addSimpleBlocker(externalLight, new Condition(engine, "eq", "on"),
                        engineOnCannotOperateExternalLight);

                String engineOffCannotOperateFridge220Volts = "cannotSetFridgePowerDcWhenEngineOff";
                String fridgePowerMode = ValueConfigs.ValueId.FRIDGE_POWER_MODE.toString();
                if (valuesList.containsKey(fridgePowerMode)) {
                    // Only dc is listed in blockedValues, so this blocker's config names that
                    // single value.
                    List<Object> blockedValues = new ArrayList<>();
                    blockedValues.add("dc");
                    graph.addBlocker(fridgePowerMode, new Condition(engine, "eq", "off"), blockedValues,
                            engineOffCannotOperateFridge220Volts);
                }
            }

            String notConnected220VCannotOperateAC = "notConnected220VCannotOperateAC";
            String acVoltage = ValueConfigs.ValueId.MAINS_SUPPLY_VALUE.toString();
            if (valuesList.containsKey(acVoltage)) {
                // Each air-condition value that is present gets its own blocker on mains being
                // off. Missing values are skipped by addBlocker.
                ArrayList<String> valuesToBlock = new ArrayList<>();
                valuesToBlock.add(ValueConfigs.ValueId.AIR_CONDITION_TEMPERATURE.toString());
                valuesToBlock.add(ValueConfigs.ValueId.AIR_CONDITION_VALUE.toString());
                valuesToBlock.add(ValueConfigs.ValueId.AIR_CONDITION_FAN_MODE.toString());
                valuesToBlock.add(ValueConfigs.ValueId.AIR_CONDITION_MODE.toString());
                valuesToBlock.add(ValueConfigs.ValueId.AIR_CONDITION_INVERTER_VALUE.toString());
                valuesToBlock.add(ValueConfigs.ValueId.AIR_CONDITION_ECO_MODE_VALUE.toString());
                valuesToBlock.add(ValueConfigs.ValueId.AIR_CONDITION_LIGHT_VALUE.toString());

                for (String valueId : valuesToBlock) {
                    graph.addSimpleBlocker(valueId, new Condition(acVoltage, "eq", "off"),
                            notConnected220VCannotOperateAC);
                }

                String notConnected220VCannotOperateACC = "notConnected220VCannotOperateACC";
                graph.addSimpleBlocker(ValueConfigs.ValueId.AUTOMATIC_CLIMATE_CONTROL_SETTING.toString(),
                        new Condition(acVoltage, "eq", "off"), notConnected220VCannotOperateACC);
            }

            String waterPump = ValueConfigs.ValueId.WATER_PUMP_VALUE.toString();
            String wasteWaterLevel = ValueConfigs.ValueId.BLACK_WATER_LEVEL.toString();
            // hasNode checks the graph rather than valuesList. Both hold the same ids at this
            // point, because every node added so far uses an existing value id.
            if (graph.hasNode(ValueConfigs.ValueId.WATER_PUMP_VALUE) && graph.hasNode(ValueConfigs.ValueId.BLACK_WATER_LEVEL)) {
                graph.addConditionalMask(wasteWaterLevel, new Condition(waterPump, "eq", "off"), "na");
            }
        }

        if (predictionEnabled) {
            ValueConfigs.ValueId outsideTemperature = ValueConfigs.ValueId.OUTSIDE_MEASURED_TEMPERATURE;
            // Weather nodes are added only for ids that no device supplied, so a device value
            // always takes precedence.
            if (!graph.hasNode(outsideTemperature)) {
                ConfigMap node = buildWeatherNode(outsideTemperature);
                graph.addValueNode(outsideTemperature.toString(), node);
            }

            ValueConfigs.ValueId outsideHumidity = ValueConfigs.ValueId.OUTSIDE_MEASURED_HUMIDITY;
            if (!graph.hasNode(outsideHumidity)) {
                ConfigMap node = buildWeatherNode(outsideHumidity);
                graph.addValueNode(outsideHumidity.toString(), node);
            }

            ValueConfigs.ValueId pressure = ValueConfigs.ValueId.MEASURED_PRESSURE;
            if (!graph.hasNode(pressure)) {
                ConfigMap node = buildWeatherNode(pressure);
                graph.addValueNode(pressure.toString(), node);
            }

            ValueConfigs.ValueId livingBatterySoc = ValueConfigs.ValueId.LIVING_BATTERY_SOC;
            // Each prediction app gets its own _P node next to the watched value, and the watched
            // value is left unchanged.
            if (graph.hasNode(livingBatterySoc)) {
                Pair<String, ConfigMap> pair = buildAppOutput(livingBatterySoc.toString(), "ElectricityPredictionApp");
                graph.addValueNode(pair.getFirst(), pair.getSecond());
            }

            ValueConfigs.ValueId carBatterySoc = ValueConfigs.ValueId.CAR_BATTERY_SOC;
            if (graph.hasNode(carBatterySoc)) {
                Pair<String, ConfigMap> pair = buildAppOutput(carBatterySoc.toString(), "ElectricityPredictionApp");
                graph.addValueNode(pair.getFirst(), pair.getSecond());
            }

            ValueConfigs.ValueId additionalLivingBatterySoc = ValueConfigs.ValueId.ADDITIONAL_LIVING_BATTERY_SOC;
            if (graph.hasNode(additionalLivingBatterySoc)) {
                Pair<String, ConfigMap> pair = buildAppOutput(additionalLivingBatterySoc.toString(), "ElectricityPredictionApp");
                graph.addValueNode(pair.getFirst(), pair.getSecond());
            }

            ValueConfigs.ValueId gasBottleLevel = ValueConfigs.ValueId.GAS_BOTTLE_LEVEL;
            if (graph.hasNode(gasBottleLevel)) {
                Pair<String, ConfigMap> pair = buildAppOutput(gasBottleLevel.toString(), "GasPredictionApp");
                graph.addValueNode(pair.getFirst(), pair.getSecond());
            }
            ValueConfigs.ValueId gasBottleLevelBackup = ValueConfigs.ValueId.GAS_BOTTLE_LEVEL_BACKUP;
            if (graph.hasNode(gasBottleLevelBackup)) {
                Pair<String, ConfigMap> pair = buildAppOutput(gasBottleLevelBackup.toString(), "GasPredictionApp");
                graph.addValueNode(pair.getFirst(), pair.getSecond());
            }

            ValueConfigs.ValueId freshWaterLevel = ValueConfigs.ValueId.FRESH_WATER_LEVEL;
            if (graph.hasNode(freshWaterLevel)) {
                // Missing vehicle properties or a missing tank size only logs and skips this
                // prediction. The rest of the configuration is still built.
                if (vehicleConfig == null || !vehicleConfig.containsKey("properties")) {
                    log.info("vehicle properties are missing in devices.json!");
                } else {
                    ConfigMap props = (ConfigMap) vehicleConfig.get("properties");
                    if (!props.containsKey("freshWaterTankLiters")) {
                        log.info("the fresh water task size is missing in devices.json!");
                    } else {
                        // Going through Number accepts any numeric JSON type. The rate and
                        // direction literals below are passed as params unchanged.
                        double canisterLiters = ((Number) props.get("freshWaterTankLiters")).doubleValue();
                        Pair<String, ConfigMap> pair = buildWaterPrediction(
                                freshWaterLevel.toString(),
                                canisterLiters,
                                3.125,
                                "EMPTY");
                        graph.addValueNode(pair.getFirst(), pair.getSecond());
                    }
                }
            }

            ValueConfigs.ValueId wasteWaterLevel = ValueConfigs.ValueId.WASTE_WATER_LEVEL;
            if (graph.hasNode(wasteWaterLevel)) {
                if (vehicleConfig == null || !vehicleConfig.containsKey("properties")) {
                    log.info("vehicle properties are missing in devices.json!");
                } else {
                    ConfigMap props = (ConfigMap) vehicleConfig.get("properties");
                    if (!props.containsKey("wasteWaterTankLiters")) {
                        log.info("the waste water task size is missing in devices.json!");
                    } else {
                        double canisterLiters = ((Number) props.get("wasteWaterTankLiters")).doubleValue();
                        Pair<String, ConfigMap> pair = buildWaterPrediction(
                                wasteWaterLevel.toString(),
                                canisterLiters,
                                1.536,
                                "FULL");
                        graph.addValueNode(pair.getFirst(), pair.getSecond());
                    }
                }
            }
        }

        // Renaming must precede the sort, as explained at renameAllHidden. Marking only sets
        // flags, so it could run on either side of the sort as long as it precedes toConfig.
        graph.renameAllHidden();
        graph.markAllHidden();

        List<Node> nodeList = graph.topologicalSort();
        ConfigList configs = new ConfigList();
        // Configs are built after renaming and sorting, so the ids that toConfig reads are the
        // final ones.
        for (Node node : nodeList) {
            configs.add(node.toConfig());
        }

        return configs;
    }

    /**
     * Turns one device into its raw-wrapper value configs. The implementation used is chosen per
     * driver and version through the expanders table.
     */
    private interface Expander {
        List<ConfigMap> expand(String deviceId, ConfigMap device, ConfigMap driverMapping);
    }

    /**
     * Wraps each value the driver declares as a raw-wrapper whose source path is deviceId/valueId.
     * Example: device D1 with driver value TEMP gives id TEMP, type raw-wrapper, and config value
     * D1/TEMP.
     */
    private static class ValueWrapperExpander implements Expander {
        @Override
        public List<ConfigMap> expand(String deviceId, ConfigMap device, ConfigMap driverMapping) {
            List<ConfigMap> values = new ArrayList<>();
            ConfigMap driverValues = (ConfigMap) ((ConfigMap) driverMapping.get("config")).get("values");
            ConfigMap config = new ConfigMap();
            // A device without a config map filters nothing, so every driver value is emitted.
            if (device.containsKey("config")) {
                config = (ConfigMap) device.get("config");
            }

            for (String valueId : driverValues.keySet()) {
                String configContains = "contains_" + valueId;
                // A missing contains_ key includes the value. A present key must be a Boolean, and
                // false drops the value.
                if (!config.containsKey(configContains) || (Boolean) config.get(configContains)) {
                    ConfigMap configMap = new ConfigMap();
                    configMap.put("value", deviceId + "/" + valueId);
                    ConfigMap valueMap = new ConfigMap();
                    valueMap.put("id", valueId);
                    valueMap.put("type", "raw-wrapper");
                    valueMap.put("config", configMap);

                    values.add(valueMap);
                }
            }

            return values;
        }
    }

    /**
     * Chooses a prefixing expander by device id, so one driver can feed separate value id families
     * for the three registered devices.
     */
    private static class MultiExpander implements Expander {
        private final Map<String,Expander> expanders = new HashMap<>();
        public MultiExpander() {
            expanders.put(DeviceIdValidator.DeviceType.HELLA_IBS_LIVING_SPACE.toString(),
                    new PrefixExpander("LIVING"));
            expanders.put(DeviceIdValidator.DeviceType.HELLA_IBS_CAR.toString(),
                    new PrefixExpander("CAR"));
            expanders.put(DeviceIdValidator.DeviceType.HELLA_IBS_ADDITIONAL_LIVING.toString(),
                    new PrefixExpander("ADDITIONAL_LIVING"));
        }

        private class PrefixExpander implements Expander {
            private String prefix;

            public PrefixExpander(String prefix) {
                this.prefix = prefix;
            }

            @Override
            public List<ConfigMap> expand(String deviceId, ConfigMap device, ConfigMap driverMapping) {
                List<ConfigMap> values = new ArrayList<>();
                ConfigMap driverValues = (ConfigMap) ((ConfigMap) driverMapping.get("config")).get("values");

                // No contains_ filtering happens here, so every declared value is emitted.
                for (String originalValueId : driverValues.keySet()) {
                    // replaceAll treats the fixed token as a regular expression and replaces every
                    // occurrence of it with the prefix. The raw path below keeps the original id,
                    // so the value is read under the driver's name but published under the
                    // prefixed id. Example with prefix CAR: a driver value token_SOC becomes
                    // CAR_SOC.
                    String newValueId = originalValueId.replaceAll("HELLA", prefix);

                    ConfigMap configMap = new ConfigMap();
                    configMap.put("value", deviceId + "/" + originalValueId);
                    ConfigMap valueMap = new ConfigMap();
                    valueMap.put("id", newValueId);
                    valueMap.put("type", "raw-wrapper");
                    valueMap.put("config", configMap);

                    values.add(valueMap);
                }

                return values;
            }
        }

        @Override
        public List<ConfigMap> expand(String deviceId, ConfigMap device, ConfigMap driverMapping) {
            return expanders.get(deviceId).expand(deviceId, device, driverMapping);
        }
    }

    /**
     * Reads the value list from the device's own config.values instead of from the driver entry,
     * ignores driverMapping, and applies no contains_ filtering.
     */
    private static class RawWrapperExpander implements Expander {
        @Override
        public List<ConfigMap> expand(String deviceId, ConfigMap device, ConfigMap driverMapping) {
            List<ConfigMap> values = new ArrayList<>();
            ConfigMap driverValues = (ConfigMap) ((ConfigMap) device.get("config")).get("values");

            for (String valueId : driverValues.keySet()) {
                ConfigMap valueMap = new ConfigMap();
                valueMap.put("id", valueId);
                valueMap.put("type", "raw-wrapper");

                ConfigMap configMap = new ConfigMap();
                configMap.put("value", deviceId + "/" + valueId);

                valueMap.put("config", configMap);

                values.add(valueMap);
            }

            return values;
        }
    }
}
