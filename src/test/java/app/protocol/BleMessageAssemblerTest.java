/*
 * Splits a message into chunks with BleMessageAssembler and reassembles them on the receiving
 * side. The tests check the chunk size, the client id in byte 0, and that chunks from another
 * client or another message are refused.
 */
package app.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Random;

import org.junit.Test;

public class BleMessageAssemblerTest {

    /**
     * Seeding Random with the length means the same length always gives the same bytes, so a
     * failure repeats.
     */
    private static byte[] content(int length) {
        byte[] content = new byte[length];
        new Random(length).nextBytes(content);
        return content;
    }

    @Test
    public void messageSplitIntoChunksReassemblesOnTheOtherSide() throws Exception {
        // 500 bytes must come out as exactly three chunks, each no longer than CHUNK_SIZE and each
        // starting with client id 3.
        byte[] content = content(500);
        List<byte[]> chunks = new BleMessageAssembler((byte) 3, (short) 42, content).getChunks();
        assertEquals(3, chunks.size());
        for (byte[] chunk : chunks) {
            assertTrue(chunk.length <= BleMessageAssembler.CHUNK_SIZE);
            assertEquals(3, chunk[0]);
        }

        // The receiving side is built from the first chunk, with null as the second argument, and
        // stays incomplete until the remaining chunks are added.
        BleMessageAssembler received = new BleMessageAssembler(chunks.get(0), null);
        assertFalse(received.isComplete());
        received.addChunk(chunks.get(1));
        received.addChunk(chunks.get(2));

        assertTrue(received.isComplete());
        assertEquals(42, received.getMessageId());
        assertEquals(3, received.getClientId());
        assertArrayEquals(content, received.getContent());
    }

    @Test
    public void chunkOfAnotherClientOrMessageIsRejected() throws Exception {
        List<byte[]> mine = new BleMessageAssembler((byte) 3, (short) 42, content(300)).getChunks();
        List<byte[]> otherClient = new BleMessageAssembler((byte) 4, (short) 42, content(300)).getChunks();
        List<byte[]> otherMessage = new BleMessageAssembler((byte) 3, (short) 43, content(300)).getChunks();

        BleMessageAssembler received = new BleMessageAssembler(mine.get(0), null);
        // A chunk from client 4 raises IllegalAccessException and a chunk from message 43 raises
        // IOException. Neither disturbs the assembly, since the real second chunk still completes
        // the 300-byte message.
        assertThrows(IllegalAccessException.class, () -> received.addChunk(otherClient.get(1)));
        assertThrows(java.io.IOException.class, () -> received.addChunk(otherMessage.get(1)));
        received.addChunk(mine.get(1));
        assertTrue(received.isComplete());
    }
}
