/*
 * Lifecycle callbacks whose start, stop and destroy handlers all do nothing.
 */
package app.lifecycle;

class NoOpLifecycleCallbacks implements LifecycleCallbacks {
    @Override
    public void onDestroy() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }
}
