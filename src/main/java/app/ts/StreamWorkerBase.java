/*
 * Base for stoppable stream threads that keep the PacketDispatcher they start and feed.
 */
package app.ts;

import bitstream.StoppableThread;
import app.mpeg.ts.demux.PacketDispatcher;

public abstract class StreamWorkerBase extends StoppableThread {
    
    PacketDispatcher worker;

    StreamWorkerBase(PacketDispatcher worker) {
        this.worker = worker;
    }
    
}
