package app.mpeg.ts.demux;

import app.ts.TsPacket;
import app.concurrent.PacketExecutor;

import java.util.HashMap;
import java.util.Map;

/**
 * Stream analyzer is responsible for analyzing a stream of TS packets.
 * This one checks the continuity counters of the received TS packets.
 */
public class ContinuityChecker extends PacketListener {

    long errorCount = 0;
    /**
     * Last packet seen per PID, keyed by Integer PID; ContinuityTask reads and replaces entries.
     */
    Map lastPackets = new HashMap<Integer, TsPacket>();
    /**
     * Each packet becomes its own ContinuityTask on the shared executor, so checking happens off
     * the receiving thread.
     */
    private void submitCheck(TsPacket packet) {
         
        //Put this task into tread pool queue, so data gets procesed concurently
        PacketExecutor.executor.submit( new ContinuityTask(this, packet) );
        
    }



    /**
     * The stop event is queued behind the pending checks, so it comes after their error events.
     */
    @Override
    public void requestStop() {
        PacketExecutor.executor.submit(() -> super.fireEvent(CcEvent.stopEvent(this)));
    }


    @Override
    public void handlePacket(TsPacket packet) {
        submitCheck(packet);

    }

    @Override
    public boolean matchesPid(Integer pid) {
        // Accepts every PID; counters are tracked separately per PID in lastPackets.
        return true;
    }

    public long getErrorCount() {
        return errorCount;
    }

    @Override
    public void run() {
        super.fireEvent(CcEvent.startEvent(this));
    }
}
