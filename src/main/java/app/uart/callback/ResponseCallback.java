/*
 * Receives a response byte array through onResponse, or a Throwable through onError.
 */
package app.uart.callback;

public interface ResponseCallback {
    void onResponse(byte[] response);

    void onError(Throwable t);
}
