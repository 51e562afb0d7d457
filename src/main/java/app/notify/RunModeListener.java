/*
 * Receives the new RunMode each time a caller reports a mode change.
 */
package app.notify;

public interface RunModeListener {

    void onModeChanged(RunMode newMode);
}
