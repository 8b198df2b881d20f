/*
 * Moves a TsBufferReader through its buffer one step per run, holding the reader's lock. A step
 * either resyncs on the 0x47 sync byte, passes one complete 188-byte packet to the dispatcher, or
 * drops a packet whose successor lacks a sync byte. Each run resubmits itself to the shared
 * single-thread executor while the latch count is nonzero and then counts the latch down, so an
 * append with N packets gives N+1 runs.
 */
package app.ts;

import java.util.logging.Level;
import java.util.logging.Logger;

class TsBufferTask implements Runnable {
    
    final TsBufferReader reader;

    TsBufferTask(TsBufferReader reader) {
        this.reader = reader;
    }

    @Override
    public void run() {
        int bytesShifted = 0;
        synchronized(reader) {
            // More than 188 bytes must remain because the byte at readOffset+188 is inspected, so
            // the last packet in the buffer waits for the next append.
            if(reader.buffer.length - reader.readOffset > 188) {
                // is there a packet there ?
                if( reader.buffer[reader.readOffset] != 0x47 ) {
                    // find the next 0x47
                    for(int i=0;i<188;i++) {
                        bytesShifted++;
                        reader.readOffset++;
                        if(reader.buffer[reader.readOffset]==0x47) break;
                    }
                    Logger.getLogger(TsBufferReader.class.getName()).log(java.util.logging.Level.WARNING,"Cropping TS transfer buffer for "+bytesShifted+" bytes due to absence of sync byte.");
                } else {
                    // check at the end
                    int np = reader.readOffset+188;
                    if(reader.buffer[np] == 0x47) {
                        byte[] ts = new byte[188];
                        System.arraycopy(reader.buffer, reader.readOffset, ts,0,188);
                        reader.readOffset = np;
                        reader.worker.feed(ts);
                    } else {
                        // crop one packet
                        reader.readOffset = np;
                        Logger.getLogger(TsBufferReader.class.getName()).log(Level.WARNING,"Cropping 1 potential TS packet (188 bytes), since it starts but does not end with sync byte.");
                        
                    }                    
                }
            }
            if(reader.latch.getCount()>0) reader.schedule();
            reader.latch.countDown();
        }
    }
    
}
