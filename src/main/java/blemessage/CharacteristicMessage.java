/*
 * The constructor keeps the value array as given, without copying it, so changing the array after
 * construction changes the bytes that get written.
 */
package blemessage;

import java.util.UUID;

import app.callback2.Callback;

/**
 * Writes value to a characteristic, or reads it when value is null.
 */
public class CharacteristicMessage extends BleMessage {
    private final byte[] value;

    public CharacteristicMessage(long id, byte[] value, UUID serviceUuid, UUID characteristicUuid, Long timeout, Callback<Boolean> callback) {
        super(id, serviceUuid, characteristicUuid, timeout, callback);
        this.value = value;
    }

    public byte[] getValue() {
        return value;
    }
}
