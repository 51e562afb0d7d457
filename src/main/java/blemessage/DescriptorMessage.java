/*
 * The constructor always passes a fixed 5000 ms timeout, so getTimeout never returns null here.
 * The callback fires on the write result or after five seconds.
 */
package blemessage;

import java.util.UUID;

import app.callback2.Callback;

/**
 * Enables notifications of a characteristic by writing its CCCD. It waits for the descriptor
 * write result, so the next GATT operation does not start while the write is in flight.
 */
public class DescriptorMessage extends BleMessage {
    private static final long TIMEOUT_MILLIS = 5000L;

    public DescriptorMessage(long id, UUID serviceUuid, UUID characteristicUuid, Callback<Boolean> callback) {
        super(id, serviceUuid, characteristicUuid, TIMEOUT_MILLIS, callback);
    }
}
