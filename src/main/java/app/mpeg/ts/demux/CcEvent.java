package app.mpeg.ts.demux;

import events.PlaylistEvent;

/**
 * Continuity check event: start (level 1), stop (level 2) or error (level 3)
 * carrying the error count, a message and the PID of the packet.
 */
public class CcEvent extends PlaylistEvent {

    /**
     * Only errorEvent sets pid; start and stop events keep 0.
     */
    private int pid;
    private long counter;
    private String message;

    private CcEvent(PacketListener reporter, int level, long counter,
            String message) {
        super(reporter, level);
        this.counter = counter;
        this.message = message;
    }

    public static CcEvent startEvent(PacketListener reporter) {
        return new CcEvent(reporter, 1, 0, null);
    }

    /**
     * counter is the owner's running error count, including this error.
     */
    public static CcEvent errorEvent(PacketListener reporter, long counter,
            String message, int pid) {

        CcEvent e = new CcEvent(reporter, 3, counter, message);
        e.setPid(pid);
        return e;
    }

    public static CcEvent stopEvent(PacketListener reporter) {
        return new CcEvent(reporter, 2, 0, null);
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

}
