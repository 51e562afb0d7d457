/*
 * Event of type NOTIFICATION_EVENT carrying a list of notifications.
 */
package app.event;

import app.message.Event;
import notification.Notification;

import java.util.Arrays;
import java.util.List;

public class NotificationEvent extends Event {
    private List<Notification> notifications;

    public NotificationEvent(List<Notification> notifications) {
        super(EventType.NOTIFICATION_EVENT);
        this.notifications = notifications;
    }
    public NotificationEvent(Notification notification) {
        // Arrays.asList gives a fixed-size list, so adding to or removing from the list returned
        // by getNotifications throws.
        this(Arrays.asList(notification));
    }

    public List<Notification> getNotifications() {
        return notifications;
    }

    @Override
    public String toString() {
        return "NotificationEvent{" +
                "notifications=" + notifications +
                '}';
    }
}
