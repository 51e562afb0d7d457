/*
 * Builds a fixed catalog of supported devices when the class loads. Each entry has a type and
 * model string, a string resource for its display name and an availability flag. Ready-made lists
 * pair ValueConfigs.ValueId values with label resources for light-group buttons, light-group
 * brightness and digital outputs. findDevice is the only lookup into the device catalog and scans
 * entries until both strings match exactly. The device set is private and nothing in this class
 * changes it after initialization, while the public lists are plain ArrayLists that any caller can
 * read or modify, with changes seen by every other reader.
 */
package devices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import app.config.ValueConfigs;

import misarex.com.machremote.R;

public class DeviceCatalog {

    /**
     * Each entry is built as (type, model, display-name resource, available). A type groups
     * related hardware across many models, for example LORVIREN_LIGHT_SYSTEM appears with seven
     * models. One model string can sit under several types, as HELLA_IBS_12V_200X does under
     * three, so only the pair identifies an entry. Display names are shared too, such as
     * ixlerix_ac for seven entries, and older and newer model spellings coexist, as
     * ALDE_HEATERS_3020 and ALDE_HEATER_3020 both map to alde_heater_3020.
     */
    private static final Set<DeviceEntry> devices = new HashSet<>(Arrays.asList(

            new DeviceEntry("XGLOO_INFLATABLE_ROOF", "XGLOO_INFLATABLE_ROOF", R.string.xgloo_inflatable_roof,true),
            new DeviceEntry("CALRILIX_HEATER", "CALRILIX_DIESEL_HEATER_AIR_TOP_40_55", R.string.calrilix_airtop_40_55,true),
            new DeviceEntry("CALRILIX_AIR_CONDITIONING", "CALRILIX_AIR_CONDITIONING_ROOFTOP", R.string.calrilix_ac_airtop,true),
            new DeviceEntry("WHALE_WATER_HEATER", "WHALE_WATER_HEATER", R.string.whale_water_heater, true),
            new DeviceEntry("WHALE_WATER_HEATER", "WHALE_WATER_HEATER_ELECTRICITY", R.string.whale_water_heater_electricity, true),
            new DeviceEntry("GEMALTO_MODULE", "GEMALTO_CINTERION_PLS8E", R.string.modem_gps,true),
            new DeviceEntry("GEMALTO_MODULE", "GEMALTO_CINTERION_ELS61", R.string.modem,true),
            new DeviceEntry("NORDELETTRONICA_ELECTROBLOCK", "NORDELETTRONICA_NE266_NE237_ELECTROBLOCK", R.string.norde_ebl,true),
            new DeviceEntry("NORDELETTRONICA_ELECTROBLOCK", "NORDELETTRONICA_NE350_ELECTROBLOCK", R.string.norde_ebl_350,true),
            new DeviceEntry("LORVIREN_ELECTROBLOCK", "LORVIREN_ELECTROBLOCK_AD_50_ADAPTER", R.string.lorviren_ebl,true),
            new DeviceEntry("LORVIREN_ELECTROBLOCK", "LORVIREN_ELECTROBLOCK_CSV416", R.string.lorviren_ebl_csv416,true),
            new DeviceEntry("LORVIREN_ELECTROBLOCK", "LORVIREN_ELECTROBLOCK_EBL227", R.string.lorviren_ebl_ebl227,true),
            new DeviceEntry("LORVIREN_LIGHT_SYSTEM", "LORVIREN_LIGHT_SYSTEM_LIS_111", R.string.lorviren_light_system_lis111,true),
            new DeviceEntry("LORVIREN_LIGHT_SYSTEM", "LORVIREN_LIGHT_SYSTEM_LIS_112", R.string.lorviren_light_system_lis112,true),
            new DeviceEntry("LORVIREN_LIGHT_SYSTEM", "LORVIREN_LIGHT_SYSTEM_LIS_104", R.string.lorviren_light_system_lis104,true),
            new DeviceEntry("ALDE_HEATER", "ALDE_HEATERS_3020", R.string.alde_heater_3020,true),
            new DeviceEntry("ALDE_HEATER", "ALDE_HEATERS_3030", R.string.alde_heater_3030,true),
            new DeviceEntry("IXLERIX_HEATERS", "IXLERIX_HEATERS", R.string.ixlerix_heater,true),
            new DeviceEntry("IXLERIX_HEATERS", "IXLERIX_HEATERS_ELECTRICITY", R.string.ixlerix_heater_electricity,true),
            new DeviceEntry("IXLERIX_AIR_CONDITIONING", "IXLERIX_AIR_CONDITIONING", R.string.ixlerix_ac,true),
            new DeviceEntry("IXLERIX_COMBI_SYSTEM", "IXLERIX_AIR_CONDITIONING_HEATERS", R.string.ixlerix_combi,true),
            new DeviceEntry("IXLERIX_COMBI_SYSTEM", "IXLERIX_AIR_CONDITIONING_HEATERS_ELECTRICITY", R.string.ixlerix_combi_electricity,true),
            new DeviceEntry("ALBERIO_AIR_CONDITIONING", "ALBERIO_AIR_CONDITIONING_FRESHJET", R.string.alberio_ac_freshjet,true),
            new DeviceEntry("ALBERIO_AIR_CONDITIONING", "ALBERIO_AIR_CONDITIONING_FRESHWELL", R.string.alberio_ac_freshwell,true),
            new DeviceEntry("ALBERIO_AIR_CONDITIONING", "ALBERIO_AIR_CONDITIONING_FRESHJET_FJX", R.string.alberio_ac_freshjet_fjx,true),
            new DeviceEntry("HELLA_IBS_CAR", "HELLA_IBS_12V_200X", R.string.hella_ibs_car,true),
            new DeviceEntry("HELLA_IBS_LIVING_SPACE", "HELLA_IBS_12V_200X", R.string.hella_ibs_living,true),
            new DeviceEntry("HELLA_IBS_ADDITIONAL_LIVING", "HELLA_IBS_12V_200X", R.string.hella_ibs_backup,true),
            new DeviceEntry("ALBERIO_REFRIGERATOR", "ALBERIO_ABSORPTION_REFRIGERATOR_R3000", R.string.alberio_fridge_r3000,true),
            new DeviceEntry("ALBERIO_REFRIGERATOR", "ALBERIO_ABSORPTION_REFRIGERATOR_R10", R.string.alberio_fridge_r10,true),
            new DeviceEntry("ALBERIO_REFRIGERATOR", "ALBERIO_COMPRESSOR_REFRIGERATOR_TCL10", R.string.alberio_fridge_tcl10,true),
            new DeviceEntry("SYVALOR_REFRIGERATOR", "SYVALOR_ABSORPTION_REFRIGERATOR_N3000", R.string.syvalor_fridge_n3000,true),
            new DeviceEntry("SYVALOR_REFRIGERATOR", "SYVALOR_ABSORPTION_REFRIGERATOR_N4000", R.string.syvalor_fridge_n4000,true),
            new DeviceEntry("SYVALOR_REFRIGERATOR", "SYVALOR_COMPRESSOR_REFRIGERATOR_T2000", R.string.syvalor_fridge_t2000,true),
            new DeviceEntry("CO2_SENSOR", "CO2_SENSOR", R.string.co2_sensor,true),
            new DeviceEntry("GPS_MODULE", "QUECTEL_L76_GNSS", R.string.gps_module,true),
            new DeviceEntry("ACCELEROMETER", "ACCELEROMETER", R.string.accelerometer,true),
            new DeviceEntry("PRESSURE_SENSOR", "PRESSURE_SENSOR", R.string.pressure_sensor,true),
            new DeviceEntry("ENTRANCE_STAIR", "ENTRANCE_STAIR", R.string.entrance_stair_ai, false),
            new DeviceEntry("FRESH_WATER_SENSOR", "FRESH_WATER_NINE_DEGREE_SENSOR", R.string.fresh_water_9_degree_sensor, false),
            new DeviceEntry("BLACK_WATER_DIGITAL_SENSOR", "BLACK_WATER_DIGITAL_SENSOR", R.string.black_water_do, false),
            new DeviceEntry("TEMPERATURE_HUMIDITY_SENSOR", "TEMPERATURE_HUMIDITY_SENSOR", R.string.temperature_humidity, true),
            new DeviceEntry("TEMPERATURE_ONE_WIRE_SENSOR", "TEMPERATURE_ONE_WIRE_SENSOR", R.string.one_wire_temp_sensors, true),
            new DeviceEntry("SIMARINE_GAS_SENSOR", "SIMARINE_GAS_SENSOR", R.string.simarine_gas_sensor,true),
            new DeviceEntry("SYSTEM_MACH", "SYSTEM_MACH", R.string.mach_system,true),
            new DeviceEntry("TYRE_PRESSURE_SENSOR", "E_PRESSURE_SENSOR", R.string.e_pressure_tire_sensor, true),
            new DeviceEntry("NDS_SOLAR_REGULATOR", "NDS_SUN_CONTROL_2_SOLAR_REGULATOR", R.string.nds_sun_control_2, true),
            new DeviceEntry("DIGITAL_OUTPUT_CONTROLLER", "DIGITAL_OUTPUT_CONTROLLER", R.string.connected_digital_outputs, true),
            new DeviceEntry("SYSTEM", "SYSTEM", R.string.mach_system, true),
            new DeviceEntry("ETRAILER_TPMS", "ETRAILER_TPMS", R.string.tpms, true),
            new DeviceEntry("LTE_GNSS_MODULE", "LTE_GNSS_MODULE_QUECTEL_EG912UGL", R.string.lte_gnss_module, true),
            new DeviceEntry("MOPEKA_GAS_SENSOR", "MOPEKA_GAS_SENSOR_CHECK_PRO", R.string.gas_sensor, true),
            new DeviceEntry("POWER_CONTROL_MODULE", "POWER_CONTROL_MODULE", R.string.power_control_module, true),
            new DeviceEntry("IXLERIX_AIR_CONDITION", "IXLERIX_AIR_CONDITION_AVENTA_COMFORT", R.string.ixlerix_ac, true),
            new DeviceEntry("IXLERIX_AIR_CONDITION", "IXLERIX_AIR_CONDITION_AVENTA_ECO", R.string.ixlerix_ac, true),
            new DeviceEntry("IXLERIX_AIR_CONDITION", "IXLERIX_AIR_CONDITION_SAPHIR_COMPACT", R.string.ixlerix_ac, true),
            new DeviceEntry("IXLERIX_AIR_CONDITION", "IXLERIX_AIR_CONDITION_SAPHIR_COMFORT_RC", R.string.ixlerix_ac, true),
            new DeviceEntry("IXLERIX_AIR_CONDITION", "IXLERIX_AIR_CONDITION_AVENTA_COMPACT", R.string.ixlerix_ac, true),
            new DeviceEntry("IXLERIX_AIR_CONDITION", "IXLERIX_AIR_CONDITION_AVENTA_COMPACT_PLUS", R.string.ixlerix_ac, true),
            new DeviceEntry("ALDE_HEATER", "ALDE_HEATER_3020", R.string.alde_heater_3020, true),
            new DeviceEntry("ALDE_HEATER", "ALDE_HEATER_3030", R.string.alde_heater_3030, true),
            new DeviceEntry("ALBERIO_REFRIGERATOR", "ALBERIO_REFRIGERATOR_ABSORPTION_R10", R.string.alberio_fridge_r10,true),
            new DeviceEntry("ALBERIO_REFRIGERATOR", "ALBERIO_REFRIGERATOR_COMPRESSOR_TCL10", R.string.alberio_fridge_tcl10,true),
            new DeviceEntry("NDS_SOLAR_CHARGING_REGULATOR", "NDS_SOLAR_CHARGING_REGULATOR_V1", R.string.nds_sun_control_2,true),
            new DeviceEntry("NDS_SOLAR_CHARGING_REGULATOR", "NDS_SOLAR_CHARGING_REGULATOR_V2", R.string.nds_sun_control_2,true),
            new DeviceEntry("NORDELETTRONICA_EBL", "NORDELETTRONICA_EBL_NE350", R.string.norde_ebl_350,true),
            new DeviceEntry("LORVIREN_EBL", "LORVIREN_EBL_CSV416", R.string.lorviren_ebl_csv416,true),
            new DeviceEntry("LORVIREN_EBL", "LORVIREN_EBL_EBL227", R.string.lorviren_ebl_ebl227,true),
            new DeviceEntry("LORVIREN_LIGHT_SYSTEM", "LORVIREN_LIGHT_SYSTEM_LIS104_V1", R.string.lorviren_light_system_lis104,true),
            new DeviceEntry("LORVIREN_LIGHT_SYSTEM", "LORVIREN_LIGHT_SYSTEM_LIS104_V2", R.string.lorviren_light_system_lis104,true),
            new DeviceEntry("LORVIREN_LIGHT_SYSTEM", "LORVIREN_LIGHT_SYSTEM_LIS112_V1", R.string.lorviren_light_system_lis112,true),
            new DeviceEntry("LORVIREN_LIGHT_SYSTEM", "LORVIREN_LIGHT_SYSTEM_LIS112_V2", R.string.lorviren_light_system_lis112,true),
            new DeviceEntry("SYVALOR_REFRIGERATOR", "SYVALOR_REFRIGERATOR_ABSORPTION_N4000",R.string.syvalor_fridge_n4000,true),
            new DeviceEntry("SYVALOR_REFRIGERATOR", "SYVALOR_REFRIGERATOR_COMPRESSOR_T2000_CLASSIC",R.string.syvalor_fridge_t2000,true),
            new DeviceEntry("SYVALOR_REFRIGERATOR", "SYVALOR_REFRIGERATOR_COMPRESSOR_T2000_ON_OFF",R.string.syvalor_fridge_t2000,true),
            new DeviceEntry("SYVALOR_REFRIGERATOR", "THETFORD_REFRIGERATOR_COMPRESSOR_T2000_0_TO_2_STARS",R.string.syvalor_fridge_t2000,true),
            new DeviceEntry("SYVALOR_REFRIGERATOR", "THETFORD_REFRIGERATOR_COMPRESSOR_T2000_0_TO_3_STARS",R.string.syvalor_fridge_t2000,true),
            new DeviceEntry("SYVALOR_REFRIGERATOR", "SYVALOR_REFRIGERATOR_COMPRESSOR_T2000_NOT_AVAILABLE",R.string.syvalor_fridge_t2000,true),
            new DeviceEntry("SYVALOR_REFRIGERATOR", "SYVALOR_REFRIGERATOR_COMPRESSOR_TCU_NOT_AVAILABLE",R.string.syvalor_fridge_t2000, true),
            new DeviceEntry("IXLERIX_HEATER", "IXLERIX_HEATER_GAS_ONLY", R.string.ixlerix_heater,true),
            new DeviceEntry("IXLERIX_HEATER", "IXLERIX_HEATER_GAS_ELECTRICITY", R.string.ixlerix_heater_electricity,true),
            new DeviceEntry("IXLERIX_HEATER", "IXLERIX_HEATER_DIESEL_ONLY", R.string.ixlerix_heater,true),
            new DeviceEntry("IXLERIX_HEATER", "IXLERIX_HEATER_DIESEL_ELECTRICITY", R.string.ixlerix_heater_electricity,true),
            new DeviceEntry("CALRILIX_AIR_CONDITION", "CALRILIX_AIR_CONDITION_ROOFTOP_20", R.string.calrilix_ac_airtop,true),
            new DeviceEntry("CALRILIX_AIR_CONDITION", "CALRILIX_AIR_CONDITION_ROOFTOP_20_NO_HEAT",R.string.calrilix_ac_airtop,true),
            new DeviceEntry("CALRILIX_HEATER", "CALRILIX_HEATER_AIRTOP_4055", R.string.calrilix_heater,true),
            new DeviceEntry("WHALE_WATER_HEATER", "WHALE_WATER_HEATER_GAS", R.string.whale_water_heater, true),
            new DeviceEntry("WHALE_WATER_HEATER", "WHALE_WATER_HEATER_GAS_ELECTRICITY", R.string.whale_water_heater, true)
    ));

