/*
 * Decodes PAT and PMT data like the threaded demultiplexer, but each packet passes through three
 * executor tasks instead of dedicated threads. feed submits a PacketParseTask, which builds a
 * TsPacket and calls submitPacket; the PacketProcessTask it queues runs processPacket, which
 * decodes PSI and calls queuePacket; the resulting PacketDispatchTask finally calls dispatch. The
 * PatDecoder and every PmtDecoder report back through update, which rebuilds the PMT decoders on a
 * new PAT and fires DemuxEvents. run does no work.
 */
package app.mpeg.ts.demux;

import app.concurrent.PacketExecutor;
import app.ts.TsPacket;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Asynchronous implementation of TS demuxer.
 */
public class TsDemultiplexerAsync extends PacketDispatcher implements Observer {

    /**
     * Incremented by each PacketDispatchTask after dispatch, so it counts dispatched packets only.
     */
    protected long packetCount;
    private PatDecoder patDecoder;
    /**
     * Program number to PmtDecoder, replaced wholesale on each PAT update.
     */
    private Hashtable pidToDecoder;

    public TsDemultiplexerAsync() {
        packetCount = 0;
        patDecoder = new PatDecoder();
        patDecoder.addObserver(this);
        pidToDecoder = new Hashtable();
    }

    /**
     * Called from PacketParseTask once parsing succeeds.
     */
    void submitPacket(TsPacket packet) {
        PacketExecutor.executor.submit(new PacketProcessTask(this, packet));
    }

    private void queuePacket(Integer pid, TsPacket packet) {
        PacketExecutor.executor.submit(new PacketDispatchTask(this, pid, packet));
    }

    private void submitRaw(byte[] packet) {
        PacketExecutor.executor.submit(new PacketParseTask(this, packet));
    }

    @Override
    public void requestStop() {
        super.requestStop();
    }

    /**
     * dispatch false decodes PSI without passing the packet on; PacketProcessTask always passes
     * true.
     */
    protected void processPacket(TsPacket packet, boolean dispatch) {

        int nwPid = patDecoder.getTable().getNetworkPid();
        Integer pid = packet.getPid();

        // Transport-error and null (0x1FFF) packets return before the PSI and dispatch steps, so
        // neither decoders nor listeners see them.
        if (packet.getTransportErrorIndicator() == 1) {
            Logger.getLogger(TsDemultiplexer.class.getName()).log(Level.INFO, "Discarding a TS packet due to transport_error_indicator : " + packet);
            return;
        }

        if (pid == 0x1FFF) { // NULL
            return;
        }


        if (pid == 0x0000) { // PAT
            if (packet.getScramblingControl()!=0) {
                Logger.getLogger(TsDemultiplexer.class.getName()).log(Level.WARNING, "TS packet with PSI scrambled : " + packet);
            } else {
                byte[] payload = packet.getPayload();
                // payload_unit_start set means the payload opens with a pointer field and a new
                // section; otherwise it continues the current one.
                if (packet.getPayloadUnitStart() == 1) {
                    patDecoder.parsePayload(payload);
                } else { //data arrived, with payload start not set
                    patDecoder.appendSection(payload);
                }
            }
        } else if (patDecoder.getTable().getProgramMap().containsValue(pid)) { // one of the PMTs of interest
            if (packet.getScramblingControl()!=0) {
                Logger.getLogger(TsDemultiplexer.class.getName()).log(Level.WARNING, "TS packet with PSI scrambled : " + packet);
            } else {
                byte[] payload = packet.getPayload();

                if (packet.getPayloadUnitStart() == 1) { // data arrived, with payload start set
                    // Decoders are keyed by program number, so a PMT PID is matched by scanning
                    // every decoder; each one with that PID receives the payload.
                    for (Iterator i = pidToDecoder.values().iterator(); i.hasNext();) {
                        PmtDecoder pmtDec = (PmtDecoder) i.next();
                        if (pmtDec.getPmtPid() == pid) {
                            pmtDec.handlePayloadStart(payload);
                        }
                    }
                } else { //data arrived, with payload start not set
                    for (Iterator i = pidToDecoder.values().iterator(); i.hasNext();) {
                        PmtDecoder pmtDec = (PmtDecoder) i.next();
                        if (pmtDec.getPmtPid() == pid) {
                            pmtDec.appendData(payload);
                        }
                    }
                }
            }
        } else if (nwPid > 0 && pid == nwPid) { // NIT
            // NIT, CAT and PID 0x0002 packets are only checked for scrambling and then dispatched.
            if (packet.getScramblingControl()!=0) {
                Logger.getLogger(TsDemultiplexer.class.getName()).log(Level.WARNING, "TS packet with PSI scrambled : " + packet);
            }
        } else if (pid == 0x0001) { // CA table
            if (packet.getScramblingControl()!=0) {
                Logger.getLogger(TsDemultiplexer.class.getName()).log(Level.WARNING, "TS packet with PSI scrambled : " + packet);
            }
        } else if (pid == 0x0002) { // TV table
            if (packet.getScramblingControl()!=0) {
                Logger.getLogger(TsDemultiplexer.class.getName()).log(Level.WARNING, "TS packet with PSI scrambled : " + packet);
            }
        } else if (pid < 0x0010 || pid > 0x1FFE) { // illegal pid
            // Logged but still dispatched below.
            Logger.getLogger(TsDemultiplexer.class.getName()).log(Level.WARNING, "TS packet with illegal PID : " + packet);
        }
        if (dispatch) {
            // Dispatch runs later in its own task, not in the task that decoded the PSI.
            queuePacket(pid, packet);
        }
    }

    @Override
    public void feed(byte[] packet) {
        // Returns right after submitting; parsing happens on the executor.
        submitRaw(packet);
    }

    @Override
    public void run() {
        // nothing to do, packets are processed by the executor
    }

    @Override
    public void update(Observable obs, Object obj) {
        if (obs instanceof PatDecoder) {
            // Every PmtDecoder is replaced for the new program map, so partial sections and stored
            // PMT versions are dropped.
            pidToDecoder.clear();
            Set keys = patDecoder.getTable().getProgramMap().keySet();
            for (Iterator i = keys.iterator(); i.hasNext();) {
                Integer programNumber = (Integer) i.next();
                Integer pmtPid = (Integer) patDecoder.getTable().getProgramMap().get(programNumber);
                PmtDecoder pmtDecoder = new PmtDecoder(programNumber.intValue(), pmtPid.intValue());
                pmtDecoder.addObserver(this);
                pidToDecoder.put(programNumber, pmtDecoder);
            }

            // fire out event (1 = PAT)
            super.fireEvent(new DemuxEvent(this, 1, patDecoder.getTable()));
        } else if (obs instanceof PmtDecoder) {
            // PmtDecoder notifies with its program number as an Integer.
            Integer programNumber = (Integer) obj;

            // fire out event (2 = PMT)
            super.fireEvent(new DemuxEvent(this, 2, programNumber));
        }
    }
}
