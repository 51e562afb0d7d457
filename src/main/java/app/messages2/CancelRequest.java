/*
 * A Command typed by SensorRecordResponse that carries one name, set once in its constructor.
 */
package app.messages2;

import app.message.Command;

import messages.SensorRecordResponse;

/**
 * The name is stored only through the constructor.
 */
public class CancelRequest extends Command<SensorRecordResponse> {
    private final String name;

    public CancelRequest(String name) {
        this.name = name;
    }
}