    /**
     * Holds one catalog entry with final fields and no setters. The string getters are crossed:
     * getModel returns the type field and getType returns the model field. findDevice depends on
     * exactly this pairing, so renaming or swapping either getter changes which argument each
     * stored string is matched against. No equals or hashCode is defined here, so the HashSet
     * holds each instance by identity and its iteration order is unspecified.
     */
    public static class DeviceEntry {
        /**
         * First constructor argument, shared by all models of one kind of device and exposed
         * through getModel.
         */
        private final String type;
        /**
         * Second constructor argument, the specific variant string, exposed through getType.
         */
        private final String model;
        /**
         * Android string resource id for the user-visible name; many entries share one id, so it
         * cannot serve as a key.
         */
        private final int nameResId;
        /**
         * In the catalog above, only ENTRANCE_STAIR, FRESH_WATER_SENSOR and
         * BLACK_WATER_DIGITAL_SENSOR pass false; every other entry passes true.
         */
        private final boolean available;

        /**
         * Package-private, so only code in the devices package can create entries; arguments are
         * stored as given with no null checks.
         */
        DeviceEntry(String type, String model, int nameResId, boolean available) {
            this.type = type;
            this.model = model;
            this.nameResId = nameResId;
            this.available = available;
        }

        /**
         * Package-private; findDevice compares its result, the stored model, with its model
         * argument.
         */
        String getType() {
            return model;
        }

