/*
 * A Command typed by ActivationResponse that carries a list of names.
 */
package app.messages2;

import app.message.Command;

import java.util.List;

import messages.ActivationResponse;

public class FetchNamesRequest extends Command<ActivationResponse> {
    private final List<String> names;

    public FetchNamesRequest(List<String> names) {
        this.names = names;
    }

    /**
     * Returns the caller's list itself, so changes the caller makes to it afterwards are visible
     * here.
     */
    public List<String> getNames() {
        return names;
    }
}
