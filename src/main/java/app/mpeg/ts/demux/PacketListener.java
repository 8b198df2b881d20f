package app.mpeg.ts.demux;

import app.ts.TsPacket;
import events.PlaylistEventSource;

public abstract class PacketListener extends PlaylistEventSource {

    /**
     * Receives each packet that passed matchesPid in PacketDispatcher.dispatch.
     */
    public abstract void handlePacket(TsPacket packet);
    /**
     * Checked once per packet before handlePacket; returning true accepts every PID.
     */
    public abstract boolean matchesPid( Integer pid );
}