        /**
         * Callers outside the package get the type field under this name, for example
         * IXLERIX_AIR_CONDITION rather than IXLERIX_AIR_CONDITION_AVENTA_ECO for the Aventa Eco
         * entry.
         */
        public String getModel() {
            return type;
        }

        /**
         * Returns an id, not text; it must be resolved through Android resources, such as
         * getString, to show the name.
         */
        public int getNameResId() {
            return nameResId;
        }

        /**
         * Only reports the flag; findDevice does not filter on it, so an unavailable entry is
         * still returned when its pair matches.
         */
        public boolean isAvailable() { return this.available; }

    }

    /**
     * Button values with their labels, nine entries in list order: light groups 1 to 8 and then
     * 10, with no group 9 entry.
     */
    public static final ArrayList<LightGroupEntry> lightGroupButtons = new ArrayList<>(Arrays.asList(

            new LightGroupEntry(ValueConfigs.ValueId.LIGHT_GROUP_1_BUTTON, R.string.light_group_1),
            new LightGroupEntry(ValueConfigs.ValueId.LIGHT_GROUP_2_BUTTON, R.string.light_group_2),
            new LightGroupEntry(ValueConfigs.ValueId.LIGHT_GROUP_3_BUTTON, R.string.light_group_3),
            new LightGroupEntry(ValueConfigs.ValueId.LIGHT_GROUP_4_BUTTON, R.string.light_group_4),
            new LightGroupEntry(ValueConfigs.ValueId.LIGHT_GROUP_5_BUTTON, R.string.light_group_5),
            new LightGroupEntry(ValueConfigs.ValueId.LIGHT_GROUP_6_BUTTON, R.string.light_group_6),
            new LightGroupEntry(ValueConfigs.ValueId.LIGHT_GROUP_7_BUTTON, R.string.light_group_7),
            new LightGroupEntry(ValueConfigs.ValueId.LIGHT_GROUP_8_BUTTON, R.string.light_group_8),
            new LightGroupEntry(ValueConfigs.ValueId.LIGHT_GROUP_10_BUTTON, R.string.light_group_10)));

