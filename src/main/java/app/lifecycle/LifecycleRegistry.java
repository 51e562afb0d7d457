/*
 * Holds lifecycle listeners and sends them start, stop and destroy events, remembering the latest
 * state. A listener added later is at once sent onDestroy, onStart or onStop to match that state.
 * The destroyed flag is never cleared, so once dispatchDestroy has run, new listeners get
 * onDestroy even if dispatchStart runs again.
 */
package app.lifecycle;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import util.CollectionUtils;

class LifecycleRegistry implements LifecycleSource {
    private boolean destroyed;
    /**
     * Listeners are held weakly, so one that nothing else references drops out without a call to
     * removeListener.
     */
    private final Set<LifecycleListener> listeners = Collections.newSetFromMap(new WeakHashMap<>());
    private boolean started;

    @Override
    public void addListener(LifecycleListener listener) {
        this.listeners.add(listener);
        // Bring the new listener up to the current state.
        if (this.destroyed) {
            listener.onDestroy();
        } else if (this.started) {
            listener.onStart();
        } else {
            listener.onStop();
        }
    }

    @Override
    public void removeListener(LifecycleListener listener) {
        this.listeners.remove(listener);
    }

    void dispatchDestroy() {
        this.destroyed = true;
        for (LifecycleListener listener : CollectionUtils.snapshot(this.listeners)) {
            listener.onDestroy();
        }
    }

    void dispatchStart() {
        this.started = true;
        for (LifecycleListener listener : CollectionUtils.snapshot(this.listeners)) {
            listener.onStart();
        }
    }

    void dispatchStop() {
        this.started = false;
        for (LifecycleListener listener : CollectionUtils.snapshot(this.listeners)) {
            listener.onStop();
        }
    }
}
