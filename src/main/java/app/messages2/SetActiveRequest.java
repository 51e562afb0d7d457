/*
 * A Command typed by ReadingResponse that targets one Notification and carries an active flag.
 */
package app.messages2;

import app.message.Command;

import messages.ReadingResponse;

import notification.Notification;

/**
 * The target is set by the constructor, while the active flag is set afterwards through setActive.
 */
public class SetActiveRequest extends Command<ReadingResponse> {
    /**
     * Starts as false, so a request read before setActive is called reports inactive.
     */
    private boolean active;
    private Notification target;

    public SetActiveRequest(Notification target) {
        this.target = target;
    }

    public boolean isActive() {
        return active;
    }

    public Notification getTarget() {
        return target;
    }

    /**
     * The only way to change the flag; it may be called any number of times before the request is
     * used.
     */
    public void setActive(boolean active) {
        this.active = active;
    }
}