    /**
     * Brightness values for light groups 1 to 10, ten entries in ascending order, using the same
     * label resources as the button list.
     */
    public static final ArrayList<LightGroupEntry> lightGroupBrightness = new ArrayList<>(Arrays.asList(

            new LightGroupEntry(ValueConfigs.ValueId.LIGHT_GROUP_1_BRIGHTNESS, R.string.light_group_1),
            new LightGroupEntry(ValueConfigs.ValueId.LIGHT_GROUP_2_BRIGHTNESS, R.string.light_group_2),
            new LightGroupEntry(ValueConfigs.ValueId.LIGHT_GROUP_3_BRIGHTNESS, R.string.light_group_3),
            new LightGroupEntry(ValueConfigs.ValueId.LIGHT_GROUP_4_BRIGHTNESS, R.string.light_group_4),
            new LightGroupEntry(ValueConfigs.ValueId.LIGHT_GROUP_5_BRIGHTNESS, R.string.light_group_5),
            new LightGroupEntry(ValueConfigs.ValueId.LIGHT_GROUP_6_BRIGHTNESS, R.string.light_group_6),
            new LightGroupEntry(ValueConfigs.ValueId.LIGHT_GROUP_7_BRIGHTNESS, R.string.light_group_7),
            new LightGroupEntry(ValueConfigs.ValueId.LIGHT_GROUP_8_BRIGHTNESS, R.string.light_group_8),
            new LightGroupEntry(ValueConfigs.ValueId.LIGHT_GROUP_9_BRIGHTNESS, R.string.light_group_9),
            new LightGroupEntry(ValueConfigs.ValueId.LIGHT_GROUP_10_BRIGHTNESS, R.string.light_group_10)));

