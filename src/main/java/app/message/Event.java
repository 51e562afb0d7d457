/*
 * Base type for events. Each event is tagged at construction with one EventType kind, which it
 * holds in a final field.
 */
package app.message;

/**
 * Base class for all events.
 */
public abstract class Event {
    public enum EventType {
        TEST_EVENT,
        DEVICE_VALUE_CHANGED_EVENT,
        NOTIFICATION_EVENT,
        NOTIFICATION_DISMISSED_EVENT,
        DEVICE_ERROR_EVENT,
        BACKEND_CONNECTED_EVENT,
        BACKEND_MESSAGE_EVENT,
        UI_INTERACTION,
        POWER_MODE_NOTIFICATION, LOADING_MESSAGE
    }

    private final EventType type;

    public Event(final EventType type) {
        this.type = type;
    }
}
