/*
 * Wraps each raw packet in a TsPacket, passes it to processPacket and then to dispatch with its
 * PID. Bytes that fail to parse are only logged and go no further.
 */
package app.mpeg.ts.demux;

import app.ts.StreamException;
import app.ts.TsPacket;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PacketFeeder extends TsDemultiplexerAsync {

    @Override
    public void run() {        
    }

    @Override
    public void requestStop() {
        super.requestStop();
    }

    @Override
    public void feed(byte[] packet) {
        try {
            TsPacket ts = new TsPacket( packet );
            super.processPacket( ts, false );
            // Listeners are reached only after processPacket has returned for the same packet.
            super.dispatch( ts.getPid(), ts);
        } catch (StreamException e) {
            Logger.getLogger(PacketFeeder.class.getName()).log(Level.WARNING, "PacketParserException when instantiating TSPacket object, reason : " +e.getReason() );
        }
        
    }

}
