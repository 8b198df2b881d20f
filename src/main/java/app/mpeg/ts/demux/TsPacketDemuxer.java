/*
 * Last thread of the threaded demultiplexer: it waits on tsPacketExchanger, offering null, for
 * each parsed packet, runs processPacket on it and counts it, until interrupted.
 */
package app.mpeg.ts.demux;

import app.ts.TsPacket;

class TsPacketDemuxer extends Thread {

    final TsDemultiplexer demuxer;

    TsPacketDemuxer(TsDemultiplexer demuxer) {
        this.demuxer = demuxer;
        super.setName("TsPacketDemuxer");
    }

    @Override
    public void run() {
        try {
            while (demuxer.isRunning()) {
                TsPacket raw = (TsPacket) demuxer.tsPacketExchanger.exchange(null);
                demuxer.processPacket( raw );
                demuxer.packetCount++;
            }
        } catch (InterruptedException ie) {
        }
    }
}
