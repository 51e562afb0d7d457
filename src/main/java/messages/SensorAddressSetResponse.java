/*
 * Response answering a ListSensorsRequest with a HashSet of address strings, so each address
 * appears at most once.
 */
package messages;

import java.util.HashSet;

import app.message.Response;

import app.messages2.ListSensorsRequest;

public class SensorAddressSetResponse extends Response {
    private final HashSet<String> addresses;

    public SensorAddressSetResponse(ListSensorsRequest request, HashSet<String> addresses) {
        super(request);
        this.addresses = addresses;
    }
}
