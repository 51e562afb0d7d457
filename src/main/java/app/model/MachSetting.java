/*
 * Immutable row for one controller setting; name and value are plain strings, so turning the value
 * into any other type is up to the code that reads it.
 */
package app.model;

/**
 * Row of stored_mach_settings: one named setting of a controller. The name is stored in the key
 * column.
 */
public class MachSetting {
    private final String machId;
    private final String name;
    private final String value;

    public MachSetting(String machId, String name, String value) {
        this.machId = machId;
        this.name = name;
        this.value = value;
    }

    public String getMachId() {
        return machId;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
