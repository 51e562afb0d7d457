/*
 * A Command typed by ConfirmResponse that carries one name, fixed at construction.
 */
package app.messages2;

import app.message.Command;

import messages.ConfirmResponse;

/**
 * The name cannot change after construction and is read through getName.
 */
public class SelectRequest extends Command<ConfirmResponse> {
    private final String name;

    public SelectRequest(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
