/*
 * Both directions share the same state. The content-taking constructors fill content at once for
 * sending, and getChunks cuts it into chunks; the first-chunk constructor reads the header, then
 * addChunk and append grow content until its size equals length. append is the only size guard and
 * rejects any chunk that would overrun length, so content never exceeds length, and isComplete
 * turns true exactly when the last byte arrives. Nothing here is synchronized, and chunks carry no
 * sequence number, so they must be added from one thread in arrival order.
 */
package app.protocol;

import logging3.Logger2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * One message on the BLE link of a FULL controller, cut into chunks that each fit one GATT write
 * or notification (at most CHUNK_SIZE bytes). Every chunk starts with the client id the controller
 * gave this phone and the message id; the first chunk also carries the length of the content:
 * <pre>
 *   first chunk: clientId(1) | messageId(2, BE) | content length(4, BE) | content...
 *   next chunks: clientId(1) | messageId(2, BE) | content...
 * </pre>
 * Message id 0 marks messages nobody asked for (events, PING, PONG, DISCONNECT). A sent message
 * is built from its content; a received one from its first chunk, then addChunk until isComplete.
 */
public class BleMessageAssembler {
    /**
     * With the 3-byte header and the 4-byte length, the first chunk holds up to 175 content bytes
     * and each later chunk up to 179.
     */
    public static final int CHUNK_SIZE = 182;
    private static final int HEADER_SIZE = 3;
    private static final int LENGTH_SIZE = 4;

    public static final byte[] PING = {'P', 'I', 'N', 'G'};
    public static final byte[] PONG = {'P', 'O', 'N', 'G'};
    public static final byte[] DISCONNECT = {'D', 'I', 'S', 'C', 'O', 'N', 'N', 'E', 'C', 'T'};

    private final byte clientId;
    private final short messageId;
    private final int length;
    private final ByteArrayOutputStream content = new ByteArrayOutputStream();
    private final Logger2 logger;
    // Reply timeout in milliseconds of a sent message; null leaves the sender's default.
    private Long timestamp = null;

    public BleMessageAssembler(byte clientId, short messageId, byte[] content) {
        this(clientId, messageId, content, null);
    }

    public BleMessageAssembler(byte clientId, short messageId, byte[] content, Logger2 logger) {
        this.clientId = clientId;
        this.messageId = messageId;
        // length is the whole content size; clientId and messageId are taken as given.
        this.length = content.length;
        this.content.write(content, 0, content.length);
        this.logger = logger;
    }

    /**
     * Starts a received message from its first chunk.
     *
     * @throws IOException when the chunk is too short for the header or longer than its length
     */
    public BleMessageAssembler(byte[] firstChunk, Logger2 logger) throws IllegalAccessException, IOException {
        // 7 bytes cover the client id, message id and length; a chunk of exactly 7 starts a
        // message whose content is empty or comes only in later chunks.
        if (firstChunk.length < HEADER_SIZE + LENGTH_SIZE) {
            throw new IOException("First chunk too short: " + firstChunk.length + " bytes");
        }
        ByteBuffer buffer = ByteBuffer.wrap(firstChunk);
        this.clientId = buffer.get();
        this.messageId = buffer.getShort();
        // ByteBuffer reads big-endian by default, which matches the layout above.
        this.length = buffer.getInt();
        this.logger = logger;
        // getInt can give a negative value when the top bit is set; such a length could never be
        // completed, so it is refused here.
        if (length < 0) {
            throw new IOException("Invalid message length: " + length);
        }
        // For example, a 182-byte first chunk of a 300-byte message adds 175 bytes, leaving 125
        // for later chunks.
        append(firstChunk, HEADER_SIZE + LENGTH_SIZE);
    }

    /**
     * Appends the next chunk of a received message.
     *
     * @throws IllegalAccessException when the chunk is addressed to another client
     * @throws IOException when it belongs to another message or overruns the length
     */
    public void addChunk(byte[] chunk) throws IllegalAccessException, IOException {
        if (chunk.length < HEADER_SIZE) {
            throw new IOException("Chunk too short: " + chunk.length + " bytes");
        }
        ByteBuffer buffer = ByteBuffer.wrap(chunk);
        byte chunkClientId = buffer.get();
        short chunkMessageId = buffer.getShort();
        // A client mismatch throws IllegalAccessException, unlike the IOException for other
        // faults, so callers can tell a chunk meant for another phone apart by type.
        if (chunkClientId != clientId) {
            throw new IllegalAccessException("Chunk of client " + chunkClientId + " in a message of client " + clientId);
        }
        if (chunkMessageId != messageId) {
            throw new IOException("Chunk of message " + chunkMessageId + " in message " + messageId);
        }
        append(chunk, HEADER_SIZE);
    }

    private void append(byte[] chunk, int offset) throws IOException {
        int size = chunk.length - offset;
        // For example, with length 300 and 290 held, a 13-byte chunk adds 10 bytes and fits
        // exactly, while a 14-byte chunk throws; nothing is written when it throws.
        if (content.size() + size > length) {
            throw new IOException("Message " + messageId + " longer than its length " + length);
        }
        content.write(chunk, offset, size);
        if (logger != null) {
            logger.traceArgs("Message {}: {} of {} bytes", messageId, content.size(), length);
        }
    }

    public boolean isComplete() {
        // Already true right after the first chunk of a message whose length is 0.
        return content.size() == length;
    }

    public short getMessageId() {
        return messageId;
    }

    public byte getClientId() {
        return clientId;
    }

    public byte[] getContent() {
        // toByteArray returns a new copy on every call.
        return content.toByteArray();
    }

    /**
     * The chunks to write, in order; an empty content still makes one chunk.
     */
    public List<byte[]> getChunks() {
        byte[] bytes = content.toByteArray();
        List<byte[]> chunks = new ArrayList<>();
        int offset = 0;
        // do-while so that empty content still yields one 7-byte chunk holding only the header and
        // a length of 0.
        do {
            int header = chunks.isEmpty() ? HEADER_SIZE + LENGTH_SIZE : HEADER_SIZE;
            // For example, 400 content bytes make chunks carrying 175, 179 and 46 bytes.
            int size = Math.min(CHUNK_SIZE - header, bytes.length - offset);
            ByteBuffer chunk = ByteBuffer.allocate(header + size);
            chunk.put(clientId).putShort(messageId);
            if (chunks.isEmpty()) {
                // The length written is that of the whole content, not of this chunk.
                chunk.putInt(bytes.length);
            }
            chunk.put(bytes, offset, size);
            chunks.add(chunk.array());
            offset += size;
        } while (offset < bytes.length);
        return chunks;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    /**
     * Only stored here; using it as a reply timeout is up to the code that sends the message.
     */
    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
