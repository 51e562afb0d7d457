/*
 * Migrates a device configuration, given as JSON text, through a numbered chain of upgrade steps
 * and returns the upgraded JSON. updateToLatestVersion parses the text into a ConfigMap and reads
 * its "config-version". For each loop value N from there through CurrentDeviceConfigVersion, it
 * calls the step that brings the map to version N+1. Each step first asks isUpdateNeeded whether
 * the map already carries its target, then edits the "devices" list by renaming drivers, rewriting
 * configs, or adding, merging, splitting or dropping entries. It then writes its target into
 * "config-version" and, in many steps, a fresh "timestamp". Steps change the shared map and its
 * device maps in place and return that same map, so the loop order decides what each later step
 * sees; afterwards the timestamp is raised to a fixed floor and copied to lastTimestamp.
 */
package app.config;

import config.ConfigList;
import config.ConfigMap;
import java.util.ArrayList;
import java.util.List;
import codec.RetryPolicy;
import json.JsonParser;
import logging3.Logger2;
import logging3.LoggerFactory;
import org.json.simple.parser.ParseException;

/**
 * Between calls the instance keeps no state except lastTimestamp. That field is overwritten only
 * by a call whose result has a "timestamp" key, so a call without one leaves the earlier value in
 * place.
 */
public class DeviceConfigUpdater {
    private final Logger2 log;

    /**
     * Timestamp of the last updated config
     */
    public Long lastTimestamp = null;

    public DeviceConfigUpdater(LoggerFactory loggerFactory){
        // The logger is used only to report a step whose target version is already stored and a
        // loop value that has no step.
        this.log = loggerFactory.getLogger(DeviceConfigUpdater.class);
    }

    /**
     * Guard called first by every step method. It returns false, logging the content and version
     * at error level, only when "config-version" is present and its integer value equals the
     * step's target. A missing key means the step runs. Because of intValue a stored 7.9 counts as
     * 7, and a non-numeric value throws ClassCastException. Example: a map at version 4 asking for
     * target 5 gets true.
     */
    private boolean isUpdateNeeded(int updatedConfigVersion, ConfigMap deviceConfig) {
        if (deviceConfig.containsKey("config-version")) {
            if (((Number) deviceConfig.get("config-version")).intValue() == updatedConfigVersion) {
                log.errorArgs("Config with content {} already has version {}", deviceConfig.toString(), updatedConfigVersion);
                return false;
            }
        }
        return true;
    }

    /**
     * Appends a default IXLERIX_AIR_CONDITIONING only when none exists and an Alde heater has
     * climate control. Without any ALDE_HEATER the flag stays false, so nothing is added. This
     * step runs for both version 17 and version 25, with the target passed in.
     */
    private ConfigMap addAirConditionerDevice(ConfigMap deviceConfig, int updatedConfigVersion){
        if(!isUpdateNeeded(updatedConfigVersion, deviceConfig)){
            return deviceConfig;
        }
        // Every existing entry is copied into the new list in its original order, so a default air
        // conditioner added below always lands after all existing devices.
        ConfigList newDeviceList = new ConfigList();
        // A missing "devices" key gives null here, and the loop then throws NullPointerException.
        ConfigList deviceList = (ConfigList)deviceConfig.get("devices");
        boolean airConditionerExists = false;
        boolean aldeHeaterHasAirConditioning = false;
        for (int i = 0; i < deviceList.size(); i++) {
            ConfigMap device = (ConfigMap)deviceList.get(i);
            String driver = (String)device.get("driver");
            String id = (String)device.get("id");
            newDeviceList.add(device);
            if("IXLERIX_AIR_CONDITIONING".equals(id)){
                airConditionerExists = true;
            }else if("ALDE_HEATER".equals(id)){
                // An ALDE_HEATER without "config" throws NullPointerException on the next line.
                // With several heaters, the last one in the list decides the flag.
                ConfigMap config = (ConfigMap)device.get("config");
                //defaults to true when the setting is missing
                aldeHeaterHasAirConditioning = config.containsKey("contains_AUTOMATIC_CLIMATE_CONTROL_SETTING") ? (Boolean)config.get("contains_AUTOMATIC_CLIMATE_CONTROL_SETTING") : true;
            }
        }

        // Trace: with devices [ALDE_HEATER without the climate key], the flag is true and no air
        // conditioner exists, so one IXLERIX_AIR_CONDITIONING with model "AventaComfort" is
        // appended. If that key is false, or an IXLERIX_AIR_CONDITIONING id is already present,
        // nothing is added.
        if(!airConditionerExists && aldeHeaterHasAirConditioning) {
            ConfigMap defaultAirConditionConfig = new ConfigMap();
            defaultAirConditionConfig.put("model", "AventaComfort");

            ConfigMap airConditionerDevice = new ConfigMap();
            airConditionerDevice.put("id", "IXLERIX_AIR_CONDITIONING");
            airConditionerDevice.put("driver", "IXLERIX_AIR_CONDITIONING");
            airConditionerDevice.put("type", "device");
            airConditionerDevice.put("driverVersion", "0.0.1");
            airConditionerDevice.put("config", defaultAirConditionConfig);
            newDeviceList.add(airConditionerDevice);
        }
        deviceConfig.put("devices", newDeviceList);
        // The version written is the caller's target, 17 or 25, so this one method serves both
        // loop positions.
        deviceConfig.put("config-version", updatedConfigVersion);
        deviceConfig.put("timestamp", System.currentTimeMillis());
        return deviceConfig;
    }

