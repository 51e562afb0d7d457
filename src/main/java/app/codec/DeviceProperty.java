/*
 * Pairs each device property with a one-byte code and a text name, and resolves either one back to
 * the constant, giving null when nothing matches.
 */
package app.codec;

public enum DeviceProperty {
    TYPE((byte) 0x01, "type"),
    MODEL((byte) 0x02, "model"),
    FIRMWARE_VERSION((byte) 0x03, "firmwareVersion"),
    DEVICE_VERSION((byte) 0x04, "deviceVersion"),
    LIN((byte) 0x05, "lin"),
    CONTAINS_((byte) 0x06, "contains_"),
    NAD((byte) 0x07, "nad");


    public final byte code;
    public final String name;

    DeviceProperty(byte code, String name) {
        this.code = code;
        this.name = name;
    }

    public static DeviceProperty fromCode(byte code) {
        for (DeviceProperty deviceProperty : values()) {
            if (deviceProperty.code == code) {
                return deviceProperty;
            }
        }
        return null;
    }

    /**
     * The name match ignores case, but any name that begins with lower-case "contains_" maps to
     * CONTAINS_ on the first pass, so "contains_x" gives CONTAINS_. A null name gives null.
     */
    public static DeviceProperty fromName(String name) {
        for (DeviceProperty deviceProperty : values()) {
            if (deviceProperty.name.equalsIgnoreCase(name)) {
                return deviceProperty;
            }
            if (name != null && name.startsWith("contains_")) {
                return CONTAINS_;
            }
        }
        return null;
    }
}
