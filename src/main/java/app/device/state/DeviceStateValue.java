/*
 * Maps each device state constant to the lowercase string used for it outside the code, and
 * converts back. A static map is built once from values(), and fromValue uses it to look up a
 * constant by its string. toString and matches emit or compare that same string, and fromBoolean
 * folds a flag into ON or OFF.
 */
package app.device.state;

import java.util.HashMap;
import java.util.Map;

/**
 * Supported state values
 */
public enum DeviceStateValue {
    NOT_AVAILABLE("na"),
    MPPT_BULK("mppt_bulk"),
    ABSORPTION("absorption"),
    DESULPHATION("desulphation"),
    FLOAT_CHARGE("float_charge"),

    OFF("off"),
    ON("on"),
    STANDBY("standby"),
    FAILED("failed"),
    COOL("cool"),
    FAN("fan"),
    HEAT("heat"),
    AUTO("auto"),
    DRY("dry"),
    LOW("low"),
    MID("mid"),
    FROST_PROTECTION("frost_protection"),
    HIGH("high"),
    NIGHT("night"),
    VENTILATION("ventilation"),
    GAS("gas"),
    DIESEL("diesel"),
    EL1("el1"),
    EL2("el2"),
    EL3("el3"),

    EL1_AND_GAS("el1_and_gas"),
    EL2_AND_GAS("el2_and_gas"),
    EL3_AND_GAS("el3_and_gas"),

    AC("ac"),
    DC("dc"),
    DC12V("dc12v"),
    DC24V("dc24v"),

    ONE("one"),
    TWO("two"),
    THREE("three"),
    FOUR("four"),
    FIVE("five"),

    PERFORMANCE("performance"),
    SILENT("silent"),
    ECO("eco"),
    NORMAL("normal"),

    HOT("hot"),
    BOOST("boost"),
    TURBO("turbo"),

    SAVE("save"),
    RESTORE("restore"),
    START("start"),

    EMPTY("empty"),
    FULL("full"),

    OPENED("opened"),
    CLOSED("closed"),

    UNKNOWN("unknown"),

    OPENING("opening"),
    OPEN("open"),
    CLOSING("closing"),
    STOPPED("stopped"),

    REFILL("refill"),
    NONE("none"),

    WARNING("warning"),
    ERROR("error"),

    LOW_QUALITY("low_quality"),
    MEDIUM_QUALITY("medium_quality"),
    HIGH_QUALITY("high_quality"),
    EXCELLENT_QUALITY("excellent_quality");


    // Used for easy accessing values based on their string value.
    private static Map<String, DeviceStateValue> byValue = new HashMap<>();

    // Static initializer creating the map of possible values and the enums.
    static {
        for (DeviceStateValue e : DeviceStateValue.values()) {
            // Enum constants exist before this block runs, so every constant is keyed by its
            // string, e.g. "float_charge" to FLOAT_CHARGE.
            byValue.put(e.value, e);
        }
    }

    public final String value;

    DeviceStateValue(String value) {
        this.value = value;
    }

    public static DeviceStateValue fromBoolean(boolean value) {
        return value ? ON : OFF;
    }

    public static DeviceStateValue fromValue(String value) {
        // Lookup is exact and case-sensitive, so "ON" or any unlisted string gives null rather
        // than a constant.
        return byValue.get(value);
    }

    public boolean matches(String v) {
        // Case-sensitive comparison; a null argument gives false instead of throwing.
        return value.equals(v);
    }

    @Override
    public String toString() {
        // Returns the short string, so logging or concatenation shows "on" rather than the
        // constant name ON.
        return value;
    }
}