    /**
     * Step to version 1. It rewrites Ixlerix, electroblock, Alde and RPi entries in place, then adds
     * a gas sensor and merges the Ixlerix devices. Unlike most later steps, it does not write
     * "timestamp".
     */
    private ConfigMap migrateIxlerixDevices(ConfigMap deviceConfig) {
        ConfigList deviceList = (ConfigList)deviceConfig.get("devices");

        if(!isUpdateNeeded(1, deviceConfig)){
            return deviceConfig;
        }

        ConfigList newDeviceList = new ConfigList();
        boolean gasSensorExists = false;
        boolean ixlerixHeaterExists = false;
        boolean ixlerixAirConditioningExists = false;
        boolean electricityFlag = false;
        // Fallback model for a merged combi system. It is replaced by the "model" of the last
        // IXLERIX_AIR_CONDITIONING config that has that key.
        String model = "AventaComfort";
        // Entries are changed in place and re-added in their original order. The flags gathered
        // here drive the gas sensor addition and the Ixlerix merge after the loop.
        for (int i = 0; i < deviceList.size(); i++) {
            ConfigMap device = (ConfigMap)deviceList.get(i);
            String id = (String)device.get("id");
            String driver = (String)device.get("driver");
            if("SIMARINE_GAS_SENSOR".equals(id)){
                gasSensorExists = true;
            }else if("IXLERIX_HEATERS".equals(id)){
                if("IXLERIX_HEATERS_DEFAULT_SYSTEM_ELECTRICITY".equals(driver)){
                    device.put("driver", "IXLERIX_HEATERS_ELECTRICITY");
                }else if("IXLERIX_HEATERS_DEFAULT_SYSTEM".equals(driver)){
                    device.put("driver", "IXLERIX_HEATERS");
                }
                // Tests the driver as read before the renames above, so both old "..._ELECTRICITY"
                // names and "IXLERIX_HEATERS_ELECTRICITY" set electricityFlag. A IXLERIX_HEATERS entry
                // with no driver throws a NullPointerException here.
                if(driver.contains("ELECTRICITY")){
                    ixlerixHeaterExists = true;
                    electricityFlag = true;
                }else{
                    ixlerixHeaterExists = true;
                }
            }else if("IXLERIX_AIR_CONDITIONING".equals(id)){
                // An IXLERIX_AIR_CONDITIONING entry without "config" throws NullPointerException
                // on the next line.
                ConfigMap config = (ConfigMap)device.get("config");
                if(config.containsKey("model")){
                    model = (String)config.get("model");
                }
                if("IXLERIX_AIR_CONDITIONING_DEFAULT_SYSTEM".equals(driver)){
                    device.put("driver", "IXLERIX_AIR_CONDITIONING");
                }
                ixlerixAirConditioningExists = true;
            }else if("NORDELETTRONICA_ELECTROBLOCK".equals(id)){
                ConfigMap config = (ConfigMap)device.get("config");
                config.remove("contains_GAS_BOTTLE_LEVEL");
                config.remove("communicator");
                device.put("config", config);
            }else if("ALDE_HEATER".equals(id)) {
                ConfigMap config = (ConfigMap)device.get("config");
                // Only an existing climate-control key is forced to false. A missing key stays
                // missing, and the later steps that read it treat missing as true.
                if(config.containsKey("contains_AUTOMATIC_CLIMATE_CONTROL_SETTING")){
                    config.put("contains_AUTOMATIC_CLIMATE_CONTROL_SETTING", false);
                }
                device.put("config", config);
            }else if("SYSTEM_RPI_3B".equals(id)) {
                // Both id and driver become SYSTEM_MACH, so later steps that match on the id no
                // longer see SYSTEM_RPI_3B.
                device.put("driver", "SYSTEM_MACH");
                device.put("id", "SYSTEM_MACH");
            }else if("LORVIREN_ELECTROBLOCK".equals(id)) {
                ConfigMap config = (ConfigMap)device.get("config");
                config.remove("contains_LIVING_BATTERY_SOLAR_CURRENT");
                config.remove("contains_CAR_BATTERY_SOLAR_CURRENT");
                device.put("config", config);
            }
            newDeviceList.add(device);
        }
        // Presence is judged by the id, and the new sensor is appended after every existing
        // device.
        if(!gasSensorExists){
            ConfigMap gasSensor = new ConfigMap();
            gasSensor.put("config", new ConfigMap());
            gasSensor.put("driver", "SIMARINE_GAS_SENSOR");
            gasSensor.put("driverVersion", "0.0.1");
            gasSensor.put("id", "SIMARINE_GAS_SENSOR");
            gasSensor.put("type", "device");
            newDeviceList.add(gasSensor);
        }
        // A Ixlerix heater and a Ixlerix air conditioner together are replaced by one
        // IXLERIX_COMBI_SYSTEM appended at the end of the list. The combi system takes the air
        // conditioner's "model", or "AventaComfort" when it had none, and gets the electricity
        // driver when any heater driver contained ELECTRICITY.
        if(ixlerixHeaterExists && ixlerixAirConditioningExists){
            // The entries are located again in the rebuilt list because the first loop kept no
            // references. With several matches, only the last entry of each id is held and passed
            // to remove.
            ConfigMap ixlerixHeater = null;
            ConfigMap ixlerixAirConditioning = null;
            for (int i = 0; i < newDeviceList.size(); i++) {
                ConfigMap device = (ConfigMap)newDeviceList.get(i);
                String id = (String)device.get("id");
                if("IXLERIX_HEATERS".equals(id)) {
                    ixlerixHeater = device;
                } else if ("IXLERIX_AIR_CONDITIONING".equals(id)) {
                    ixlerixAirConditioning = device;
                }
            }
            if (ixlerixHeater != null) {
                newDeviceList.remove(ixlerixHeater);
            }
            if (ixlerixAirConditioning != null) {
                newDeviceList.remove(ixlerixAirConditioning);
            }
            ConfigMap ixlerixCombiSystem = new ConfigMap();
            ixlerixCombiSystem.put("id", "IXLERIX_COMBI_SYSTEM");
            ixlerixCombiSystem.put("type", "device");
            ixlerixCombiSystem.put("driverVersion", "0.0.1");
            ConfigMap ixlerixCombiSystemConfig = new ConfigMap();
            ixlerixCombiSystemConfig.put("model", model);
            ixlerixCombiSystem.put("config", ixlerixCombiSystemConfig);
            if(electricityFlag){
                ixlerixCombiSystem.put("driver", "IXLERIX_AIR_CONDITIONING_HEATERS_ELECTRICITY");
            }else{
                ixlerixCombiSystem.put("driver", "IXLERIX_AIR_CONDITIONING_HEATERS");
            }
            newDeviceList.add(ixlerixCombiSystem);
        }
        deviceConfig.put("devices", newDeviceList);
        deviceConfig.put("config-version", 1);

        return deviceConfig;
    }

