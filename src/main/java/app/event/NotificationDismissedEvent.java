/*
 * Wraps dismissed notifications in an event of type NOTIFICATION_DISMISSED_EVENT, storing the
 * collection by reference.
 */
package app.event;

import app.message.Event;
import notification.Notification;

import java.util.Collection;

public class NotificationDismissedEvent extends Event {
    private final Collection<Notification> notifications;

    public NotificationDismissedEvent(Collection<Notification> notifications) {
        super(EventType.NOTIFICATION_DISMISSED_EVENT);
        this.notifications = notifications;
    }
}
