/*
 * Immutable pair of a controller id and the name the user gave it, both kept exactly as passed in.
 */
package app.model;

/**
 * Row of stored_mach_names: the name the user gave a controller.
 */
public class MachName {
    private final String machId;
    private final String name;

    public MachName(String machId, String name) {
        this.machId = machId;
        this.name = name;
    }

    public String getMachId() {
        return machId;
    }

    public String getName() {
        return name;
    }
}