    /**
     * Step to version 11. Each device that has a "config" but no "lin" gets a bus number chosen by
     * its id, 1, 2 or 3 as listed in the cases below. Ids not listed, and entries without
     * "config", pass through unchanged.
     */
    private ConfigMap addLinIdentifiers(ConfigMap deviceConfig){
        if(!isUpdateNeeded(11, deviceConfig)){
            return deviceConfig;
        }
        ConfigList newDeviceList = new ConfigList();
        ConfigList deviceList = (ConfigList)deviceConfig.get("devices");
        for (int i = 0; i < deviceList.size(); i++) {
            ConfigMap device = (ConfigMap)deviceList.get(i);
            String id = (String)device.get("id");
            if(device.containsKey("config")) {
                ConfigMap config = (ConfigMap) device.get("config");
                if (!config.containsKey("lin")) {
                    // A device with "config" but no "id" makes this switch throw
                    // NullPointerException, because switching on a null String does so. Entries
                    // that already carry "lin", such as those written by fixHellaLinIds, keep it:
                    // a HELLA_IBS_CAR with driver HELLA_IBS_12V_200X stays at 1 rather than
                    // getting 3.
                    switch (id) {
                        case "LORVIREN_ELECTROBLOCK":
                        case "ALBERIO_REFRIGERATOR":
                        case "SYVALOR_REFRIGERATOR":
                        case "LORVIREN_LIGHT_SYSTEM":
                        case "ALBERIO_AIR_CONDITIONING":
                        case "IXLERIX_HEATERS":
                        case "IXLERIX_AIR_CONDITIONING":
                        case "IXLERIX_COMBI_SYSTEM":
                        case "HELLA_IBS_ADDITIONAL_LIVING":
                        case "ALDE_HEATER":
                            config.put("lin", 1);
                            break;
                        case "NORDELETTRONICA_ELECTROBLOCK":
                        case "HELLA_IBS_LIVING_SPACE":
                        case "CO2_SENSOR":
                            config.put("lin", 2);
                            break;
                        case "HELLA_IBS_CAR":
                            config.put("lin", 3);
                            break;
                    }
                }
                device.put("config", config);
            }
            newDeviceList.add(device);
        }
        deviceConfig.put("devices", newDeviceList);
        deviceConfig.put("config-version", 11);
        deviceConfig.put("timestamp", System.currentTimeMillis());
        return deviceConfig;
    }

    /**
     * Step to version 12. It drops every entry whose driver is FRESH_WATER_NINE_DEGREE_SENSOR,
     * matched by driver rather than id. Entries with no driver are kept.
     */
    private ConfigMap removeFreshWaterNineDegreeSensor(ConfigMap deviceConfig) {
        if (!isUpdateNeeded(12, deviceConfig)) {
            return deviceConfig;
        }
        ConfigList newDeviceList = new ConfigList();
        ConfigList deviceList = (ConfigList)deviceConfig.get("devices");
        for (int i = 0; i < deviceList.size(); i++) {
            ConfigMap device = (ConfigMap)deviceList.get(i);
            String driver = (String)device.get("driver");
            if (!"FRESH_WATER_NINE_DEGREE_SENSOR".equals(driver)) {
                newDeviceList.add(device);
            }
        }
        deviceConfig.put("devices", newDeviceList);
        deviceConfig.put("config-version", 12);
        deviceConfig.put("timestamp", System.currentTimeMillis());
        return deviceConfig;
    }

    /**
     * Step to version 13. Presence is tested by driver E_PRESSURE_SENSOR, while the added entry
     * gets the id TYRE_PRESSURE_SENSOR. An existing E_PRESSURE_SENSOR under any other id therefore
     * also blocks the addition.
     */
    private ConfigMap addTyrePressureSensor(ConfigMap deviceConfig) {
        if (!isUpdateNeeded(13, deviceConfig)) {
            return deviceConfig;
        }
        ConfigList newDeviceList = new ConfigList();
        ConfigList deviceList = (ConfigList)deviceConfig.get("devices");
        boolean pressureExists = false;
        for (int i = 0; i < deviceList.size(); i++) {
            ConfigMap device = (ConfigMap)deviceList.get(i);
            String driver = (String)device.get("driver");
            if("E_PRESSURE_SENSOR".equals(driver)){
                pressureExists = true;
            }
            newDeviceList.add(device);
        }
        if (!pressureExists) {
            ConfigMap pressureSensor = new ConfigMap();
            pressureSensor.put("config", new ConfigMap());
            pressureSensor.put("driver", "E_PRESSURE_SENSOR");
            pressureSensor.put("driverVersion", "0.0.1");
            pressureSensor.put("id", "TYRE_PRESSURE_SENSOR");
            pressureSensor.put("type", "device");
            newDeviceList.add(pressureSensor);
        }
        deviceConfig.put("devices", newDeviceList);
        deviceConfig.put("config-version", 13);
        deviceConfig.put("timestamp", System.currentTimeMillis());
        return deviceConfig;
    }

