/*
 * Reports data or a failure, each tagged with a UUID.
 */
package app.uart.callback;

import java.util.UUID;

public interface UuidDataCallback {
    void onData(UUID uuid, byte[] data);

    void onFailure(UUID uuid, Throwable t);
}
