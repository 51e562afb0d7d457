/*
 * Holds a row's text, an id, an optional found configuration, the selection flag and the row
 * position. Only the flag and the position can change after construction.
 */
package sensors;

import org.json.JSONObject;

/**
 * One entry of a selectable list of found sensors or devices. The selection flag lives here, not
 * in the row view, so it survives view recycling.
 */
public class DetectedSensor {

    /** Text shown in the row: the sensor's address, or the device's or group's name. */
    private final String address;
    private final String id;
    private final JSONObject json;
    /**
     * Mutable, unlike the fields above, and starts with the value the constructor received.
     */
    private boolean selected;
    /** Position of the row the entry was last bound to. */
    private int index;

    /**
     * Builds an entry without a configuration, so getJson returns null for it.
     */
    public DetectedSensor(String address, String id, boolean selected) {
        this(address, id, selected, null);
    }

    public DetectedSensor(String address, String id, boolean selected, JSONObject json) {
        this.address = address;
        this.id = id;
        this.selected = selected;
        this.json = json;
    }

    public String getAddress() {
        return address;
    }

    public String getId() {
        return id;
    }

    /** The device's configuration as it was found, or null for entries built without one. */
    public JSONObject getJson() {
        return json;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
