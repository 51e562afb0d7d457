/*
 * Builds an encrypted command frame with CommandFramer, encodes it with FrameEncoder, splits it
 * into MTU-sized chunks, and then takes the layers apart again. The chunks are rejoined into the
 * L1 frame, whose header, length and CRC8 are checked. The L1 body then goes through
 * SecureChannel.decryptAndVerify to give the L2 frame, with its command, payload and checksum. A
 * second test flips one bit of the body and expects decryption to refuse it.
 */
package app.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.crypto.AndroidCrypto;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class FrameEncoderTest {
    private final byte[] key = "1234567890123456".getBytes();
    private final Crc8Calculator crc = new Crc8Calculator();
    /**
     * One channel and one key serve both framing and decryption, so decryptAndVerify can open what
     * buildFrame sealed.
     */
    private final SecureChannel channel = new SecureChannel(new AndroidCrypto(), key);

    private byte[] encryptedFrame(byte[] payload, int mtu, List<byte[]> chunksOut) {
        CommandFramer.Frame frame = new CommandFramer(channel, crc, key)
                .buildFrame(AppCommand.SET_DEVICE_VALUE_FOR_VALUEID, payload, (byte) 7, true);
        List<byte[]> chunks = new FrameEncoder(crc).encode(frame).split(mtu);
        chunksOut.addAll(chunks);
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (byte[] chunk : chunks) {
            // Each chunk has three header bytes and one trailing byte, so offset 3 with length
            // minus 4 keeps only its data; a 20-byte chunk gives 16 bytes.
            joined.write(chunk, 3, chunk.length - 4);
        }
        return joined.toByteArray();
    }

    @Test
    public void frameEncodesChunksAndDecodesWithItsCrc8() throws Throwable {
        byte[] payload = {0x00, 0x02, 0x00, (byte) 0xDC};
        List<byte[]> chunks = new ArrayList<>();
        byte[] l1 = encryptedFrame(payload, 20, chunks);

        // | 0x00 | seq | n | data | 0xFF | and no chunk longer than the MTU
        assertTrue(chunks.size() > 1);
        for (int i = 0; i < chunks.size(); i++) {
            byte[] chunk = chunks.get(i);
            assertTrue(chunk.length <= 20);
            assertEquals(0x00, chunk[0]);
            assertEquals(i + 1, chunk[1]);
            assertEquals(chunks.size(), chunk[2]);
            assertEquals((byte) 0xFF, chunk[chunk.length - 1]);
        }

        // | 0x01 | len | msgId | IV + AES(L2 + HMAC) | CRC8 | 0xFE |
        assertEquals(0x01, l1[0]);
        assertEquals((byte) 0xFE, l1[l1.length - 1]);
        // The two-byte big-endian length counts the whole L1 frame, header and trailer included.
        assertEquals(l1.length, ((l1[1] & 0xFF) << 8) | (l1[2] & 0xFF));
        assertEquals(7, l1[3]);
        assertEquals(crc.checksum(Arrays.copyOfRange(l1, 1, l1.length - 2)), l1[l1.length - 2]);

        // | len | msgId | appCommand | payload | CRC8 |
        byte[] l2 = channel.decryptAndVerify(Arrays.copyOfRange(l1, 4, l1.length - 2));
        // A length of 9 is the four header bytes, plus the four payload bytes, plus the CRC8 byte
        // at index 8.
        assertArrayEquals(new byte[]{0x00, 0x09, 0x07, AppCommand.SET_DEVICE_VALUE_FOR_VALUEID.code}, Arrays.copyOfRange(l2, 0, 4));
        assertArrayEquals(payload, Arrays.copyOfRange(l2, 4, 8));
        assertEquals(crc.checksum(Arrays.copyOfRange(l2, 0, 8)), l2[8]);
    }

    @Test(expected = SecureChannelException.class)
    public void corruptedBodyIsRefused() throws Throwable {
        byte[] l1 = encryptedFrame(new byte[]{0x00, 0x05, 0x01}, 182, new ArrayList<>());
        byte[] body = Arrays.copyOfRange(l1, 4, l1.length - 2);
        // Flipping the low bit of the last ciphertext byte must make decryptAndVerify throw rather
        // than return altered data.
        body[body.length - 1] ^= 0x01;
        channel.decryptAndVerify(body);
    }
}