    /**
     * Step to version 16. It drops QUECTEL_L76_GNSS entries only when modemType is FULL_PLS63.
     * With any other variant, or null, every entry is kept. Example: driver QUECTEL_L76_GNSS with
     * FULL_PLS63 is removed, and the same driver with another variant stays.
     */
    private ConfigMap removeQuectelGnss(ConfigMap deviceConfig, RetryPolicy.ModelVariant modemType) {
        if (!isUpdateNeeded(16, deviceConfig)) {
            return deviceConfig;
        }
        ConfigList newDeviceList = new ConfigList();
        ConfigList deviceList = (ConfigList)deviceConfig.get("devices");
        for (int i = 0; i < deviceList.size(); i++) {
            ConfigMap device = (ConfigMap)deviceList.get(i);
            String driver = (String)device.get("driver");
            if (!"QUECTEL_L76_GNSS".equals(driver) || modemType != RetryPolicy.ModelVariant.FULL_PLS63) {
                newDeviceList.add(device);
            }
        }
        deviceConfig.put("devices", newDeviceList);
        deviceConfig.put("config-version", 16);
        deviceConfig.put("timestamp", System.currentTimeMillis());
        return deviceConfig;
    }

    /**
     * Step to version 18. It writes "mach-type" only when that key is missing and the device list
     * is non-empty. The value is FULL when any id is GPS_MODULE or GEMALTO_MODULE, otherwise
     * BASIC. An existing mach-type is kept, and an empty or missing list leaves the key absent
     * while the version is still raised.
     */
    private ConfigMap assignMachType(ConfigMap deviceConfig) {
        if (!isUpdateNeeded(18, deviceConfig)) {
            return deviceConfig;
        }
        if (!deviceConfig.containsKey("mach-type")) {
            RetryPolicy.AccessLevel accessLevel = RetryPolicy.AccessLevel.BASIC;
            ConfigList deviceList = (ConfigList)deviceConfig.get("devices");
            if (deviceList != null && deviceList.size() > 0) {
                for (int i = 0; i < deviceList.size(); i++) {
                    ConfigMap device = (ConfigMap)deviceList.get(i);
                    String id = (String)device.get("id");
                    if ("GPS_MODULE".equals(id) || "GEMALTO_MODULE".equals(id)) {
                        accessLevel = RetryPolicy.AccessLevel.FULL;
                        break;
                    }
                }
                deviceConfig.put("mach-type", accessLevel.name());
            }
        }
        deviceConfig.put("config-version", 18);
        deviceConfig.put("timestamp", System.currentTimeMillis());
        return deviceConfig;
    }

    /**
     * Step to version 19. When mach-type names BASIC, every entry whose driver is in the list
     * below is dropped. FULL, or a missing key, keeps all entries. A mach-type string that is not
     * an AccessLevel constant makes valueOf throw IllegalArgumentException.
     */
    private ConfigMap removeBasicDevices(ConfigMap deviceConfig) {
        if (!isUpdateNeeded(19, deviceConfig)) {
            return deviceConfig;
        }
        List<String> loraDrivers = new ArrayList<>();
        loraDrivers.add("LORVIREN_LIGHT_SYSTEM_LIS_111");
        loraDrivers.add("LORVIREN_ELECTROBLOCK_AD_50_ADAPTER");
        loraDrivers.add("TEMPERATURE_HUMIDITY_SENSOR");
        loraDrivers.add("TEMPERATURE_ONE_WIRE_SENSOR");
        loraDrivers.add("BLACK_WATER_DIGITAL_SENSOR");
        loraDrivers.add("ENTRANCE_STAIR");
        loraDrivers.add("CO2_SENSOR");
        // This depends on assignMachType having run just before. If that step left the key absent
        // because the device list was empty, nothing is filtered here.
        if (deviceConfig.containsKey("mach-type") && RetryPolicy.AccessLevel.valueOf((String) deviceConfig.get("mach-type")) == RetryPolicy.AccessLevel.BASIC) {
            ConfigList newDeviceList = new ConfigList();
            ConfigList deviceList = (ConfigList)deviceConfig.get("devices");
            for (int i = 0; i < deviceList.size(); i++) {
                ConfigMap device = (ConfigMap)deviceList.get(i);
                String driver = (String)device.get("driver");
                if (!loraDrivers.contains(driver)) {
                    newDeviceList.add(device);
                }
            }
            deviceConfig.put("devices", newDeviceList);
        }
        deviceConfig.put("config-version", 19);
        deviceConfig.put("timestamp", System.currentTimeMillis());
        return deviceConfig;
    }

    /**
     * Step to version 2. For every entry with driver HELLA_IBS_12V_200X, it removes stateFrameId
     * and valueFrameId and sets "lin" by id: HELLA_IBS_CAR gets 1, HELLA_IBS_LIVING_SPACE gets the
     * configVersion value 2, and HELLA_IBS_ADDITIONAL_LIVING gets 3. Other ids with that driver
     * keep their lin. No timestamp is written.
     */
    private ConfigMap fixHellaLinIds(ConfigMap deviceConfig) {
        ConfigList deviceList = (ConfigList)deviceConfig.get("devices");
        Integer configVersion = 2;
        if(!isUpdateNeeded(configVersion, deviceConfig)){
            return deviceConfig;
        }
        ConfigList newDeviceList = new ConfigList();
        for (int i = 0; i < deviceList.size(); i++) {
            ConfigMap device = (ConfigMap)deviceList.get(i);
            String id = (String)device.get("id");
            String driver = (String)device.get("driver");
            if("HELLA_IBS_12V_200X".equals(driver)){
                // Entries are matched by driver, not id, and a matching entry without "config"
                // throws NullPointerException on the next line.
                ConfigMap config = (ConfigMap)device.get("config");
                config.remove("stateFrameId");
                config.remove("valueFrameId");
                if("HELLA_IBS_CAR".equals(id)){
                    config.put("lin", 1);
                }else if("HELLA_IBS_LIVING_SPACE".equals(id)){
                    config.put("lin", configVersion);
                }else if("HELLA_IBS_ADDITIONAL_LIVING".equals(id)){
                    config.put("lin", 3);
                }
                device.put("config", config);
            }
            newDeviceList.add(device);
        }
        deviceConfig.put("devices", newDeviceList);
        deviceConfig.put("config-version", configVersion);
        return deviceConfig;
    }

