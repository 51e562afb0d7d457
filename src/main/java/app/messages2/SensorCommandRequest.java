/*
 * A Command typed by ToggleResponse that names one Action from a fixed enum and may carry a
 * ConfigMap payload.
 */
package app.messages2;

import app.message.Command;

import config.ConfigMap;

import messages.ToggleResponse;

public class SensorCommandRequest extends Command<ToggleResponse> {

    private final Action action;
    private final ConfigMap payload;

    public SensorCommandRequest(Action action) {
        // Delegates with a null payload, so getPayload returns null for any request built this
        // way.
        this(action, null);
    }

    /**
     * Returns null unless the two-argument constructor was given a map.
     */
    public ConfigMap getPayload() {
        return payload;
    }

    public Action getAction() {
        return action;
    }

    /**
     * Both values are fixed here; every constructor ends up assigning action and payload through
     * this one.
     */
    public SensorCommandRequest(Action action, ConfigMap payload) {
        this.action = action;
        this.payload = payload;
    }

    /**
     * The five constants are the only actions this request can name; the trailing comma is legal
     * Java and adds nothing.
     */
    public enum Action {
        CHANGE_DEVICE_SAMPLING_RATE, SAMPLE_DEVICE_REQUEST,
        REBOOT_MACH, RESET_DEVICE_ERROR_REQUEST, CHANGE_RELEASE_TYPE_REQUEST,

    }
}
