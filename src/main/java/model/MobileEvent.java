/*
 * A plain holder for one usage event: final timestamp, user, controller and type fields, plus a
 * public mutable id.
 */
package model;

/**
 * Row of mobile_events: something the app reports about its own use, queued until the upload
 * succeeds. id is 0 until the row has been read back from the table.
 */
public class MobileEvent {

    /**
     * Stored by name() in the event_type column.
     */
    public enum EventType {
        CONNECTION_TYPE,
        SCREEN
    }

    /**
     * Public, so code outside the class can assign it; it defaults to 0.
     */
    public long id;
    private final long timestamp;
    private final String userId;
    private final String machId;
    /**
     * Kept as text rather than as EventType, e.g. EventType.SCREEN.name() gives SCREEN.
     */
    private final String eventType;
    private final String value;

    public MobileEvent(long timestamp, String userId, String machId, String eventType, String value) {
        this.timestamp = timestamp;
        this.userId = userId;
        this.machId = machId;
        this.eventType = eventType;
        this.value = value;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getUserId() {
        return userId;
    }

    public String getMachId() {
        return machId;
    }

    public String getEventType() {
        return eventType;
    }

    public String getValue() {
        return value;
    }
}
