package app.model;

/**
 * Mutable record of a device's name, address and type strings. The name is fixed at construction,
 * while address and type can be replaced later through setters.
 */
public class DeviceInfo {
    private String name;
    private String address;
    private String type;

    public DeviceInfo(String name, String address, String type) {
        this.name = name;
        this.address = address;
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public void setType(String type) {
        this.type = type;
    }
}
