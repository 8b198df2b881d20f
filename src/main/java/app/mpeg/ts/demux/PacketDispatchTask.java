/*
 * Last asynchronous stage: run hands one parsed packet, keyed by its PID, to the demuxer's
 * dispatch, then increments the demuxer's packet counter.
 */
package app.mpeg.ts.demux;

import app.ts.TsPacket;

/**
 * Dispatches incoming packets asynchronously
 */
class PacketDispatchTask implements Runnable {

    final TsDemultiplexerAsync demuxer;
    Integer pid;
    TsPacket packet;

    PacketDispatchTask(TsDemultiplexerAsync demuxer, Integer pid, TsPacket packet) {
        this.demuxer = demuxer;
        this.pid = pid;
        this.packet = packet;
    }

    @Override
    public void run() {
        demuxer.dispatch(this.pid, this.packet);
        demuxer.packetCount++;
    }
}
