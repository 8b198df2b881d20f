/*
 * Tests TsPacket header parsing, how the adaptation field moves or removes the payload, and the
 * rejection of malformed packets. It also tests that both bit readers read the most significant
 * bit first and reject widths out of range and reads past the end.
 */
package app.ts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import bitstream.BitReaderException;
import bitstream.BooleanBitReader;
import bitstream.ByteBitReader;

import org.junit.Test;
import testsupport.Ts;

public class TsPacketTest {

    @Test
    public void headerFieldsAndPayload() throws Exception {
        byte[] raw = Ts.packet(0x1ABC, 9, true, 1, 2, 3);
        raw[3] |= 0x80; // scrambling control 2
        TsPacket p = new TsPacket(raw);
        assertEquals(0x1ABC, p.getPid());
        assertEquals(1, p.getPayloadUnitStart());
        assertEquals(0, p.getTransportErrorIndicator());
        assertEquals(2, p.getScramblingControl());
        assertEquals(1, p.getAdaptationFieldControl());
        assertEquals(9, p.getContinuityCounter());
        // With no adaptation field, the payload is all 184 bytes after the header.
        assertEquals(184, p.getPayload().length);
        assertEquals(3, p.getPayload()[2]);
        // -1 means there is no adaptation field to hold a PCR flag.
        assertEquals(-1, p.getPcrFlag());
    }

    @Test
    public void adaptationFieldWithPcrMovesThePayload() throws Exception {
        // adaptation_field_control 3, length 7: flags (discontinuity + PCR) and 6 PCR bytes.
        byte[] raw = Ts.packet(0x100, 0, false, 7, 0x90, 1, 2, 3, 4, 5, 6, 42);
        raw[3] = 0x30;
        TsPacket p = new TsPacket(raw);
        assertEquals(1, p.getPcrFlag());
        assertEquals(0, p.getOpcrFlag());
        assertEquals(1, p.getDiscontinuityIndicator());
        // 176 is 184 minus the length byte and the 7 adaptation bytes, so 42 is the first payload
        // byte.
        assertEquals(176, p.getPayload().length);
        assertEquals(42, p.getPayload()[0]);

        // adaptation field only: no payload
        raw = Ts.packet(0x100, 0, false, 183, 0);
        // Control 2 with length 183: the length byte plus 183 bytes fill all 184 bytes after the
        // header.
        raw[3] = 0x20;
        assertNull(new TsPacket(raw).getPayload());
    }

    @Test
    public void malformedPacketsAreRejected() {
        // With control 3 the adaptation length may be at most 182, so 183 is rejected.
        byte[] adaptationTooLong = Ts.packet(0x100, 0, false, 183, 0);
        adaptationTooLong[3] = 0x30;
        // Control 2 requires a length of 183, so 100 is rejected.
        byte[] adaptationOnlyShort = Ts.packet(0x100, 0, false, 100);
        adaptationOnlyShort[3] = 0x20;
        byte[] noSync = Ts.packet(0x100, 0, false);
        // 0x46 takes the place of the 0x47 sync byte.
        noSync[0] = 0x46;
        // A 187-byte array is one byte short of a packet.
        for (byte[] raw : new byte[][] {new byte[187], noSync, adaptationTooLong, adaptationOnlyShort}) {
            try {
                new TsPacket(raw);
                fail();
            } catch (StreamException expected) {
            }
        }
    }

    @Test
    public void bitReadersReadMostSignificantBitFirst() throws Exception {
        byte[] data = {(byte) 0xA5, 0x0F, (byte) 0x80, 0, 0, 1};
        BooleanBitReader bools = new BooleanBitReader(data);
        ByteBitReader bytes = new ByteBitReader(data);
        assertEquals(1, bools.readBit());
        assertEquals(1, bytes.readBit());
        // After the first bit of 0xA5, the next 15 bits are 0100101 and then 00001111, which is
        // 0x250F.
        assertEquals(0x250F, bools.readBits(15));
        assertEquals(0x250F, bytes.readBits(15));
        // The last four bytes read as the long 0x80000001, so the top bit does not make the value
        // negative.
        assertEquals(0x80000001L, bools.readLong(32));
        assertEquals(0x80000001L, bytes.readLong(32));
        try {
            // All 48 bits have been read, so one more bit fails.
            bytes.readBits(1);
            fail();
        } catch (BitReaderException expected) {
        }
        ByteBitReader fresh = new ByteBitReader(new byte[] {(byte) 0xFF});
        // Widths 0 and 33 are out of range, and 9 is more bits than the single byte holds.
        for (int bad : new int[] {0, 33, 9}) {
            try {
                fresh.readBits(bad);
                fail();
            } catch (BitReaderException expected) {
            }
        }
        // failed reads consume nothing
        assertEquals(0xFF, fresh.readBits(8));
    }
}
