/*
 * Builds the three lookup structures that `ConfigIndex` consumes. `create` hands empty collections
 * to `populate`, which fills them in place. It expands the "devices" entry of the input map
 * against the template list through `ConfigBuilder` and runs each validator over the result. It
 * then indexes templates by (upper-cased id, version) and raw devices by id, and copies the built
 * configs into a list. The finished collections are wrapped in an instance that exposes them
 * through plain getters.
 */
package app.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.virtual.validation.Validator;
import config.ConfigList;
import config.ConfigMap;
import logging3.Logger2;
import logging3.LoggerFactory;
import util.Pair;

public class DeviceConfigSet {
    private Map<Pair<ValueConfigs.DeviceType, String>, ConfigMap> driverConfigs;
    private Map<String, ConfigMap> devicesById;
    private List<ConfigMap> deviceList;

    /** @noinspection DataFlowIssue*/
    private static Pair<ConfigMap, ConfigList> populate(ConfigList templateList,
                                                        ConfigMap deviceList,
                                                        boolean removeDuplicateId,
                                                        boolean subDecimateTrailing0,
                                                        List<Validator> validators,
                                                        Map<Pair<ValueConfigs.DeviceType, String>, ConfigMap> driverConfigs,
                                                        Map<String, ConfigMap> devicesById,
                                                        List<ConfigMap> deviceList2,
                                                        LoggerFactory loggerFactory,
                                                        Logger2 logger) {
        ConfigBuilder builder = new ConfigBuilder(removeDuplicateId, subDecimateTrailing0, loggerFactory);
        // The raw device list is kept alongside the built one because validators and the id map
        // both work on the unexpanded entries.
        ConfigList devices = (ConfigList) deviceList.get("devices");
        ConfigList layer2 = (ConfigList) builder.buildConfiguration(templateList, deviceList);

        /* run configuration check modules*/
        logger.errorArgs("running configuration validators");
        for (Validator validator: validators) {
            // Validators run before any map is filled, so a validator that throws leaves all three
            // collections empty.
            validator.validate(layer2, devices, templateList, logger);
        }
        logger.errorArgs("validation finished");

        for (int i = 0; i < templateList.size(); i++) {
            ConfigMap driver = (ConfigMap) templateList.get(i);
            // The template id is upper-cased in the root locale to match an enum constant name, so
            // "abc" would resolve to the constant ABC. An id with no matching constant makes
            // `valueOf` throw IllegalArgumentException.
            ValueConfigs.DeviceType deviceType = ValueConfigs.DeviceType.valueOf(((String) driver.get("id")).toUpperCase(Locale.ROOT));
            String version = (String) driver.get("version");
            // Two templates with the same type and version collapse into one key, and the later
            // one wins.
            driverConfigs.put(new Pair<>(deviceType, version), driver);
        }
        for (int i = 0; i < devices.size(); i++) {
            ConfigMap device = (ConfigMap) devices.get(i);
            // This map holds the input device entries as given, not the built configs, and a
            // repeated id keeps the last entry.
            devicesById.put((String) device.get("id"), device);
        }

        for (int i=0; i<layer2.size(); i++) {
            // The built configs are copied one by one into the caller's list, in the order the
            // builder returned them.
            deviceList2.add((ConfigMap) layer2.get(i));
        }
        ConfigMap systemMap = (ConfigMap) deviceList.get("system");
        return new Pair<>(systemMap, layer2);
    }

    public DeviceConfigSet(Map<Pair<ValueConfigs.DeviceType, String>, ConfigMap> driverConfigs,
                           Map<String, ConfigMap> devicesById,
                           List<ConfigMap> deviceList) {
        this.driverConfigs = driverConfigs;
        this.devicesById = devicesById;
        this.deviceList = deviceList;
    }

    public static DeviceConfigSet create(ConfigList templateList,
                                         ConfigMap deviceList,
                                         List<Validator> validators,
                                         boolean removeDuplicateId,
                                         boolean subDecimateTrailing0,
                                         LoggerFactory loggerFactory
    ) {
        Map<Pair<ValueConfigs.DeviceType, String>, ConfigMap> driverConfigs = new HashMap<>();
        Map<String, ConfigMap> devicesById = new HashMap<>();
        List<ConfigMap> deviceList2 = new ArrayList<>();
        // The three collections are filled as side effects of this call and then shared by
        // reference with the new instance, not copied.
        populate(
                templateList,
                deviceList,
                removeDuplicateId,
                subDecimateTrailing0,
                validators,
                driverConfigs,
                devicesById,
                deviceList2,
                loggerFactory,
                loggerFactory.getLogger(DeviceConfigSet.class));
        return new DeviceConfigSet(driverConfigs, devicesById, deviceList2);
    }

    public Map<String, ConfigMap> getDevicesById() {
        return devicesById;
    }

    public Map<Pair<ValueConfigs.DeviceType, String>, ConfigMap> getDriverConfigs() {
        return driverConfigs;
    }

    public List<ConfigMap> getDeviceList() {
        return deviceList;
    }
}
