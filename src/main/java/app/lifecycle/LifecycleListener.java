/*
 * Callbacks a lifecycle source sends its listeners on start, stop and destroy.
 */
package app.lifecycle;

public interface LifecycleListener {
    void onDestroy();

    void onStart();

    void onStop();
}
