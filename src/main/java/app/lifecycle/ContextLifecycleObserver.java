/*
 * Ties a listener's registration with the LifecycleManager to lifecycle events: onStart registers
 * it and onStop unregisters it, each time looking the manager up by the application context.
 * onDestroy does nothing, so registration is left as it is.
 */
package app.lifecycle;

import android.content.Context;

final class ContextLifecycleObserver implements LifecycleCallbacks {
    private final Context appContext;
    final LifecycleCallbacks.LifecycleObserver listener;

    ContextLifecycleObserver(Context context, LifecycleCallbacks.LifecycleObserver listener) {
        // Keeps the application context rather than the one passed in, so this object does not
        // hold a shorter-lived context.
        appContext = context.getApplicationContext();
        this.listener = listener;
    }

    private void register() {
        LifecycleManager.getInstance(appContext).register(listener);
    }

    private void unregister() {
        LifecycleManager.getInstance(appContext).unregister(listener);
    }

    @Override
    public void onStart() {
        register();
    }

    @Override
    public void onStop() {
        unregister();
    }

    @Override
    public void onDestroy() {
    }
}