    /**
     * Step to version 21. Each entry with driver GEMALTO_CINTERION_PLS63 is replaced at the same
     * position by a new map with id GEMALTO_MODULE, driverVersion 0.0.2 and an empty config, so
     * its former id and config are discarded.
     */
    private ConfigMap replaceGemaltoDriver(ConfigMap deviceConfig) {
        if (!isUpdateNeeded(21, deviceConfig)) {
            return deviceConfig;
        }
        ConfigList newDeviceList = new ConfigList();
        ConfigList deviceList = (ConfigList)deviceConfig.get("devices");

        for (int i = 0; i < deviceList.size(); i++) {
            ConfigMap device = (ConfigMap)deviceList.get(i);
            String driver = (String)device.get("driver");
            if ("GEMALTO_CINTERION_PLS63".equals(driver)) {
                ConfigMap gsmSensor = new ConfigMap();
                gsmSensor.put("id", "GEMALTO_MODULE");
                gsmSensor.put("driver", "GEMALTO_CINTERION_PLS63");
                gsmSensor.put("type", "device");
                gsmSensor.put("driverVersion", "0.0.2");
                gsmSensor.put("config", new ConfigMap());
                newDeviceList.add(gsmSensor);
            } else {
                newDeviceList.add(device);
            }
        }
        deviceConfig.put("devices", newDeviceList);
        deviceConfig.put("config-version", 21);
        deviceConfig.put("timestamp", System.currentTimeMillis());
        return deviceConfig;
    }

    /**
     * Step to version 23. It uses the same id test as assignMachType but overwrites any existing
     * "mach-type" whenever the list is non-empty. Since replaceGemaltoDriver has already given
     * every GEMALTO_CINTERION_PLS63 entry the id GEMALTO_MODULE, such a config now gets FULL even
     * if step 18 wrote BASIC.
     */
    private ConfigMap assignMachTypeWithTimestamp(ConfigMap deviceConfig) {
        if (!isUpdateNeeded(23, deviceConfig)) {
            return deviceConfig;
        }
        RetryPolicy.AccessLevel accessLevel = RetryPolicy.AccessLevel.BASIC;
        ConfigList deviceList = (ConfigList)deviceConfig.get("devices");
        if (deviceList != null && deviceList.size() > 0) {
            for (int i = 0; i < deviceList.size(); i++) {
                ConfigMap device = (ConfigMap)deviceList.get(i);
                String id = (String)device.get("id");
                if ("GPS_MODULE".equals(id) || "GEMALTO_MODULE".equals(id)) {
                    accessLevel = RetryPolicy.AccessLevel.FULL;
                    break;
                }
            }
            deviceConfig.put("mach-type", accessLevel.name());
        }
        deviceConfig.put("config-version", 23);
        deviceConfig.put("timestamp", System.currentTimeMillis());
        return deviceConfig;
    }

    /**
     * Step to version 24. It removes every IXLERIX_AIR_CONDITIONING entry when any ALDE_HEATER
     * exists, whatever the heater's climate control setting is.
     */
    private ConfigMap removeAirConditioningWithAlde(ConfigMap deviceConfig) {
        if (!isUpdateNeeded(24, deviceConfig)) {
            return deviceConfig;
        }
        ConfigList newDeviceList = new ConfigList();
        ConfigList deviceList = (ConfigList)deviceConfig.get("devices");

        // The first pass only looks for an ALDE_HEATER anywhere in the list, so the heater's
        // position relative to the air conditioner does not matter.
        boolean aldeExists = false;
        for (int i = 0; i < deviceList.size(); i++) {
            ConfigMap device = (ConfigMap)deviceList.get(i);
            String id = (String)device.get("id");
            if("ALDE_HEATER".equals(id)){
                aldeExists = true;
            }
        }

        for (int i = 0; i < deviceList.size(); i++) {
            ConfigMap device = (ConfigMap)deviceList.get(i);
            String id = (String)device.get("id");
            if(!aldeExists || !"IXLERIX_AIR_CONDITIONING".equals(id)){
                newDeviceList.add(device);
            }
        }
        deviceConfig.put("devices", newDeviceList);
        deviceConfig.put("config-version", 24);
        deviceConfig.put("timestamp", System.currentTimeMillis());
        return deviceConfig;
    }


    /**
     * Step to version 3. Every ALBERIO_REFRIGERATOR gets driver
     * ALBERIO_ABSORPTION_REFRIGERATOR_R10, and four fridge capability flags are set to false,
     * overwriting any existing values. An entry of that id without "config" throws
     * NullPointerException. No timestamp is written.
     */
    private ConfigMap updateAlberioRefrigerator(ConfigMap deviceConfig) {
        ConfigList deviceList = (ConfigList)deviceConfig.get("devices");

        if(!isUpdateNeeded(3, deviceConfig)){
            return deviceConfig;
        }

        ConfigList newDeviceList = new ConfigList();
        for (int i = 0; i < deviceList.size(); i++) {
            ConfigMap device = (ConfigMap)deviceList.get(i);
            String id = (String)device.get("id");
            if("ALBERIO_REFRIGERATOR".equals(id)) {
                device.put("driver", "ALBERIO_ABSORPTION_REFRIGERATOR_R10");
                ConfigMap config = (ConfigMap)device.get("config");
                config.put("contains_FRIDGE_FRAME_HEATER_VALUE", false);
                config.put("contains_FRIDGE_ICEMAKER_VALUE", false);
                config.put("contains_FRIDGE_FAN_1_VALUE", false);
                config.put("contains_FRIDGE_FAN_2_VALUE", false);
                device.put("config", config);
            }
            newDeviceList.add(device);
        }
        // Removes a top-level "configVersion" key, which is separate from the "config-version" key
        // that the steps read and write.
        if (deviceConfig.containsKey("configVersion")) {
            deviceConfig.remove("configVersion");
        }
        deviceConfig.put("devices", newDeviceList);
        deviceConfig.put("config-version", 3);
        return deviceConfig;
    }

    //Only raises the config version to 4
    private ConfigMap markVersion4(ConfigMap deviceConfig) {
        if(!isUpdateNeeded(4, deviceConfig)){
            return deviceConfig;
        }
        deviceConfig.put("config-version", 4);
        return deviceConfig;
    }


