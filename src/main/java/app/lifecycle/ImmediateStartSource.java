/*
 * Starts each listener at once when it is added; it keeps no listeners, so removal does nothing.
 */
package app.lifecycle;

class ImmediateStartSource implements LifecycleSource {
    @Override
    public void addListener(LifecycleListener listener) {
        listener.onStart();
    }

    @Override
    public void removeListener(LifecycleListener listener) {
    }
}
