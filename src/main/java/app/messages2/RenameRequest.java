/*
 * A Command typed by SensorPayloadResponse that carries one name, fixed at construction.
 */
package app.messages2;

import app.message.Command;

import messages.SensorPayloadResponse;

/**
 * The name cannot change after construction and is read through getName.
 */
public class RenameRequest extends Command<SensorPayloadResponse> {
    private final String name;

    public RenameRequest(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