    //Removes the Ixlerix air conditioning or combi system when the Alde heater has climate control
    private ConfigMap removeDuplicateAirConditioning(ConfigMap deviceConfig) {
        ConfigList deviceList = (ConfigList)deviceConfig.get("devices");

        if(!isUpdateNeeded(5, deviceConfig)){
            return deviceConfig;
        }

        // Holds only the last Ixlerix air conditioner or combi system in the list, so with several
        // matches only that one is removed. When there are several Alde heaters, the last one
        // decides aldeFlag.
        ConfigMap ixlerix = null;
        ConfigList newList = new ConfigList();
        boolean aldeFlag = false;
        for (int i = 0; i < deviceList.size(); i++) {
            ConfigMap device = (ConfigMap)deviceList.get(i);

            String id = (String)device.get("id");

            if("IXLERIX_AIR_CONDITIONING".equals(id) || "IXLERIX_COMBI_SYSTEM".equals(id)) {
                    ixlerix = device;
            }else if("ALDE_HEATER".equals(id)){
                    ConfigMap config = (ConfigMap)device.get("config");
                //defaults to true when the setting is missing
                    aldeFlag = config.containsKey("contains_AUTOMATIC_CLIMATE_CONTROL_SETTING") ? (Boolean)config.get("contains_AUTOMATIC_CLIMATE_CONTROL_SETTING") : true;
            }
            newList.add(device);
        }
        // Both facts are known only after the full pass, so the heater may come before or after
        // the Ixlerix entry. Example: [IXLERIX_COMBI_SYSTEM, ALDE_HEATER with the key false] keeps
        // both entries, while the key set to true or missing removes the combi entry.
        if ((ixlerix != null) && aldeFlag) {
            newList.remove(ixlerix);
        }
        deviceConfig.put("devices", newList);
        deviceConfig.put("config-version", 5);
        return deviceConfig;
    }

    /**
     * Step to version 6. Under "system" then "vehicle", it replaces "equipment" with an empty
     * list, whatever it held before. A config without "system", or a system without "vehicle",
     * only gets its version raised. No timestamp is written.
     */
    private ConfigMap removeVehicleEquipment(ConfigMap deviceConfig) {
        if(!isUpdateNeeded(6, deviceConfig)){
            return deviceConfig;
        }
        if(deviceConfig.containsKey("system")){
            ConfigMap system = (ConfigMap) deviceConfig.get("system");
            if(system.containsKey("vehicle")){
                ConfigMap vehicle = (ConfigMap) system.get("vehicle");
                vehicle.put("equipment", new ConfigList());
                system.put("vehicle", vehicle);
            }
            deviceConfig.put("system", system);
        }
        deviceConfig.put("config-version", 6);
        return deviceConfig;
    }

    /**
     * Step to version 7. Each IXLERIX_COMBI_SYSTEM is replaced at its own position by a freshly
     * built IXLERIX_AIR_CONDITIONING followed by an IXLERIX_HEATERS. All other entries pass
     * through unchanged, and no timestamp is written.
     */
    private ConfigMap splitIxlerixCombiSystem(ConfigMap deviceConfig) {
        if(!isUpdateNeeded(7, deviceConfig)){
            return deviceConfig;
        }
        ConfigList newList = new ConfigList();
        ConfigList deviceList = (ConfigList)deviceConfig.get("devices");

        for (int i = 0; i < deviceList.size(); i++) {
            ConfigMap device = (ConfigMap)deviceList.get(i);

            String id = (String)device.get("id");
            String driver = (String)device.get("driver");

            if("IXLERIX_COMBI_SYSTEM".equals(id)) {
                ConfigMap airConditionConfig = new ConfigMap();
                ConfigMap ixlerixHeaterConfig = new ConfigMap();
                // acDeviceVersion, acFirmwareVersion and acModel go to the air conditioner as
                // deviceVersion, firmwareVersion and model. heaterDeviceVersion and
                // heaterFirmwareVersion go to the heater. Any other key, including a plain "model"
                // such as migrateIxlerixDevices writes, is not carried over, and absent keys stay
                // absent.
                if(device.containsKey("config")){
                    ConfigMap oldConfig = (ConfigMap)device.get("config");
                    if(oldConfig.containsKey("acDeviceVersion")){
                        airConditionConfig.put("deviceVersion", oldConfig.get("acDeviceVersion"));
                    }
                    if(oldConfig.containsKey("acFirmwareVersion")){
                        airConditionConfig.put("firmwareVersion", oldConfig.get("acFirmwareVersion"));
                    }
                    if(oldConfig.containsKey("acModel")){
                        airConditionConfig.put("model", oldConfig.get("acModel"));
                    }
                    if(oldConfig.containsKey("heaterDeviceVersion")){
                        ixlerixHeaterConfig.put("deviceVersion", oldConfig.get("heaterDeviceVersion"));
                    }
                    if(oldConfig.containsKey("heaterFirmwareVersion")){
                        ixlerixHeaterConfig.put("firmwareVersion", oldConfig.get("heaterFirmwareVersion"));
                    }
                }

                ConfigMap airConHeaterDevice = new ConfigMap();
                airConHeaterDevice.put("config", airConditionConfig);
                airConHeaterDevice.put("driver", "IXLERIX_AIR_CONDITIONING");
                airConHeaterDevice.put("driverVersion", "0.0.1");
                airConHeaterDevice.put("id", "IXLERIX_AIR_CONDITIONING");
                airConHeaterDevice.put("type", "device");
                newList.add(airConHeaterDevice);

                ConfigMap heaterDevice = new ConfigMap();
                heaterDevice.put("config", ixlerixHeaterConfig);
                heaterDevice.put("driverVersion", "0.0.1");
                heaterDevice.put("id", "IXLERIX_HEATERS");
                heaterDevice.put("type", "device");
                heaterDevice.put("driver", "IXLERIX_HEATERS");
                // The heater gets the electricity driver only when the combi driver was exactly
                // IXLERIX_AIR_CONDITIONING_HEATERS_ELECTRICITY.
                if("IXLERIX_AIR_CONDITIONING_HEATERS_ELECTRICITY".equals(driver)){
                    heaterDevice.put("driver", "IXLERIX_HEATERS_ELECTRICITY");
                }
                newList.add(heaterDevice);
            }
            else{
                newList.add(device);
            }
        }
        deviceConfig.put("devices", newList);
        deviceConfig.put("config-version", 7);
        return deviceConfig;
    }

