/*
 * First asynchronous stage: run turns one raw byte array into a TsPacket and passes it on to the
 * processing stage through the demuxer.
 */
package app.mpeg.ts.demux;

import app.ts.StreamException;
import app.ts.TsPacket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Parses raw TS packets asynchronously
 */
class PacketParseTask implements Runnable {

    final TsDemultiplexerAsync demuxer;
    byte[] rawBytes;

    PacketParseTask(TsDemultiplexerAsync demuxer, byte[] rawBytes) {
        this.demuxer = demuxer;
        this.rawBytes = rawBytes;
    }

    @Override
    public void run() {
        try {
            TsPacket packet = new TsPacket(rawBytes);
            // submitPacket only queues a PacketProcessTask.
            demuxer.submitPacket(packet);
        } catch (StreamException ex) {
            // A packet whose bytes fail to parse is logged and dropped here, so it never reaches
            // PSI decoding or dispatch.
            Logger.getLogger(TsDemultiplexerAsync.class.getName()).log(Level.WARNING, "PacketParserException when instantiating TSPacket object, reason : " + ex.getReason());
        }
    }
}
