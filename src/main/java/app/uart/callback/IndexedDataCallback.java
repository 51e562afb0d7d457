/*
 * Reports data with a length, or a failure, each tagged with an index.
 */
package app.uart.callback;

public interface IndexedDataCallback  {
    void onData(int index, byte[] data, int length);
    void onFailure(int index, Throwable t);
}