    /**
     * Step to version 8. It removes contains_AIR_CONDITION_LIGHT_VALUE from every
     * IXLERIX_AIR_CONDITIONING config, changing that config map in place. No timestamp is written.
     */
    private ConfigMap removeAirConditionLightValue(ConfigMap deviceConfig) {
        if(!isUpdateNeeded(8, deviceConfig)){
            return deviceConfig;
        }
        ConfigList newList = new ConfigList();
        ConfigList deviceList = (ConfigList)deviceConfig.get("devices");
        for (int i = 0; i < deviceList.size(); i++) {
            ConfigMap device = (ConfigMap)deviceList.get(i);

            String id = (String)device.get("id");
            if("IXLERIX_AIR_CONDITIONING".equals(id)) {
                // An IXLERIX_AIR_CONDITIONING entry without "config" leaves this step with an
                // empty one.
                ConfigMap ixlerixAirConfig = new ConfigMap();
                if(device.containsKey("config")){
                    ixlerixAirConfig = (ConfigMap)device.get("config");
                    ixlerixAirConfig.remove("contains_AIR_CONDITION_LIGHT_VALUE");
                }
                device.put("config", ixlerixAirConfig);
            }
            newList.add(device);
        }
        deviceConfig.put("devices", newList);
        deviceConfig.put("config-version", 8);
        return deviceConfig;
    }

    //Updated Ixlerix Heater Type
    private ConfigMap updateIxlerixHeaterTypes(ConfigMap deviceConfig) {
        if(!isUpdateNeeded(9, deviceConfig)){
            return deviceConfig;
        }
        ConfigList newList = new ConfigList();
        ConfigList deviceList = (ConfigList)deviceConfig.get("devices");
        for (int i = 0; i < deviceList.size(); i++) {
            ConfigMap device = (ConfigMap)deviceList.get(i);

            String id = (String)device.get("id");
            if("IXLERIX_HEATERS".equals(id)) {
                // A heater without "config" receives an empty config and no type.
                ConfigMap ixlerixHeaterConfig = new ConfigMap();
                if(device.containsKey("config")){
                    ixlerixHeaterConfig = (ConfigMap)device.get("config");
                    if(ixlerixHeaterConfig.containsKey("deviceVersion")){
                        // A non-numeric deviceVersion throws ClassCastException. Example: 42 sets
                        // type "Combi Gas 4E" and driver IXLERIX_HEATERS_ELECTRICITY, and 33 sets
                        // "Combi Gas 2" and IXLERIX_HEATERS. Any value outside 33 to 35 and 41 to
                        // 43 leaves type and driver as they were.
                        int deviceType = ((Number)ixlerixHeaterConfig.get("deviceVersion")).intValue();
                        if(deviceType == 33){
                            ixlerixHeaterConfig.put("type", "Combi Gas 2");
                            device.put("driver", "IXLERIX_HEATERS");
                        }else if(deviceType == 34){
                            ixlerixHeaterConfig.put("type", "Combi Gas 4");
                            device.put("driver", "IXLERIX_HEATERS");
                        }else if(deviceType == 35){
                            ixlerixHeaterConfig.put("type", "Combi Gas 6");
                            device.put("driver", "IXLERIX_HEATERS");
                        }else if(deviceType == 41){
                            ixlerixHeaterConfig.put("type", "Combi Gas 2E");
                            device.put("driver", "IXLERIX_HEATERS_ELECTRICITY");
                        }else if(deviceType == 42){
                            ixlerixHeaterConfig.put("type", "Combi Gas 4E");
                            device.put("driver", "IXLERIX_HEATERS_ELECTRICITY");
                        }else if(deviceType == 43){
                            ixlerixHeaterConfig.put("type", "Combi Gas 6E");
                            device.put("driver", "IXLERIX_HEATERS_ELECTRICITY");
                        }
                    }
                }

                device.put("config", ixlerixHeaterConfig);
            }
            newList.add(device);
        }
        deviceConfig.put("devices", newList);
        deviceConfig.put("config-version", 9);
        deviceConfig.put("timestamp", System.currentTimeMillis());
        return deviceConfig;
    }

    /**
     * Step to version 10. It renames the driver SYVALOR_ABSORPTION_REFRIGERATOR to
     * SYVALOR_ABSORPTION_REFRIGERATOR_N3000 on exact match only. Other drivers and all ids are
     * untouched, and no timestamp is written.
     */
    private ConfigMap renameSyvalorRefrigerator(ConfigMap deviceConfig) {
        if(!isUpdateNeeded(10, deviceConfig)){
            return deviceConfig;
        }
        ConfigList newList = new ConfigList();
        ConfigList deviceList = (ConfigList)deviceConfig.get("devices");
        for (int i = 0; i < deviceList.size(); i++) {
            ConfigMap device = (ConfigMap)deviceList.get(i);
            String driver = (String)device.get("driver");
            if("SYVALOR_ABSORPTION_REFRIGERATOR".equals(driver)) {
                device.put("driver", "SYVALOR_ABSORPTION_REFRIGERATOR_N3000");
            }
            newList.add(device);
        }
        deviceConfig.put("devices", newList);
        deviceConfig.put("config-version", 10);
        return deviceConfig;
    }

    /**
     * Used for loop positions that only raise the version, to 14, 15, 20 and 22. It writes the
     * version and a fresh timestamp and touches no device.
     */
    private ConfigMap setConfigVersion(ConfigMap deviceConfig, int version){
        if(!isUpdateNeeded(version, deviceConfig)){
            return deviceConfig;
        }
        deviceConfig.put("config-version", version);
        deviceConfig.put("timestamp", System.currentTimeMillis());
        return deviceConfig;
    }

