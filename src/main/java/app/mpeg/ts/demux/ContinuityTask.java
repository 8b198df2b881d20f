package app.mpeg.ts.demux;

import app.ts.TsPacket;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks one packet's continuity_counter against the last packet stored for the same PID in the
 * owner. Errors raise owner.errorCount and fire an error event.
 */
class ContinuityTask implements Runnable {

    final ContinuityChecker owner;
    TsPacket packet;
 
    ContinuityTask(ContinuityChecker owner, TsPacket packet ){
        this.owner = owner;
        this.packet = packet;
    }
    
    @Override
    public void run() {
        if (packet != null) {
            Integer pid = packet.getPid();
            // A packet with the discontinuity indicator set is logged and stored unchecked, so the
            // next packet of that PID is compared with the new counter.
            if (packet.getDiscontinuityIndicator() == 1) {
                //this is not an error per se
                Logger.getLogger(ContinuityChecker.class.getName()).log(Level.INFO, "Discontinuity indicator flag set for packet : " + packet);
                owner.lastPackets.put(pid, packet);
            } else {
                int continuityCounter = packet.getContinuityCounter();
                // The first packet of a PID has nothing to compare against and is only stored.
                if (owner.lastPackets.containsKey(pid)) {
                    //packet is not the first
                    TsPacket lastPacket = (TsPacket) owner.lastPackets.get(pid);
                    int lastContinuityCounter = lastPacket.getContinuityCounter();

                    // Values 0 and 2 carry no payload, so the counter should repeat. A step of one
                    // is logged and accepted; any other change counts as an error.
                    if (packet.getAdaptationFieldControl() == 0 || packet.getAdaptationFieldControl() == 2) {
                        //adaptation_field_control was '00' or '10'
                        if (continuityCounter == (lastContinuityCounter + 1) % 16) {
                            //sanity check, the countinuity counter must have not been incremented
                            //and it WAS incremented so log a message and don't bother just keep going
                            Logger.getLogger(ContinuityChecker.class.getName()).log(Level.FINE, "TS packet has adaptation_field_control '00' or '10', which means continuity_counter should not be incremented, but it is. We shall not increment the countinuity counter. TS packet : " + packet);
                        } else if (continuityCounter != lastContinuityCounter) {
                            owner.errorCount++;
                            owner.fireEvent(CcEvent.errorEvent(owner, owner.errorCount, "CC error for packet with adaptation_field_control '00' or '10'. TSPacket : " + packet, pid));

                        }
                    } else if (packet.getAdaptationFieldControl() == 1 || packet.getAdaptationFieldControl() == 3) {
                        // Values 1 and 3 carry payload, so the counter must step by one modulo 16,
                        // e.g. 15 then 0. An unchanged counter may still be a single permitted
                        // duplicate.
                        if (continuityCounter == lastContinuityCounter) {
                            // The flag set by setScrambled(true) below marks a packet already
                            // taken as a duplicate, so a second repeat is an error.
                            if (lastPacket.isScrambled()) {
                                //last packet was already a duplicate, yet we got another packet with same CC
                                owner.errorCount++;
                                owner.fireEvent(CcEvent.errorEvent(owner, owner.errorCount, "CC error. Counter not incremented, last packet already duplicate. TSPacket : " + packet, pid));
                                packet.setScrambled(true);
                            } else {
                                //if packet equals last packet, mark it as duplicate.
                                byte[] currentPacket = Arrays.copyOf(packet.getPacket(), packet.getPacket().length);
                                // Copies are compared so that overwriting PCR/OPCR bytes leaves
                                // the stored packets untouched.
                                byte[] lastPacketCopy = Arrays.copyOf(lastPacket.getPacket(), lastPacket.getPacket().length);

                                //some fields might have been modified and we don't care about them
                                if (packet.getPcrFlag() == 1 && lastPacket.getPcrFlag() == 1) {
                                    // Bytes 6 to 11 are taken from the current packet into the
                                    // copy, so a differing PCR alone does not prevent a duplicate
                                    // match.
                                    System.arraycopy(currentPacket, 6, lastPacketCopy,
                                            6, 6);
                                }
                                if (packet.getOpcrFlag() == 1 && lastPacket.getOpcrFlag() == 1) {
                                    // Bytes 12 to 17 get the same treatment when both packets have
                                    // the OPCR flag.
                                    System.arraycopy(currentPacket, 12, lastPacketCopy,
                                            12, 6);
                                }

                                if (Arrays.equals(currentPacket, lastPacketCopy)) {
                                    packet.setScrambled(true);
                                } else {
                                    owner.errorCount++;
                                    owner.fireEvent(CcEvent.errorEvent(owner, owner.errorCount, "CC error. CC and last CC equals, but it is not a duplicate packet. TSPacket : " + packet, pid));
                                }
                            }
                        } else if (continuityCounter != (lastContinuityCounter + 1) % 16) {
                            //it should have been incremented, but it wasnt
                            owner.errorCount++;
                            owner.fireEvent(CcEvent.errorEvent(owner, owner.errorCount, "CC error. CC=" + continuityCounter + ", should be " + (lastContinuityCounter + 1) % 16 + ". TSPacket : " + packet, pid));

                        }
                    }
                }

                // Stored after every check, including errors and duplicates, so the next packet of
                // this PID is compared with this one.
                owner.lastPackets.put(pid, packet);

            }

        }

    }

}
