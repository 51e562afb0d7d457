/*
 * Response with no payload, built from a MultiResultEvent that is passed to Response.
 */
package messages;

import app.message.Response;

import app.messages2.MultiResultEvent;

public class EmptyResponse extends Response {
    public EmptyResponse(MultiResultEvent event) {
        super(event);
    }
}
