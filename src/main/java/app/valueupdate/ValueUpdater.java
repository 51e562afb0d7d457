package app.valueupdate;

import app.device3.PropertyValue;

/**
 * Handles real time UI update logic based on the status updates from the device.
 * Implementations exist for different UI elements.
 */
public interface ValueUpdater {
    /**
     * id names the changed property; newValue carries its latest reported value.
     */
    void onValueChanged(String id, PropertyValue newValue);
}
