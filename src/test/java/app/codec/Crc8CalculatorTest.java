/*
 * Checks Crc8Calculator against three fixed cases: a single set bit, an empty input that must give
 * zero, and a frame whose last byte is its own checksum, which must then check to zero.
 */
package app.codec;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Crc8CalculatorTest {

    @Test
    public void checksumFollowsPolynomialD9AndClosesTheFrame() {
        Crc8Calculator crc = new Crc8Calculator();
        // 0x01 shifted out through eight steps meets the polynomial once: 0x80 << 1 ^ 0xD9
        assertEquals((byte) 0xD9, crc.checksum(new byte[]{0x01}));
        assertEquals(0, crc.checksum(new byte[0]));
        // with no reflection and no final xor, a frame followed by its own CRC checks to zero
        byte[] frame = {0x10, 0x02, 0x7F, (byte) 0xA5, 0x00};
        frame[4] = crc.checksum(new byte[]{0x10, 0x02, 0x7F, (byte) 0xA5});
        assertEquals(0, crc.checksum(frame));
    }
}
