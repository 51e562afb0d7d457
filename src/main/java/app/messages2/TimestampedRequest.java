/*
 * A Command typed by SilencedResponse that carries a label string and a long timestamp.
 */
package app.messages2;

import app.message.Command;

import messages.SilencedResponse;

/**
 * Both values are fixed at construction and read through their getters.
 */
public class TimestampedRequest extends Command<SilencedResponse> {

    private final long timestamp;
    private final String label;

    /**
     * The label comes first and the timestamp second, even though the fields are declared in the
     * other order.
     */
    public TimestampedRequest(String label, long timestamp) {
        this.label = label;
        this.timestamp = timestamp;
    }

    public String getLabel() {
        return label;
    }


    public long getTimestamp() {
        return timestamp;
    }

}