    /**
     * Same values as lightGroupBrightness with groups 11 and 12 appended, twelve entries. The
     * first ten are separate LightGroupEntry objects, so changing one list does not affect the
     * other.
     */
    public static final ArrayList<LightGroupEntry> lightGroupBrightnessExtended = new ArrayList<>(Arrays.asList(

            new LightGroupEntry(ValueConfigs.ValueId.LIGHT_GROUP_1_BRIGHTNESS, R.string.light_group_1),
            new LightGroupEntry(ValueConfigs.ValueId.LIGHT_GROUP_2_BRIGHTNESS, R.string.light_group_2),
            new LightGroupEntry(ValueConfigs.ValueId.LIGHT_GROUP_3_BRIGHTNESS, R.string.light_group_3),
            new LightGroupEntry(ValueConfigs.ValueId.LIGHT_GROUP_4_BRIGHTNESS, R.string.light_group_4),
            new LightGroupEntry(ValueConfigs.ValueId.LIGHT_GROUP_5_BRIGHTNESS, R.string.light_group_5),
            new LightGroupEntry(ValueConfigs.ValueId.LIGHT_GROUP_6_BRIGHTNESS, R.string.light_group_6),
            new LightGroupEntry(ValueConfigs.ValueId.LIGHT_GROUP_7_BRIGHTNESS, R.string.light_group_7),
            new LightGroupEntry(ValueConfigs.ValueId.LIGHT_GROUP_8_BRIGHTNESS, R.string.light_group_8),
            new LightGroupEntry(ValueConfigs.ValueId.LIGHT_GROUP_9_BRIGHTNESS, R.string.light_group_9),
            new LightGroupEntry(ValueConfigs.ValueId.LIGHT_GROUP_10_BRIGHTNESS, R.string.light_group_10),
            new LightGroupEntry(ValueConfigs.ValueId.LIGHT_GROUP_11_BRIGHTNESS, R.string.light_group_11),
            new LightGroupEntry(ValueConfigs.ValueId.LIGHT_GROUP_12_BRIGHTNESS, R.string.light_group_12)));

