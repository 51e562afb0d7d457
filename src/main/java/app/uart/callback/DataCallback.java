/*
 * Receives one block of raw bytes through a single onData call.
 */
package app.uart.callback;

public interface DataCallback {
    void onData(byte[] data);
}
