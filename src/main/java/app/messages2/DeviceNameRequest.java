/*
 * A Command typed by SensorBatchResponse that carries one name, fixed at construction.
 */
package app.messages2;

import app.message.Command;

import messages.SensorBatchResponse;

/**
 * The name cannot change after construction and is read through getName.
 */
public class DeviceNameRequest extends Command<SensorBatchResponse> {
    private final String name;

    public DeviceNameRequest(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
