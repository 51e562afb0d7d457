/*
 * Passes a named message and its response bytes to one handler.
 */
package app.uart.callback;

public interface NamedDataCallback {
    void onMessage(String messageName, byte[] responseBytes);
}
