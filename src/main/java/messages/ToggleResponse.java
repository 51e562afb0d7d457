/*
 * Response answering a SensorCommandRequest with one enabled flag fixed at construction and read
 * through getEnabled.
 */
package messages;

import app.message.Response;

import app.messages2.SensorCommandRequest;

public class ToggleResponse extends Response {
    private final boolean enabled;

    public boolean getEnabled() {
        return this.enabled;
    }

    public ToggleResponse(SensorCommandRequest request, boolean enabled) {
        super(request);
        this.enabled = enabled;
    }
}
