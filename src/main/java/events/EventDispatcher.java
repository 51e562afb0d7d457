/*
 * Fans out events of one type. Listeners register in a copy-on-write set, and dispatch calls each
 * of them in turn, catching and logging any exception a listener throws.
 */
package events;

import logging3.Logger2;
import logging3.LoggerFactory;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Delivers each event, on the caller's thread, to every listener; one that throws is logged and
 * does not stop the others.
 */
public class EventDispatcher<E, L extends Listener<E>> {

    /**
     * Copy-on-write: a listener added twice is called once, and changes made during a dispatch
     * take effect from the next event.
     */
    private final Set<L> listeners = new CopyOnWriteArraySet<>();
    private final Logger2 logger;

    public EventDispatcher(LoggerFactory loggerFactory) {
        this.logger = loggerFactory.getLogger(EventDispatcher.class);
    }

    public void addListener(L listener) {
        listeners.add(listener);
    }

    public void removeListener(L listener) {
        listeners.remove(listener);
    }

    public void removeAllListeners() {
        listeners.clear();
    }

    public void dispatch(E event) {
        for (L listener : listeners) {
            try {
                listener.onEvent(event);
            } catch (Exception e) {
                logger.error("Listener failed on " + event, e);
            }
        }
    }
}
