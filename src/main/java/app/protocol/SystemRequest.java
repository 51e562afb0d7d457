/*
 * Writes a payload to one BLE characteristic and waits for notifications from the same UUID. The
 * timeout is always given explicitly. The two constructors differ only in whether an expected
 * answer length is recorded. That length decides whether one notification or several make up the
 * answer.
 */
package app.protocol;

import java.util.UUID;

/**
 * A request written straight to a BLE characteristic of the board (firmware update, flash
 * values, PIN), not through DLP. The answer comes as notifications tagged with the same UUID.
 */
public class SystemRequest extends Request {

    private final UUID uuid;
    private final byte[] payload;
    /**
     * Despite the name, this holds the expected answer length in bytes, not a sequence number.
     */
    private final Integer sequence;

    public SystemRequest(UUID characteristic, byte[] payload, long timeout) {
        super(Component.SYSTEM, Kind.INFO, timeout);
        this.uuid = characteristic;
        this.payload = payload;
        // Null here means the first notification completes the request.
        this.sequence = null;
    }

    /**
     * The answer is collected from notifications until readLength bytes have arrived.
     */
    public SystemRequest(UUID characteristic, byte[] payload, long timeout, int readLength) {
        super(Component.SYSTEM, Kind.INFO, timeout);
        this.uuid = characteristic;
        this.payload = payload;
        // For example, readLength 64 keeps the request open until 64 bytes of notifications have
        // arrived.
        this.sequence = readLength;
    }

    public UUID getUuid() {
        return uuid;
    }

    public byte[] getPayload() {
        return payload;
    }

    /**
     * Total length of the answer, or null when the first notification is the whole answer.
     */
    public Integer getSequence() {
        return sequence;
    }
}
