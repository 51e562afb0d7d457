/*
 * Checks that every device entry's "id" is the name of a DeviceType constant and that no id
 * appears twice. It throws IllegalArgumentException at the first bad entry.
 */
package app.virtual.validation;

import config.ConfigList;
import config.ConfigMap;
import logging3.Logger2;

import java.util.HashSet;
import java.util.Set;

/**
 * Device ID uniqueness and conformity validator
 */
public class DeviceIdValidator implements Validator {

    @Override
    public void validate(ConfigList values,
                         ConfigList devices,
                         ConfigList functions,
                         Logger2 log) {
        // The set is rebuilt from the enum names on each call, so adding a constant to DeviceType
        // is enough to accept a new id.
        Set<String> validDeviceIds = new HashSet<>();

        for (DeviceType type : DeviceType.values()) {
            validDeviceIds.add(type.toString());
        }

        Set<String> foundDeviceIds = new HashSet<String>();
        for (int i = 0; i < devices.size(); i++) {
            // Each entry must be a ConfigMap with a String id, or the casts throw
            // ClassCastException. A null id is never in the set, so it is reported as invalid.
            ConfigMap element = (ConfigMap) devices.get(i);
            String id = (String) element.get("id");
            if (!validDeviceIds.contains(id)) {
                throw new IllegalArgumentException("Invalid deviceId: " + id);
            }
            // Example: for ids GPS_MODULE, CO2_SENSOR, GPS_MODULE, the first two entries pass and
            // the third throws "Duplicate deviceId".
            if (foundDeviceIds.contains(id)) {
                throw new IllegalArgumentException("Duplicate deviceId: " + id);
            }
            foundDeviceIds.add(id);
        }
    }


    /**
     * The constant names are the only accepted ids, so renaming a constant rejects configs that
     * use the old spelling.
     */
    public enum DeviceType {
        NORDELETTRONICA_ELECTROBLOCK,
        LORVIREN_ELECTROBLOCK,
        LORVIREN_LIGHT_SYSTEM,
        ALDE_HEATER,
        IXLERIX_HEATERS,
        WHALE_WATER_HEATER,
        IXLERIX_AIR_CONDITIONING,
        CALRILIX_AIR_CONDITIONING,
        IXLERIX_COMBI_SYSTEM,
        ALBERIO_AIR_CONDITIONING,
        HELLA_IBS_LIVING_SPACE,
        HELLA_IBS_CAR,
        HELLA_IBS_ADDITIONAL_LIVING,
        ALBERIO_REFRIGERATOR,
        SYVALOR_REFRIGERATOR,
        CO2_SENSOR,
        NDS_SOLAR_REGULATOR,
        XGLOO_INFLATABLE_ROOF,
        CALRILIX_HEATER,
        GEMALTO_MODULE,
        GPS_MODULE,
        ACCELEROMETER,
        PRESSURE_SENSOR,
        DIGITAL_OUTPUT_CONTROLLER,
        ENTRANCE_STAIR,
        FRESH_WATER_SENSOR,
        BLACK_WATER_DIGITAL_SENSOR,
        TEMPERATURE_HUMIDITY_SENSOR,
        TEMPERATURE_ONE_WIRE_SENSOR,
        SIMARINE_GAS_SENSOR,
        TYRE_PRESSURE_SENSOR,
        SYSTEM_MACH,
        HTTP_PROXY_DEVICE
    }
}
