/*
 * Immutable event of type DEVICE_ERROR_EVENT naming the device and value that failed, with the
 * names and notification type to show; listeners read it only through the getters.
 */
package app.event;

import app.config.ValueConfigs.ValueId;
import app.message.Event;
import notification.NotificationType;

import java.util.List;

/**
 * An error that a device reports about one of its values.
 */
public class DeviceErrorEvent extends Event {

    private final String name;
    /**
     * The caller's list is kept by reference, not copied, so later changes to it show through
     * getNames.
     */
    private final List<String> names;
    private final String deviceId;
    private final ValueId valueId;
    private final NotificationType notificationType;

    public DeviceErrorEvent(String name, List<String> names, String deviceId, ValueId valueId, NotificationType notificationType) {
        // The event type is fixed here, so every instance reports DEVICE_ERROR_EVENT.
        super(EventType.DEVICE_ERROR_EVENT);
        this.name = name;
        this.names = names;
        this.deviceId = deviceId;
        this.valueId = valueId;
        this.notificationType = notificationType;
    }

    public String getName() {
        return name;
    }

    public List<String> getNames() {
        return names;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public ValueId getValueId() {
        return valueId;
    }

    public NotificationType getNotificationType() {
        return notificationType;
    }
}
