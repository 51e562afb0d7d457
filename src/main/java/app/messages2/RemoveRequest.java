/*
 * A Command typed by HistoryResponse that carries one name, set once in its constructor.
 */
package app.messages2;

import app.message.Command;

import messages.HistoryResponse;

/**
 * The name is stored only through the constructor.
 */
public class RemoveRequest extends Command<HistoryResponse> {
    private final String name;

    public RemoveRequest(String name) {
        this.name = name;
    }
}
