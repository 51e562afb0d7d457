/*
 * Response answering a SensorEventsRequest with a list of Notification objects; the final field
 * fixes the list reference, not its contents.
 */
package messages;

import java.util.List;

import app.message.Response;

import app.messages2.SensorEventsRequest;

import notification.Notification;

public class SensorEventsResponse extends Response {
    private final List<Notification> events;

    public List<Notification> getEvents() {
        return this.events;
    }

    public SensorEventsResponse(SensorEventsRequest request, List<Notification> events) {
        super(request);
        this.events = events;
    }
}
