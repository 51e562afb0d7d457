package app.messages;

import java.util.List;

import notifications.Notification;

/**
 * Receives a list of notifications delivered together.
 */
public interface ItemCallback {
	void onItems(List<Notification> items);
}
