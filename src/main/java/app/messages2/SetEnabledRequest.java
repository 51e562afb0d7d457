/*
 * A Command typed by SensorInfoResponse that carries one boolean enabled flag, fixed at
 * construction.
 */
package app.messages2;

import app.message.Command;

import messages.SensorInfoResponse;

/**
 * The flag cannot change after construction and is read through isEnabled.
 */
public class SetEnabledRequest extends Command<SensorInfoResponse> {
    private final boolean enabled;

    public SetEnabledRequest(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
