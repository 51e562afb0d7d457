/*
 * Enumerates the four hibernation modes a device can report.
 */
package app.device.state;

public enum HibernationMode {
    ALWAYS_ON,
    WAITING_HIBERNATION,
    ACTIVE_HIBERNATION,
    SHUTDOWN
}
