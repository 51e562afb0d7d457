/*
 * Holds a parsed snapshot of one machine's configuration: header identifiers, the device list,
 * user settings, a history-storage flag, vehicle details and equipment, DeviceValue objects keyed
 * by name, and per-driver config objects. load fills this state from one JSON document and calls
 * parseHeader and parseUserSettings along the way; reset clears most of it. load, reset and the
 * synchronized accessors share the instance lock. A single value or driver config that fails to
 * parse is logged and skipped. Structural JSON errors propagate unchecked through sneakyThrow.
 */
package machine.data;

import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config2.MachConfigDto;
import app.config.ReleaseChannel;
import com.google.gson.Gson;
import analytics.AppConstants;
import misarex.com.machremote.R;

public class MachineData  {
    private static final String logTag = "da.d";
    /**
     * Despite the name, this Gson instance only deserializes driver config entries into
     * MachConfigDto; it is never used as a monitor.
     */
    private final Gson lock = new Gson();

    private String machId;
    private String vehicleModel;
    private String chassisModel;
    private String chassisNumber;
    private String chassisId;
    private String engineModel;
    private String version;
    private String packageName;
    private String configVersion;
    private ReleaseChannel releaseType;
    /**
     * Set with optInt, so it is 0 when vehicle.season is missing or not numeric.
     */
    private Integer season;
    private String matrix;
    private String vehicleType;
    private Integer maxPassengers;
    private Double suggestedTyrePressureFront;
    private Double suggestedTyrePressureBack;
    private Double suggestedTyrePressure;
    private Integer vehicleLength;
    /**
     * Raw equipment array, kept alongside equipmentMap; it is null when vehicle.equipment is
     * absent or not an array.
     */
    private JSONArray equipment;
    /**
     * Maps each equipment entry's "key" to its raw "value". When a key repeats, the later entry
     * overwrites the earlier one.
     */
    private final HashMap<String, Object> equipmentMap = new HashMap<>();
    /**
     * Keeps this default until a header supplies osReleaseDate; reset does not restore it.
     */
    private String osReleaseDate = "Prerelease";
    /**
     * Keyed by DeviceValue.getName, which is the JSON "id"; a repeated id keeps the last parsed
     * value.
     */
    private final Map<String, DeviceValue> values = new HashMap<>();
    /**
     * Holds raw JSON values from userSettings or Strings from putSetting; getSetting turns either
     * into text.
     */
    private final Map<String, Object> settings = new HashMap<>();

    /**
     * Keyed by each entry's "driver" field.
     */
    private final Map<String, MachConfigDto> driverConfigs = new HashMap<>();
    private final List<String> devices = new ArrayList<>();


    /**
     * Stays true unless storage.storesHistory is present in a loaded document.
     */
    private boolean storesHistory = true;
    /**
     * load sets this when a chassis or engine block is present, or when at least one recognised
     * vehicle property is present.
     */
    private boolean hasVehicleDetails = false;

    /**
     * Leaves configVersion, season, matrix, vehicleLength, packageName, equipment, equipmentMap
     * and osReleaseDate untouched, so they keep earlier values until a later load overwrites them.
     */
    public synchronized void reset(){
        machId = null;
        version = null;
        releaseType = null;

        values.clear();
        devices.clear();
        settings.clear();
        driverConfigs.clear();
        this.storesHistory = true;
        hasVehicleDetails = false;
        // vehicle details
        chassisId = null;
        vehicleType = null;
        vehicleModel = null;
        chassisModel = null;
        chassisNumber = null;
        engineModel = null;
        maxPassengers = null;
        suggestedTyrePressureFront = null;
        suggestedTyrePressureBack = null;
        suggestedTyrePressure = null;
    }

    /**
     * Looks only at values, so it still reports empty after a load in which every value failed to
     * parse, even though the header fields were set.
     */
    public synchronized boolean isEmpty() {
        return this.values.isEmpty();
    }

