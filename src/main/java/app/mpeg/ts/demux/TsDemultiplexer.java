/*
 * Demultiplexer that moves packets through two helper threads: run takes raw bytes from
 * packetQueue and swaps them through rawPacketExchanger to TsPacketCreator, which parses them and
 * swaps each TsPacket through tsPacketExchanger to TsPacketDemuxer, which calls processPacket.
 * processPacket feeds PAT and PMT payloads to their decoders, then dispatches the packet. Decoder
 * notifications come back through update, which rebuilds the PMT decoders and fires DemuxEvents.
 * Each Exchanger is a rendezvous, so a stage blocks until its neighbour is ready.
 */
package app.mpeg.ts.demux;

import app.ts.TsPacket;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.Exchanger;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A TS demultiplexer which decodes PAT and PMT sections and dispatches
 * TS packets by their PIDs.
 */
public class TsDemultiplexer extends PacketDispatcher implements Observer {

    /**
     * Incremented by TsPacketDemuxer after each processPacket call, discarded packets included.
     */
    protected long packetCount;
    protected LinkedBlockingQueue packetQueue;
    private PatDecoder patDecoder;
    /**
     * Program number to PmtDecoder, rebuilt from scratch on each PAT update.
     */
    private Hashtable pidToDecoder;
    Exchanger rawPacketExchanger;
    Exchanger tsPacketExchanger;

    public TsDemultiplexer() {
        super.setName("TSDemultiplexer");
        packetCount = 0;
        packetQueue = new LinkedBlockingQueue();

        patDecoder = new PatDecoder();
        patDecoder.addObserver(this);
        pidToDecoder = new Hashtable();

        rawPacketExchanger = new Exchanger();
        tsPacketExchanger = new Exchanger();
    }

    protected void processPacket(TsPacket packet) {

        int nwPid = patDecoder.getTable().getNetworkPid();
        Integer pid = packet.getPid();

        // Transport-error and null (0x1FFF) packets return before dispatch; every other packet is
        // dispatched at the end, even scrambled PSI or illegal PIDs, which are only logged.
        if (packet.getTransportErrorIndicator() == 1) {
            Logger.getLogger(TsDemultiplexer.class.getName()).log(Level.INFO, "Discarding a TS packet due to transport_error_indicator > " + packet);
            return;
        }

        if (pid == 0x1FFF) { // NULL
            return;
        }


        if (pid == 0x0000) { // PAT
            if (packet.getScramblingControl()!=0) {
                Logger.getLogger(TsDemultiplexer.class.getName()).log(Level.WARNING, "TS packet with PSI scrambled >" + packet);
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
                Logger.getLogger(TsDemultiplexer.class.getName()).log(Level.WARNING, "TS packet with PSI scrambled >" + packet);
            } else {
                byte[] payload = packet.getPayload();

                if (packet.getPayloadUnitStart() == 1) { // data arrived, with payload start set
                    // Decoders are keyed by program number, so a PMT PID is matched by scanning
                    // all of them; each decoder with that PID gets the payload.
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
            // NIT, CAT and PID 0x0002 packets are not decoded, only checked for scrambling.
            if (packet.getScramblingControl()!=0) {
                Logger.getLogger(TsDemultiplexer.class.getName()).log(Level.WARNING, "TS packet with PSI scrambled >" + packet);
            }
        } else if (pid == 0x0001) { // CA table
            if (packet.getScramblingControl()!=0) {
                Logger.getLogger(TsDemultiplexer.class.getName()).log(Level.WARNING, "TS packet with PSI scrambled >" + packet);
            }
        } else if (pid == 0x0002) { // TV table
            if (packet.getScramblingControl()!=0) {
                Logger.getLogger(TsDemultiplexer.class.getName()).log(Level.WARNING, "TS packet with PSI scrambled >" + packet);
            }
        } else if (pid < 0x0010 || pid > 0x1FFE) { // illegal pid
            // 0x0000 to 0x0002 and 0x1FFF are handled above, so this catches PIDs such as 0x0005
            // that are neither a PMT nor the network PID.
            Logger.getLogger(TsDemultiplexer.class.getName()).log(Level.WARNING, "TS packet with illegal PID >" + packet);
        }
        super.dispatch(pid, packet);
    }

    @Override
    public void feed(byte[] packet) {
        // offer on this unbounded queue does not block, so callers never wait on the helper
        // threads.
        packetQueue.offer(packet);
    }

    @Override
    public void run() {
        // start packet instantiater and demuxer and feed them
        TsPacketCreator instantiater = new TsPacketCreator(this);
        // Both helpers must be running before the loop, since each exchange blocks until its
        // partner arrives.
        instantiater.start();
        TsPacketDemuxer demuxer = new TsPacketDemuxer(this);
        demuxer.start();

        while (super.isRunning()) {
            try {
                byte[] raw = (byte[]) packetQueue.take();
                // Blocks until TsPacketCreator is ready; the dummy it returns is ignored.
                rawPacketExchanger.exchange(raw);
            } catch (InterruptedException ie) {
                // An interrupt ends the loop through requestStop, after which both helper threads are
                // interrupted.
                super.requestStop();
            } catch (Exception e) { // don't let thread die
                Logger.getLogger(TsDemultiplexer.class.getName()).log(Level.WARNING, "Generic exception when processing packets, reason : ", e);
            }
        }

        // A helper blocked in exchange gets InterruptedException there, which ends its thread.
        demuxer.interrupt();
        instantiater.interrupt();
    }

    @Override
    public void update(Observable obs, Object obj) {
        if (obs instanceof PatDecoder) {
            // Every PmtDecoder is replaced for the new program map, dropping partial sections and
            // stored PMT versions.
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