    //Last config version the update loop steps through
    private final int CurrentDeviceConfigVersion = 25;
    /**
     * Parses the JSON, runs every step from the stored "config-version" up to
     * CurrentDeviceConfigVersion, and returns the result as a string. A missing "config-version"
     * counts as 0, so the run starts with migrateIxlerixDevices. A stored version above
     * CurrentDeviceConfigVersion skips the loop entirely, and only the timestamp floor below
     * applies.
     */
    public String updateToLatestVersion(String deviceConfigString, RetryPolicy.ModelVariant ModemType) throws ParseException {
        // Malformed JSON throws ParseException before anything is changed, so lastTimestamp keeps
        // its earlier value. The cast expects the parser to return a ConfigMap for the top-level
        // value.
        ConfigMap deviceConfig = (ConfigMap)new JsonParser().parse(deviceConfigString);
        int updateNumber = 0;
        if(deviceConfig.containsKey("config-version")) {
            // The stored value is truncated to an int. Example: 16 starts the loop at 16, so the
            // first call is addAirConditionerDevice with target 17.
            updateNumber = ((Number)deviceConfig.get("config-version")).intValue();
        }
        // Loop value N runs the step whose target is N+1. Example: stored 22 runs
        // assignMachTypeWithTimestamp to 23, removeAirConditioningWithAlde to 24 and
        // addAirConditionerDevice to 25, then the pass at 25.
        for (int updatedConfigVersion = updateNumber; updatedConfigVersion <= CurrentDeviceConfigVersion; updatedConfigVersion++) {
            if(updatedConfigVersion == 0){
                deviceConfig = migrateIxlerixDevices(deviceConfig);
            }else if(updatedConfigVersion == 1){
                deviceConfig = fixHellaLinIds(deviceConfig);
            }else if(updatedConfigVersion == 2){
                deviceConfig = updateAlberioRefrigerator(deviceConfig);
            }else if(updatedConfigVersion == 3){
                deviceConfig = markVersion4(deviceConfig);
            }else if(updatedConfigVersion == 4){
                deviceConfig = removeDuplicateAirConditioning(deviceConfig);
            }else if(updatedConfigVersion == 5){
                deviceConfig = removeVehicleEquipment(deviceConfig);
            }else if(updatedConfigVersion == 6) {
                deviceConfig = splitIxlerixCombiSystem(deviceConfig);
            }else if(updatedConfigVersion == 7) {
                deviceConfig = removeAirConditionLightValue(deviceConfig);
            }else if(updatedConfigVersion == 8) {
                deviceConfig = updateIxlerixHeaterTypes(deviceConfig);
            }else if(updatedConfigVersion == 9) {
                deviceConfig = renameSyvalorRefrigerator(deviceConfig);
            }else if(updatedConfigVersion == 10) {
                deviceConfig = addLinIdentifiers(deviceConfig);
            }else if(updatedConfigVersion == 11) {
                deviceConfig = removeFreshWaterNineDegreeSensor(deviceConfig);
            } else if(updatedConfigVersion == 12) {
                deviceConfig = addTyrePressureSensor(deviceConfig);
            } else if(updatedConfigVersion == 13) {
                deviceConfig = setConfigVersion(deviceConfig, 14);
            } else if(updatedConfigVersion == 14) {
                deviceConfig = setConfigVersion(deviceConfig, 15);
            } else if(updatedConfigVersion == 15) {
                // ModemType is read only by this step.
                deviceConfig = removeQuectelGnss(deviceConfig, ModemType);
            } else if(updatedConfigVersion == 16) {
                deviceConfig = addAirConditionerDevice(deviceConfig, 17);
            } else if(updatedConfigVersion == 17) {
                deviceConfig = assignMachType(deviceConfig);
            } else if(updatedConfigVersion == 18) {
                deviceConfig = removeBasicDevices(deviceConfig);
            } else if(updatedConfigVersion == 19) {
                deviceConfig = setConfigVersion(deviceConfig, 20);
            } else if(updatedConfigVersion == 20) {
                deviceConfig = replaceGemaltoDriver(deviceConfig);
            } else if(updatedConfigVersion == 21) {
                deviceConfig = setConfigVersion(deviceConfig, 22);
            } else if(updatedConfigVersion == 22) {
                deviceConfig = assignMachTypeWithTimestamp(deviceConfig);
            } else if(updatedConfigVersion == 23) {
                deviceConfig = removeAirConditioningWithAlde(deviceConfig);
            } else if(updatedConfigVersion == 24) {
                // Combined with step 24: when any ALDE_HEATER exists, every
                // IXLERIX_AIR_CONDITIONING has just been removed. This call adds a fresh default
                // one back only if the last heater's climate setting is true or missing, so any
                // earlier config or model of that entry is lost.
                deviceConfig = addAirConditionerDevice(deviceConfig, 25);
            }else{
                // Taken only on the final pass, when the loop value equals
                // CurrentDeviceConfigVersion. It logs at error level and changes nothing.
                log.errorArgs("Device config version: {} doesn't have an update script yet!", updatedConfigVersion);
            }
        }
        //Raise timestamps below the minimum value to that value
        if(deviceConfig.containsKey("timestamp")) {
            // The stored value must be a Long, as System.currentTimeMillis writes it; a value of
            // another type throws ClassCastException. Example: a timestamp of 1000 becomes
            // 1722119779000 both here and in the map, while any value at or above that floor is
            // kept.
            lastTimestamp = (Long)deviceConfig.get("timestamp");
            if(lastTimestamp < 1722119779000L){
                lastTimestamp = 1722119779000L;
                deviceConfig.put("timestamp", lastTimestamp);
            }
        }
        // The result is the same map the steps edited, serialized by ConfigMap.toJsonString, so
        // keys no step touched are carried through.
        return deviceConfig.toJsonString();
    }
}
