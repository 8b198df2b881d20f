package app.mpeg.ts.demux;

import app.ts.TsPacket;
import events.PlaylistEventSource;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listens for events I,e, a TS payload buffer fed into this listener
 * and handles the processing of such byte[] buffers.
 * 
 * PacketListener registered with this dispatcher will be notified for ALL TS packets received this dispatcher
 * and PacketListener objects should decide on their own which packets to pick out of all.
 */
public abstract class PacketDispatcher extends PlaylistEventSource {

    /**
     * The copy-on-write list lets dispatch iterate without locking while listeners register from
     * another thread; listeners are notified in registration order.
     */
    private CopyOnWriteArrayList<PacketListener> listeners = new CopyOnWriteArrayList<PacketListener>();


    /**
     * A listener already in the list (by equals) is not added again.
     */
    public void registerListener(PacketListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Every registered listener is asked about every packet; each one picks its packets through
     * matchesPid.
     */
    protected void dispatch(Integer pid, TsPacket packet) {
        for (PacketListener listener : listeners) {
            if (listener.matchesPid(pid)) {
                listener.handlePacket(packet);
            }
        }
    }
    public abstract void feed(byte[] packet);

}
