/*
 * A generic callback for one event type, used as the listener type of EventDispatcher.
 */
package events;

/**
 * Receives the events of one kind.
 */
public interface Listener<E> {
    void onEvent(E event);
}
