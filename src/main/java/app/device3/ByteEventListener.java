/*
 * Callback that a Transport's setListener takes, receiving raw byte events and errors flagged
 * fatal or not.
 */
package app.device3;

public interface ByteEventListener {
    void onEvent(String event, byte[] bytes);
    void onError(Throwable throwable, boolean isFatal);
}
