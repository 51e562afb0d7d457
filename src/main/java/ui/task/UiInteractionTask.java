/*
 * An event of type UI_INTERACTION that carries a ConfigMap given at construction.
 */
package ui.task;

import config.ConfigMap;
import app.message.Event;

public class UiInteractionTask extends Event {
    private ConfigMap listener;

    public UiInteractionTask(ConfigMap listener) {
        super(EventType.UI_INTERACTION);
        this.listener = listener;
    }
}
