/*
 * Builds raw MPEG-TS input for tests: 188-byte packets carrying only a payload, PSI sections
 * ending in a checksum, and ready PAT and PMT packets made from them. It can also read sample
 * segments from the stubs/hls directory and split a stream back into packets. pat and pmt pass
 * their section through section and then packet, so the payload starts with a pointer field.
 */
package testsupport;

import bitstream.Crc32Util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Test helper: builds MPEG-TS packets and PSI sections, and reads the ffmpeg-made sample segments
 * of stubs/hls.
 */
public final class Ts {

    private Ts() {
    }

    /** A packet with payload only (adaptation_field_control 1), the payload padded with 0xFF. */
    public static byte[] packet(int pid, int cc, boolean unitStart, int... payload) {
        // Unused payload bytes stay 0xFF. More than 184 payload values overflow the array and
        // throw.
        byte[] p = new byte[188];
        Arrays.fill(p, (byte) 0xFF);
        p[0] = 0x47;
        // The top bits of pid share a byte with the unit start flag, so a pid above 0x1FFF would
        // set flag bits.
        p[1] = (byte) ((unitStart ? 0x40 : 0) | (pid >> 8));
        p[2] = (byte) pid;
        // A cc above 15 would spill into the adaptation_field_control bits.
        p[3] = (byte) (0x10 | cc);
        for (int i = 0; i < payload.length; i++) {
            p[4 + i] = (byte) payload[i];
        }
        return p;
    }

    /** A PSI section: the bytes given, then their CRC-32, the whole preceded by a pointer field 0. */
    public static int[] section(int... bytes) {
        long crc = Crc32Util.checksum(bytes);
        // Copying the one-element array makes a leading 0 as the pointer field, plus room for the
        // bytes and four checksum bytes.
        int[] s = Arrays.copyOf(new int[] {0}, bytes.length + 5);
        System.arraycopy(bytes, 0, s, 1, bytes.length);
        for (int i = 0; i < 4; i++) {
            // The checksum is written most significant byte first.
            s[bytes.length + 1 + i] = (int) (crc >> (24 - 8 * i)) & 0xFF;
        }
        return s;
    }

    /** A PAT packet naming program 1 with its PMT on the given PID. */
    public static byte[] pat(int pmtPid) {
        // The section length, 13, counts the nine bytes after it plus the four checksum bytes.
        return packet(0, 0, true, section(0x00, 0xB0, 13, 0, 1, 0xC1, 0, 0, 0, 1, 0xE0 | pmtPid >> 8, pmtPid & 0xFF));
    }

    /** A PMT packet for program 1: PCR on 0x100, one stream of type 0x06 with an English DVB subtitling descriptor. */
    public static byte[] pmt(int pmtPid) {
        return packet(pmtPid, 0, true, section(0x02, 0xB0, 28, 0, 1, 0xC1, 0, 0, 0xE1, 0x00, 0xF0, 0,
                0x06, 0xE1, 0x01, 0xF0, 10, 0x59, 8, 'e', 'n', 'g', 0x10, 0, 1, 0, 2));
    }

    public static byte[] stub(String name) throws IOException {
        // The path is relative to the working directory, so the stubs must sit under stubs/hls
        // there.
        return Files.readAllBytes(Paths.get("stubs", "hls", name));
    }

    /** The 188-byte packets of a stream, in order. */
    public static byte[][] packets(byte[] stream) {
        // Integer division drops an incomplete last packet. For example, 400 bytes give two
        // packets and 24 bytes are ignored.
        byte[][] packets = new byte[stream.length / 188][];
        for (int i = 0; i < packets.length; i++) {
            packets[i] = Arrays.copyOfRange(stream, i * 188, i * 188 + 188);
        }
        return packets;
    }
}
