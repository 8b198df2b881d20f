/*
 * Parsing thread of the threaded demultiplexer: takes raw bytes from the run loop via
 * rawPacketExchanger and hands each parsed TsPacket to TsPacketDemuxer via tsPacketExchanger.
 */
package app.mpeg.ts.demux;

import app.ts.StreamException;
import app.ts.TsPacket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This thread creates TS packets to be demultiplexed.
 */
class TsPacketCreator extends Thread {

    final TsDemultiplexer demuxer;

    TsPacketCreator(TsDemultiplexer demuxer) {
        this.demuxer = demuxer;
        super.setName("TsPacketInstantiater");
    }

    @Override
    public void run() {
        final Object ping = new byte[1];
        // Allocated once with one entry per bit of a 188-byte packet (1504) and passed to every
        // TsPacket built here.
        final boolean[] allocation = new boolean[188*8];
        try {
            while (demuxer.isRunning()) {
                byte[] raw = (byte[]) demuxer.rawPacketExchanger.exchange(ping);
                try {
                    TsPacket packet = new TsPacket(raw, allocation);
                    demuxer.tsPacketExchanger.exchange(packet);
                } catch (StreamException ex) {
                    // Unparseable packets are skipped with no exchange, so TsPacketDemuxer simply
                    // keeps waiting.
                    Logger.getLogger(TsDemultiplexer.class.getName()).log(Level.WARNING, "PacketParserException when instantiating TSPacket object, reason : " + ex.getReason());
                }
            }
        } catch (InterruptedException ie) {
        }
    }
}
