/*
 * Five notification kinds whose text form is the constant name, looked up without regard to case.
 */
package notification;

/**
 * The kind of a controller notification. Its value is the text the controller, the backend and
 * the database use.
 */
public enum NotificationType {
    NOTIFICATION_TYPE_DEVICE_RESPONSE,
    NOTIFICATION_TYPE_DEVICE_ERROR,
    NOTIFICATION_TYPE_SYSERR,
    NOTIFICATION_TYPE_POWER_MODE,
    ALWAYS_SEND;

    public String getValue() {
        return name();
    }

    /**
     * The type of the given text, in any case; null when there is none.
     */
    public static NotificationType fromValue(String value) {
        for (NotificationType type : values()) {
            // Scans in declaration order, e.g. notification_type_syserr matches
            // NOTIFICATION_TYPE_SYSERR, while null or unknown text returns null.
            if (type.name().equalsIgnoreCase(value)) {
                return type;
            }
        }
        return null;
    }
}
