/*
 * Takes each command together with the Callback that carries its Response back.
 */
package events;

import app.callback2.Callback;
import app.message.Command;
import app.message.Response;

/**
 * Receives the commands that a device issues.
 */
public interface CommandListener {
    void onCommand(Command command, Callback<Response> callback);
}
