package app.ts;

import app.concurrent.PacketExecutor;
import app.mpeg.ts.demux.PacketDispatcher;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

/**
 * Reads a continuous transport stream provided in arbitrarily sized blocks (not necessarily multiple of 188 bytes) and feeds it to the packet worker.
 * Might leave bits of blocks unprocessed for the next append.
 */
public class TsBufferReader extends StreamWorkerBase {
    
    int readOffset;
    final private TsBufferTask task = new TsBufferTask(this);
    byte[] buffer = new byte[0];
    CountDownLatch latch;

    public TsBufferReader(PacketDispatcher dispatcher) {
        super(dispatcher);
    }
      
    final void schedule() {
        PacketExecutor.executor.submit(task);        
    }

    /**
     * Prepends the unread tail of the old buffer to the new block. The latch counts the whole
     * packets in the result, e.g. 100 leftover + 400 new = 500 bytes gives 2.
     */
    public synchronized void append(ByteBuffer writeBuffer) {
        
        int remainingBytes = buffer.length - readOffset;

        // The whole backing array up to capacity is copied from index 0; position and limit are
        // ignored.
        byte[] newBuffer = writeBuffer.array();
        
        byte[] nextBuffer = new byte[writeBuffer.capacity()+remainingBytes]; 

        System.arraycopy(buffer, readOffset  , nextBuffer,0                , remainingBytes);
        System.arraycopy(newBuffer,0         , nextBuffer,remainingBytes   , writeBuffer.capacity());
        
        buffer = nextBuffer;
        readOffset = 0;
        
        int packetCount = buffer.length/188;
        latch = new CountDownLatch(packetCount);
        
        schedule();
    }
    
    /**
     * Blocks until the latch reaches zero. Returns false if waiting throws, including when append
     * was never called and latch is null.
     */
    public boolean awaitCompletion() {
        boolean result = false;
        try {
            latch.await();
            result = true;
        } catch(Exception ex) {            
        }
        return result;
    }

    @Override
    public void run() {
        // Only starts the dispatcher; buffer processing runs on PacketExecutor.
        worker.start();
    }


}
