/*
 * Middle asynchronous stage: run calls processPacket with dispatching on, which decodes PAT/PMT
 * data and then queues a dispatch task.
 */
package app.mpeg.ts.demux;

import app.ts.TsPacket;

/**
 * Processes incoming packets asynchronously
 */
class PacketProcessTask implements Runnable {

    final TsDemultiplexerAsync demuxer;
    TsPacket packet;

    PacketProcessTask(TsDemultiplexerAsync demuxer, TsPacket packet) {
        this.demuxer = demuxer;
        this.packet = packet;
    }

    @Override
    public void run() {
        demuxer.processPacket(packet, true);
    }
}
