/*
 * A callback that receives each ValueUpdate grouping a device's changed values.
 */
package events;

/**
 * Receives the value changes of a device.
 */
public interface ValueListener {
    void onValueChanged(ValueUpdate update);
}
