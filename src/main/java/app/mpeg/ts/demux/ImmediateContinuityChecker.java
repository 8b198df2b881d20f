package app.mpeg.ts.demux;

import app.ts.TsPacket;

/**
 * The same as ContinuityChecker only that the processing is done on the same thread 
 * that receives and processes TS packets.
 */
public class ImmediateContinuityChecker extends ContinuityChecker {
    
    @Override
    public void run() {
        super.fireEvent( CcEvent.startEvent(this));
    }

    @Override
    public void requestStop() {
        super.fireEvent( CcEvent.stopEvent(this));
    }

    /**
     * The check runs on the caller's thread, so packets are checked strictly in arrival order.
     */
    @Override
    public void handlePacket(TsPacket packet) {
     
       (new ContinuityTask(this, packet)).run();   
    }
}
