/*
 * A Runnable that can be bound to a MainActivity and shut down.
 */
package app.shell;

import com.misarex.app.ui.activity.MainActivity;

public interface ActivityBinder extends Runnable {
    void bind(MainActivity activity);

    void shutdown();
}
