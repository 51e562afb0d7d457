/*
 * Enumerates five power modes, including sleep, hibernation and charging.
 */
package app.device.state;

public enum PowerMode {
    ON,
    SLEEP,
    HIBERNATION,
    CHARGING,
    SHUTDOWN
}