    /**
     * Clears only values and devices up front. Settings and driver configs from earlier loads stay
     * and are merged key by key unless reset runs first. Vehicle fields change only when
     * system.vehicle is present.
     */
    public synchronized void load(JSONObject DATA) {

        this.values.clear();
        this.devices.clear();

        try {
            // Only header keys that are present overwrite the stored fields.
            parseHeader(DATA);

            if (DATA.has("devices")){
                JSONArray devices = DATA.getJSONArray("devices");

                for (int i = 0; i < devices.length(); i++) {
                    this.devices.add(devices.getString(i));
                }
            }
            if(DATA.has("userSettings")) {
                this.parseUserSettings(DATA.getJSONObject("userSettings"));
            }
            if(DATA.has("storage")) {
                JSONObject storage = DATA.getJSONObject("storage");
                if (storage.has("storesHistory")) {
                    this.storesHistory = storage.getBoolean("storesHistory");
                }
            }

            // optString yields an empty string rather than null when the key is missing.
            this.configVersion = DATA.optString("config-version");

            if(DATA.has("system")) {
                JSONObject system = DATA.getJSONObject("system");
                if (system.has("vehicle")) {
                    JSONObject vehicle = system.getJSONObject("vehicle");
                    // model and type become null when absent, unlike season and matrix, which fall
                    // back to optInt and optString defaults.
                    this.vehicleModel = vehicle.has("model") ? vehicle.getString("model") : null;
                    this.vehicleType = vehicle.has("type") ? vehicle.getString("type") : null;
                    this.season = vehicle.optInt("season");
                    this.matrix = vehicle.optString("matrix");

                    // The block's presence alone sets the flag, even if it holds none of model,
                    // number or id.
                    if( vehicle.has("chassis")) {
                        JSONObject chassis = vehicle.getJSONObject("chassis");
                        this.chassisModel = chassis.has("model") ? chassis.getString("model") : null;
                        this.chassisNumber = chassis.has("number") ? chassis.getString("number") : null;
                        this.chassisId = chassis.has("id") ? chassis.getString("id") : null;
                        this.hasVehicleDetails = true;
                    };

                    if( vehicle.has("engine")) {
                        JSONObject engine = vehicle.getJSONObject("engine");
                        this.engineModel = engine.has("model") ? engine.getString("model") : null;
                        this.hasVehicleDetails = true;
                    };

                    if( vehicle.has("properties")) {
                        JSONObject properties = vehicle.getJSONObject("properties");

                        // getInt and getDouble throw if a present value can't be converted to a
                        // number, which aborts the rest of load.
                        this.vehicleLength = properties.has("vehicleLength") ? properties.getInt("vehicleLength") : null;
                        this.maxPassengers = properties.has("maxPassengers") ? properties.getInt("maxPassengers") : null;
                        this.packageName = properties.has("package") ? properties.getString("package") : null;
                        this.suggestedTyrePressureFront = properties.has("suggestedTyrePressureFront") ? properties.getDouble("suggestedTyrePressureFront") : null;
                        this.suggestedTyrePressureBack = properties.has("suggestedTyrePressureBack") ? properties.getDouble("suggestedTyrePressureBack") : null;
                        this.suggestedTyrePressure = properties.has("suggestedTyrePressure") ? properties.getDouble("suggestedTyrePressure") : null;
                        // The flag is set only if some property was actually read. For example,
                        // properties {"color":"red"} leaves hasVehicleDetails unchanged.
                        if(this.maxPassengers != null || this.vehicleLength != null || this.packageName != null || this.suggestedTyrePressureFront != null || this.suggestedTyrePressureBack != null || this.suggestedTyrePressure != null) {
                            this.hasVehicleDetails = true;
                        }
                    };

                    this.equipment = vehicle.optJSONArray("equipment");

                    // Cleared only when a vehicle block is present, so without one the previous
                    // equipment map remains.
                    this.equipmentMap.clear();
                    if (this.equipment != null) {
                        for (int i = 0; i < this.equipment.length(); i++) {
                            // Entries that are not objects, or that lack "key" or "value", are
                            // skipped without logging.
                            try {
                                JSONObject equip = this.equipment.getJSONObject(i);
                                if (equip.has("key") && equip.has("value")) {
                                    String key = equip.getString("key");
                                    Object value = equip.get("value"); // will auto-detect String/Integer/Boolean
                                    this.equipmentMap.put(key, value);
                                }
                            } catch (Exception ignored){
                            }
                        }
                    }
                }
            }

            // Required: getJSONArray throws if "values" is missing, and the header, devices,
            // settings and vehicle fields updated above stay changed.
            JSONArray values = DATA.getJSONArray("values");
            for (int i = 0; i < values.length(); i++) {
                JSONObject val = values.getJSONObject(i);
                // A bad entry is logged and skipped while the rest still load. For example, [{type
                // "integer"}, {type "bool"}] stores only the first.
                try {
                    DeviceValue pv = DeviceValue.create(val);
                    this.values.put(pv.getName(), pv);
                } catch (Throwable e) {
                    Log.e(logTag, "Failed to parse value: " + val.toString(), e);
                }
            }

            if(DATA.has("driverConfigs")) {
                JSONArray driverConfigsJsonArray = DATA.getJSONArray("driverConfigs");

                for (int i = 0; i < driverConfigsJsonArray.length(); i++) {
                    JSONObject elem = driverConfigsJsonArray.getJSONObject(i);
                    try {

                        // Gson parses each entry's serialized text independently of the org.json
                        // objects.
                        MachConfigDto machConfigDto = lock.fromJson(elem.toString(), MachConfigDto.class);

                        // Entries without a "driver" field are parsed but then discarded.
                        if( elem.has("driver")) {
                            String driverName = elem.getString("driver");

                            this.driverConfigs.put(driverName, machConfigDto);
                        }
                    } catch (Exception e){
                        Log.e(logTag, "Error serializing "+elem.toString()+" to MachConfigDTO.");
                    }
                }
            }

        } catch (Throwable t) {
            // Rethrows the original Throwable unchanged, so a checked JSONException can reach
            // callers even though load declares none.
            throw sneakyThrow(t);
        }
    }

