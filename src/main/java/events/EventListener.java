/*
 * A single-method callback that receives each DeviceErrorEvent a device reports.
 */
package events;

import app.event.DeviceErrorEvent;

/**
 * Receives the error events of a device.
 */
public interface EventListener {
    void onEvent(DeviceErrorEvent event);
}
