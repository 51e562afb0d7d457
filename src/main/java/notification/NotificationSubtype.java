/*
 * A single-constant enum whose text form is its constant name, with a case-insensitive lookup.
 */
package notification;

/**
 * The subkind of a controller notification, with the text the controller and the database use.
 */
public enum NotificationSubtype {
    NOTIFICATION_SUBTYPE_DEVERR;

    public String getValue() {
        return name();
    }

    /**
     * The subtype of the given text, in any case; null when there is none.
     */
    public static NotificationSubtype fromValue(String value) {
        for (NotificationSubtype subtype : values()) {
            // equalsIgnoreCase returns false for null, so a null value falls through to the null
            // result.
            if (subtype.name().equalsIgnoreCase(value)) {
                return subtype;
            }
        }
        return null;
    }
}
