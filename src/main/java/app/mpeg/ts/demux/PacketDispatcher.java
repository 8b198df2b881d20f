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
    private CopyOnWriteArrayList<PacketListener> listeners2 = new CopyOnWriteArrayList<PacketListener>();


    /**
     * A listener already in the list (by equals) is not added again.
     */
    public void registerListener(PacketListener listener) {
        if (!listeners2.contains(listener)) {
            listeners2.add(listener);
        }
    }

    /**
     * Every registered listener is asked about every packet; each one picks its packets through
     * matchesPid.
     */
    protected void dispatch(Integer pid, TsPacket packet) {
        for (PacketListener listener : listeners2) {
            if (listener.matchesPid(pid)) {
                listener.addListener(packet);
            }
        }
    }
    public abstract void feed(byte[] packet);

}
