/*
 * A Command typed by SensorAckResponse that carries one name, fixed at construction.
 */
package app.messages2;

import app.message.Command;

import messages.SensorAckResponse;

/**
 * The name cannot change after construction and is read through getName.
 */
public class FindByNameRequest extends Command<SensorAckResponse> {
    private final String name;

    public FindByNameRequest(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
