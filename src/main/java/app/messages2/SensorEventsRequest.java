/*
 * Immutable command holding a from and a to bound as longs; StorageControllerImpl passes both
 * unchanged to the store's range query.
 */
package app.messages2;

import app.message.Command;
import messages.SensorEventsResponse;

/**
 * Command expecting a SensorEventsResponse with the stored notifications between from and to.
 */
public class SensorEventsRequest extends Command<SensorEventsResponse> {
    private final long from;
    private final long to;

    public SensorEventsRequest(long from, long to) {
        this.from = from;
        this.to = to;
    }

    public long getFrom() {
        return from;
    }

    public long getTo() {
        return to;
    }
}
