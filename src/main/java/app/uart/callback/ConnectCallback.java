/*
 * One boolean covers both directions: true after connecting, false after disconnecting.
 */
package app.uart.callback;

/**
 * Reports that a link was connected or disconnected.
 */
public interface ConnectCallback {
    void onConnectionChanged(boolean connected);
}