    /**
     * Six digital output controls with their labels. LightGroupEntry is reused here, so getGroup
     * returns an output control id rather than a light group.
     */
    public static final ArrayList<LightGroupEntry> digitalOutputs = new ArrayList<>(Arrays.asList(

            new LightGroupEntry(ValueConfigs.ValueId.DIGITAL_OUTPUT_CONTROL_1, R.string.digital_output_1),
            new LightGroupEntry(ValueConfigs.ValueId.DIGITAL_OUTPUT_CONTROL_2, R.string.digital_output_2),
            new LightGroupEntry(ValueConfigs.ValueId.DIGITAL_OUTPUT_CONTROL_3, R.string.digital_output_3),
            new LightGroupEntry(ValueConfigs.ValueId.DIGITAL_OUTPUT_CONTROL_4, R.string.digital_output_4),
            new LightGroupEntry(ValueConfigs.ValueId.DIGITAL_OUTPUT_CONTROL_5, R.string.digital_output_5),
            new LightGroupEntry(ValueConfigs.ValueId.DIGITAL_OUTPUT_CONTROL_6, R.string.digital_output_6)));

    /**
     * The first two values of digitalOutputs, held in new LightGroupEntry objects.
     */
    public static final ArrayList<LightGroupEntry> digitalOutputsShort = new ArrayList<>(Arrays.asList(

            new LightGroupEntry(ValueConfigs.ValueId.DIGITAL_OUTPUT_CONTROL_1, R.string.digital_output_1),
            new LightGroupEntry(ValueConfigs.ValueId.DIGITAL_OUTPUT_CONTROL_2, R.string.digital_output_2)));

    /**
     * Pairs a ValueConfigs.ValueId with the string resource that labels it; used for both light
     * groups and digital outputs, and immutable once built.
     */
    public static class LightGroupEntry {
        private final ValueConfigs.ValueId group;
        private final int labelResId;

        /**
         * Package-private, so instances can only be created inside the devices package.
         */
        LightGroupEntry(ValueConfigs.ValueId group, int labelResId) {
            this.group = group;
            this.labelResId = labelResId;
        }

        public ValueConfigs.ValueId getGroup() {
            return group;
        }

        public int getLabelResId() {
            return labelResId;
        }
    }

    /**
     * Linear scan with no index or cache, so each call costs one comparison pass over the catalog.
     * The type argument is matched against the stored type through getModel, and the model
     * argument against the stored model through getType, both case-sensitively with String.equals.
     * Example: findDevice("ALDE_HEATER", "ALDE_HEATER_3030") returns the alde_heater_3030 entry,
     * while findDevice("ALDE_HEATER_3030", "ALDE_HEATER") returns null. A null argument makes
     * equals return false, so the result is null rather than an exception.
     */
    public static DeviceEntry findDevice(String type, String model) {
        for (DeviceEntry candidate : devices) {
            // The model check runs only after the type already matches. If two entries ever held
            // the same pair, the one returned would depend on HashSet iteration order.
            if (candidate.getModel().equals(type) && candidate.getType().equals(model)) {
                return candidate;
            }
        }
        // Null means the pair is not in the catalog; callers must check for it before using any
        // getter.
        return null;
    }

}
