/*
 * Holds one controller notification. Type, subtype, keys, parameter lists and metadata are final
 * and held by reference, while id and timestamp are boxed Longs that can be set later. The three
 * constructors chain downward. Without a timestamp, the current wall-clock time in milliseconds is
 * used, and without an id, the id stays null.
 */
package notification;

import config.ConfigMap;

import java.util.List;

/**
 * A notification of the controller: a title and a message, each a text key with its parameters.
 */
public class Notification {

    /**
     * Null until setId is called when the notification was built without one; setId takes a
     * primitive, so it cannot reset the id to null.
     */
    private Long id;
    /**
     * Boxed, so the full constructor accepts null; the shorter constructors always fill it.
     */
    private Long timestamp;
    private final NotificationType type;
    private final NotificationSubtype subtype;
    private final String titleKey;
    /**
     * Held as given, not copied, so changes to the caller's list show here; the same holds for
     * messageParams and metadata.
     */
    private final List<String> titleParams;
    private final String messageKey;
    private final List<String> messageParams;
    private final ConfigMap metadata;

    public Notification(Long id, Long timestamp, NotificationType type, NotificationSubtype subtype, String titleKey,
                        List<String> titleParams, String messageKey, List<String> messageParams, ConfigMap metadata) {
        this.id = id;
        this.timestamp = timestamp;
        this.type = type;
        this.subtype = subtype;
        this.titleKey = titleKey;
        this.titleParams = titleParams;
        this.messageKey = messageKey;
        this.messageParams = messageParams;
        this.metadata = metadata;
    }

    public Notification(long timestamp, NotificationType type, NotificationSubtype subtype, String titleKey,
                        List<String> titleParams, String messageKey, List<String> messageParams, ConfigMap metadata) {
        this(null, timestamp, type, subtype, titleKey, titleParams, messageKey, messageParams, metadata);
    }

    public Notification(NotificationType type, NotificationSubtype subtype, String titleKey,
                        List<String> titleParams, String messageKey, List<String> messageParams, ConfigMap metadata) {
        this(System.currentTimeMillis(), type, subtype, titleKey, titleParams, messageKey, messageParams, metadata);
    }

    public Long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public NotificationType getType() {
        return type;
    }

    public NotificationSubtype getSubtype() {
        return subtype;
    }

    public String getTitleKey() {
        return titleKey;
    }

    public List<String> getTitleParams() {
        return titleParams;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public List<String> getMessageParams() {
        return messageParams;
    }

    public ConfigMap getMetadata() {
        return metadata;
    }
}