    /**
     * Public, so it can refresh the identity fields on its own without touching values or
     * settings.
     */
    public synchronized void parseHeader(JSONObject DATA) {
        try {

            if(DATA.has("version")) {
                this.version = DATA.getString("version");
            }
            if(DATA.has("machId")) {
                this.machId = DATA.getString("machId");
            }
            if(DATA.has("releaseType")) {
                this.releaseType = ReleaseChannel.parse(DATA.getString("releaseType"));
            }
            if(DATA.has("osReleaseDate")) {
                this.osReleaseDate = DATA.getString("osReleaseDate");
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Stores a String, replacing any value under that key that came from userSettings.
     */
    public synchronized void putSetting(String key, String value) {
        this.settings.put(key, value);
    }

    /**
     * Adds or overwrites keys without clearing existing settings.
     */
    public synchronized void parseUserSettings(JSONObject userSettings) {

        try {
            Iterator<String> it = userSettings.keys();
            while (it.hasNext()) {
                String k = it.next();
                // get returns the raw JSON value, which may be a String, Number, Boolean,
                // JSONObject, JSONArray or JSONObject.NULL.
                this.settings.put(k, userSettings.get(k));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Each call returns a new read-only StringValue that is not added to values.
     */
    public static DeviceValue osVersionDescriptor() {
        return new StringValue("MACH_OS_VERSION", false);
    }

    public static DeviceValue releaseTypeDescriptor() {
        return new StringValue("SYSTEM_MACH_RELEASE_TYPE", false);
    }
    public static DeviceValue versionDescriptor() {
        return new StringValue("SYSTEM_MACH_VERSION", false);
    }
    public static DeviceValue machIdDescriptor() {
        return new StringValue("SYSTEM_MACH_ID", false);
    }

    public synchronized boolean hasValue(String valueName) {
        return this.values.containsKey(valueName);
    }

    public synchronized DeviceValue getValue(String valueName) {

        return this.values.get(valueName);
    }

    /**
     * These feature checks test only which value names were loaded, never the values themselves.
     */
    public synchronized boolean hasAdditionalLivingBatterySoc() {
        return this.values.containsKey("ADDITIONAL_LIVING_BATTERY_SOC");
    }
    public synchronized boolean hasAirConditionTemperature() {
        return this.values.containsKey("AIR_CONDITION_TEMPERATURE");
    }
    /**
     * True if any one of the listed output names is present.
     */
    public synchronized boolean hasDigitalOutputs() {
        return this.values.containsKey("AUX_VALUE")
                || this.values.containsKey("STAIR_STATE")
                || this.values.containsKey("DIGITAL_OUTPUT_CONTROL_1")
                || this.values.containsKey("DIGITAL_OUTPUT_CONTROL_2")
                || this.values.containsKey("DIGITAL_OUTPUT_CONTROL_3")
                || this.values.containsKey("DIGITAL_OUTPUT_CONTROL_4")
                || this.values.containsKey("DIGITAL_OUTPUT_CONTROL_5")
                || this.values.containsKey("DIGITAL_OUTPUT_CONTROL_6");
    }
    /**
     * Overlaps with hasAdditionalLivingBatterySoc: that name alone makes both return true.
     */
    public synchronized boolean hasBatterySoc() {
        return this.values.containsKey("CAR_BATTERY_SOC")
                || this.values.containsKey("LIVING_BATTERY_SOC")
                || this.values.containsKey("ADDITIONAL_LIVING_BATTERY_SOC");
    }

    public synchronized boolean hasFridge() {
        return this.values.containsKey("FRIDGE_VALUE");
    }

    public synchronized boolean hasGasBottle() {
        return this.values.containsKey("GAS_BOTTLE_LEVEL");
    }
    /**
     * Either the air heater temperature or the bed target temperature is enough.
     */
    public synchronized boolean hasAirHeater() {
        return this.values.containsKey("AIR_HEATER_TEMPERATURE") || this.values.containsKey("WANTED_TEMPERATURE_BED");
    }
    public synchronized boolean hasRoofState() {
        return this.values.containsKey("ROOF_STATE_VALUE");
    }
    public synchronized boolean hasLights() {
        return this.values.containsKey("INTERNAL_LIGHT_VALUE")
                || this.values.containsKey("EXTERNAL_LIGHT_VALUE")
                || this.values.containsKey("LIGHT_SYSTEM_MAIN_BUTTON")
                || this.values.containsKey("AIR_CONDITION_LIGHT_VALUE")
                || this.values.containsKey("LIGHT_SYSTEM_SWITCH_OFF_BUTTON");
    }

    public synchronized boolean hasMeasuredTemperature() {
        return this.values.containsKey("LIVING_MEASURED_TEMPERATURE")
                || this.values.containsKey("OUTSIDE_MEASURED_TEMPERATURE")
                || this.values.containsKey("OUTSIDE_MEASURED_HUMIDITY")
                || this.values.containsKey("MEASURED_PRESSURE")
                || this.values.containsKey("ROOM_1_MEASURED_TEMPERATURE")
                || this.values.containsKey("ROOM_2_MEASURED_TEMPERATURE")
                || this.values.containsKey("ROOM_3_MEASURED_TEMPERATURE")
                || this.values.containsKey("ROOM_4_MEASURED_TEMPERATURE")
                || this.values.containsKey("ROOM_5_MEASURED_TEMPERATURE");
    }
    public synchronized boolean hasPanel() {
        return this.values.containsKey("PANEL_VALUE");
    }
    public synchronized boolean hasSolarPanel() {
        return this.values.containsKey("SOLAR_PANEL_POWER");
    }

    public synchronized boolean hasVehicleDetails() {
        return this.hasVehicleDetails;
    }

    public synchronized boolean hasWaterLevel() {
        return this.values.containsKey("FRESH_WATER_LEVEL")
                || this.values.containsKey("WASTE_WATER_LEVEL")
                || this.values.containsKey("WATER_HEATER_MEASURED_TEMPERATURE")
                || this.values.containsKey("WATER_HEATER_TEMPERATURE");
    }

    public String getChassisId() {
        return chassisId;
    }

    public synchronized String getChassisModel() {
        return chassisModel;
    }

    public synchronized String getChassisNumber() {
        return chassisNumber;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Returns null when the driver is unknown, its config is missing, or the key is absent. For
     * example, config {"port": 8080} with valueName "port" gives "8080".
     */
    public String getDriverConfigValue(String driverName, String valueName) {
        if( !this.driverConfigs.containsKey(driverName)) {
            return null;
        }

        Object obj = null;
        MachConfigDto machConfigDTO = this.driverConfigs.get(driverName);
        if( machConfigDTO != null && machConfigDTO.getConfig() != null) {
            try {
                JsonObject cfgJsonObj = machConfigDTO.getConfig();

                if( !cfgJsonObj.has(valueName)) {
                    return null;
                }

                JsonElement jsonPrimitive = cfgJsonObj.get(valueName);

                // getAsString turns numbers and booleans into text (true becomes "true"). For a
                // nested object or JSON null it throws, and the catch below logs it and leaves obj
                // null.
                obj = jsonPrimitive.getAsString();
            } catch(Exception e) {
                Log.d(logTag, "Error extracting value for key " + valueName + " from driver config " + machConfigDTO.toString(), e);
            }
        }

        return obj != null ? obj.toString() : null;
    }

    public AppConstants.VehicleType getVehicleType() {
        return AppConstants.VehicleType.fromLabel(this.vehicleType);
    }

    /**
     * Returns the internal list itself, so it reflects later load or reset calls, and a caller's
     * changes alter this object's state.
     */
    public List<String> getDevices() {
        return devices;
    }

    public synchronized String getEngineModel() {
        return engineModel;
    }
    public JSONArray getEquipment() { return equipment; }

    /**
     * These read equipmentMap under fixed keys. getSeason here is separate from the season field
     * taken from vehicle.season.
     */
    public synchronized String getVariant(){return this.getEquipmentString("varianta");}
    public synchronized String getSeason(){return this.getEquipmentString("sezona");}
    public synchronized String getLoadValue(){return this.getEquipmentString("tehoz");}

    /**
     * Returns null when the key is absent.
     */
    public Object getEquipmentValue(String key) {
        if(this.equipmentMap == null) {return null;}

        if(this.equipmentMap.containsKey(key)) {
            return this.equipmentMap.get(key);
        }
        return null;
    }

    /**
     * Converts with toString, so Integer 3 becomes "3" and Boolean true becomes "true".
     */
    public String getEquipmentString(String key) {
        Object value = this.getEquipmentValue(key);
        if(value == null) { return null; }
        try{
            return value.toString();
        }catch (ClassCastException e){
            Log.e(logTag, "Error casting value of "+key+" to String.", e);
            return null;
        }
    }

    public synchronized String getMachId() {
        return machId;
    }
    public synchronized String getVersion() {
        return version;
    }
    public synchronized Integer getMaxPassengers() {
        return maxPassengers;
    }
    public synchronized String getOsReleaseDate() {
        return osReleaseDate;
    }
    public synchronized ReleaseChannel getReleaseType() {
        return releaseType;
    }


    /**
     * Stringifies the stored object. For example, Boolean false gives "false", and a JSON null
     * gives the text "null" from JSONObject.NULL.
     */
    public synchronized String getSetting(String key) {
        if (this.settings.containsKey(key)) {
            Object obj = this.settings.get(key);
            return obj.toString();
        }
        return null;
    }
    public synchronized Double getSuggestedTyrePressure() {
        return suggestedTyrePressure;
    }
    public synchronized Double getSuggestedTyrePressureBack() {
        return suggestedTyrePressureBack;
    }
    public synchronized Double getSuggestedTyrePressureFront() {
        return suggestedTyrePressureFront;
    }
    public Integer getVehicleLength(){ return this.vehicleLength; }
    public synchronized String getVehicleModel() {
        return this.vehicleModel;
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Pairs a short code with an Android string resource id for its display label; several codes
     * share one label, for example B14 and B6.
     */
    public enum VehicleKey {
        // Weight
        MAX_PERMISSIBLE_LOAD_KEY_1("B14", R.string.max_permissible_vehicle_weight),
        MAX_PERMISSIBLE_LOAD_KEY_2("B6", R.string.max_permissible_vehicle_weight),

        // Height & dimensions
        HEIGHT_KEY("B11", R.string.vehicle_height),
        LENGTH_WITH_HOOK_KEY("B12", R.string.vehicle_length_with_hook),
        LENGTH_KEY("B13", R.string.vehicle_length),
        WIDTH_KEY("B15", R.string.vehicle_width),

        // Wheelbase & seats
        WHEEL_BASE_DISTANCE_KEY("B18", R.string.wheel_base_distance_key),
        NUMBER_OF_SEATS_KEY("B19", R.string.number_of_seats_key),

        // Tank capacities
        ADBLUE_TANK_CAPACITY_KEY("C680", R.string.adblue_tank_capacity),
        FUEL_TANK_CAPACITY_KEY_1("C069", R.string.fuel_tank_capacity),
        FUEL_TANK_CAPACITY_KEY_2("C70", R.string.fuel_tank_capacity),
        FUEL_TANK_CAPACITY_KEY_3("C701", R.string.fuel_tank_capacity),
        FRESH_WATER_TANK_KEY("I14", R.string.fragment_vehicle_fresh_water_liters),
        WASTE_WATER_TANK_KEY_1("I11", R.string.fragment_vehicle_waste_water_liters),
        WASTE_WATER_TANK_KEY_2("I11A", R.string.fragment_vehicle_waste_water_liters),

        // Other
        INTERNAL_VEHICLE_HEIGHT_KEY("B10", R.string.vehicle_height_internal),
        MAXIMUM_AUTHORIZED_WEIGHT_KG_KEY("B4", R.string.maximum_authorized_vehicle_weight),
        MAXIMUM_TOWING_WEIGHT_KEY("B7", R.string.maximum_towing_weight);


        public final String code;
        public final int labelResId;

        VehicleKey(String code, int labelResId) {
            this.code = code;
            this.labelResId = labelResId;
        }
    }
}
