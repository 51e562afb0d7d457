/*
 * Checks BitUtils' frame checksum and bit-field helpers against bytes worked out by hand.
 */
package codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BitUtilsTest {

    @Test
    public void frameChecksumFoldsTheSumAndAddsTheVoltageWhenAsked() {
        // the last eight bytes 100+100+100 = 300, folded to 45; 255 - 45 = 210
        byte[] frame = {0x10, 125, (byte) 210, 100, 100, 100, 0, 0, 0, 0, 0};
        assertTrue(BitUtils.verifyChecksum(frame, false));
        // The voltage flag makes byte 1 (125) join the folded sum, so the stored 210 no longer
        // matches and the same frame fails.
        assertFalse(BitUtils.verifyChecksum(frame, true));
        // with the voltage: 45 + 125 = 170; 255 - 170 = 85
        frame[2] = 85;
        assertTrue(BitUtils.verifyChecksum(frame, true));
        assertFalse(BitUtils.verifyChecksum(new byte[10], false));
    }

    @Test
    public void bitFieldsAreWrittenCappedAndReadBack() {
        // 9 does not fit three bits: it is capped to 7, at bits 2..4
        assertEquals(0x1C, BitUtils.setBits((byte) 0, 2, 3, 9));
        // Clearing two bits from bit 3 of 0xFF removes 0x08 and 0x10, that is 0x18, leaving 0xE7.
        assertEquals(0xE7, BitUtils.setBits((byte) 0xFF, 3, 2, 0));
        // 0xA5 is 1010 0101: its low three bits 101 give 5, and its top four bits 1010 give 0xA.
        assertEquals(5, BitUtils.extractLowBits((byte) 0xA5, 3));
        assertEquals(0xA, BitUtils.extractTopBits((byte) 0xA5, 4));
    }
}
