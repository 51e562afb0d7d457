/*
 * Callback that delivers a batch of notifications in one list.
 */
package app.messages;

import java.util.List;

import notification.Notification;

public interface ItemCallback {
	void onItems(List<Notification> items);
}
