/*
 * Tests the demultiplexing path from end to end. The async and threaded demultiplexers decode the
 * PAT and then the PMT and pass every packet on. PacketFeeder drops sections whose CRC does not
 * match, PatDecoder publishes no table when a section is cut short, and PmtDecoder describes a DVB
 * subtitling stream. TsBufferReader rebuilds packets from blocks cut at arbitrary points.
 * Collector registers both as a packet listener and as an event listener, so one object records
 * the packet flow and the table announcements. Executor work is awaited by submitting an empty
 * task and waiting for it.
 */
package app.mpeg.ts.demux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.concurrent.PacketExecutor;
import app.ts.TsBufferReader;
import app.ts.TsPacket;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import testsupport.Ts;

public class DemuxTest {

    /** Registers with a demultiplexer and keeps the PIDs of the packets and the DemuxEvent ids it gets. */
    private static class Collector extends PacketListener {
        /**
         * Thread-safe lists, because the threaded demultiplexer delivers from its own thread while
         * the test polls.
         */
        final List<Integer> pids = new CopyOnWriteArrayList<>();
        final List<Integer> events = new CopyOnWriteArrayList<>();

        Collector(PacketDispatcher demuxer) {
            demuxer.registerListener(this);
            demuxer.addListener(e -> events.add(e.getIndex()));
        }

        @Override
        public void handlePacket(TsPacket packet) {
            pids.add(packet.getPid());
        }

        @Override
        public boolean matchesPid(Integer pid) {
            // Takes every PID except 0x1FFF, the null packet PID.
            return pid != 0x1FFF;
        }
    }

    private static void awaitExecutor() throws Exception {
        PacketExecutor.executor.submit(() -> { }).get();
    }

    @Test
    public void asyncDemuxerDecodesAnFfmpegSegmentAndDispatches() throws Exception {
        TsDemultiplexerAsync demuxer = new TsDemultiplexerAsync();
        Collector collector = new Collector(demuxer);
        byte[][] packets = Ts.packets(Ts.stub("low_0.ts"));
        for (byte[] p : packets) {
            demuxer.feed(p);
        }
        for (int i = 0; i < 3; i++) {
            awaitExecutor(); // parse, process and dispatch each take a task
        }
        // ffmpeg repeats PAT and PMT; each version is announced once, the PAT first
        assertEquals(List.of(1, 2), collector.events);
        assertEquals(packets.length, collector.pids.size());
        assertTrue(collector.pids.contains(0x100));
    }

    @Test
    public void threadedDemuxerDecodesPatAndPmt() throws Exception {
        TsDemultiplexer demuxer = new TsDemultiplexer();
        Collector collector = new Collector(demuxer);
        // Started before any feed, then stopped and interrupted at the end so that its thread does
        // not outlive the test.
        demuxer.start();
        demuxer.feed(Ts.pat(0x1000));
        demuxer.feed(Ts.pmt(0x1000));
        demuxer.feed(Ts.packet(0x101, 0, true));
        demuxer.feed(Ts.packet(0x101, 1, false)); // pushes the packet before it through the exchangers
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to five seconds for three packets, because the demultiplexer thread keeps
        // running until it is stopped.
        while (collector.pids.size() < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        demuxer.requestStop();
        demuxer.interrupt();
        assertEquals(List.of(1, 2), collector.events);
        // Delivery keeps feed order: PAT on PID 0, PMT on 0x1000, then the stream PID.
        assertEquals(List.of(0, 0x1000, 0x101), collector.pids.subList(0, 3));
    }

    @Test
    public void sectionsWithAWrongCrcAreRejected() throws Exception {
        PacketFeeder feeder = new PacketFeeder();
        List<Integer> events = new Collector(feeder).events;
        byte[] pat = Ts.pat(0x1000);
        pat[4 + 13]++; // last CRC byte
        feeder.feed(pat);
        // The corrupted PAT is dropped without an event.
        assertEquals(List.of(), events);
        feeder.feed(Ts.pat(0x1000));
        byte[] pmt = Ts.pmt(0x1000);
        // A corrupted PMT also gives no event, so after the good PAT only 1 is listed.
        pmt[4 + 29]++;
        feeder.feed(pmt);
        assertEquals(List.of(1), events);
        feeder.feed(Ts.pmt(0x1000));
        // The intact PMT is then announced as event 2.
        assertEquals(List.of(1, 2), events);
    }

    @Test
    public void patWithATruncatedSectionIsRejected() {
        PatDecoder decoder = new PatDecoder();
        List<Object> tables = new CopyOnWriteArrayList<>();
        // Records each table the decoder completes.
        decoder.addObserver((o, arg) -> tables.add(decoder.getTable()));
        // section 0 of 2 announces 200 bytes; the packet with its rest is lost
        decoder.parsePayload(java.util.Arrays.copyOfRange(Ts.packet(0, 0, true, 0, 0x00, 0xB0, 200, 0, 1, 0xC1, 0, 1), 4, 188));
        // Section 1 of the same table, whose section 0 never completed, so no table may be
        // published.
        byte[] last = Ts.packet(0, 2, true, Ts.section(0x00, 0xB0, 13, 0, 1, 0xC1, 1, 1, 0, 1, 0xF0, 0x00));
        decoder.parsePayload(java.util.Arrays.copyOfRange(last, 4, 188));
        assertEquals(List.of(), tables);
    }

    @Test
    public void pmtWithSubtitlingDescriptorYieldsItsService() {
        PmtDecoder decoder = new PmtDecoder(1, 0x1000);
        byte[] pmt = Ts.pmt(0x1000);
        decoder.handlePayloadStart(java.util.Arrays.copyOfRange(pmt, 4, 188));
        assertTrue(decoder.toString(), decoder.toString().contains(
                "PID=257(eng,DVB subtitles (normal) with no monitor aspect ratio criticality)"));
    }

    @Test(timeout = 10000)
    public void bufferReaderDeliversPacketsFromOddBlocks() throws Exception {
        // Three stray bytes come before five packets, so the stream starts out of sync.
        byte[] stream = new byte[3 + 5 * 188];
        for (int i = 0; i < 5; i++) {
            System.arraycopy(Ts.packet(0x100, i, false), 0, stream, 3 + i * 188, 188);
        }
        PacketFeeder feeder = new PacketFeeder();
        Collector collector = new Collector(feeder);
        ImmediateContinuityChecker checker = new ImmediateContinuityChecker();
        feeder.registerListener(checker);
        TsBufferReader reader = new TsBufferReader(feeder);
        // The cuts 0-100, 100-600 and 600-end split packets mid-way; packet 0 alone spans bytes 3
        // to 190, so the reader must carry partial packets across blocks.
        int[] cuts = {0, 100, 600, stream.length};
        for (int i = 1; i < cuts.length; i++) {
            reader.append(ByteBuffer.wrap(java.util.Arrays.copyOfRange(stream, cuts[i - 1], cuts[i])));
            // Each block is finished before the next is appended.
            assertTrue(reader.awaitCompletion());
        }
        awaitExecutor();
        // garbage skipped; the last packet waits for a sync byte after it
        assertEquals(4, collector.pids.size());
        // The four delivered counters 0 to 3 are consecutive, so there are no continuity errors.
        assertEquals(0, checker.getErrorCount());
    }
}
