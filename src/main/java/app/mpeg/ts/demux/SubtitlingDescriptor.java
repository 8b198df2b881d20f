/*
 * Builds stream info for a stream of type 0x06 by walking the descriptor loop in its payload. Each
 * subtitling descriptor (tag 0x59) yields one SubtitlingService for every eight-byte entry, and
 * other descriptors are skipped by their length. The walk ends only when the bit reader throws at
 * the end of the data. The object is then marked finished if at least one service was read;
 * otherwise the constructor throws.
 */
package app.mpeg.ts.demux;

import dvb.subtitling.SubtitlingException;
import dvb.subtitling.SubtitlingService;
import bitstream.BitReaderException;
import bitstream.BooleanBitReader;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sub titling descriptor implementation.
 */
public class SubtitlingDescriptor extends StreamInfo {

    /**
     * Holds the services in payload order; toString prints them after the PID.
     */
    private ArrayList services = new ArrayList<SubtitlingService>();

    public SubtitlingDescriptor(int streamType, int pid, byte[] payload, boolean scrambled)
            throws Exception {

        if (streamType != StreamType.Ox06.getCode()) {
            throw new Exception();
        }
        super.setStreamType(streamType);
        super.setPid(pid);

        if (payload.length < 1) {
            throw new Exception();
        }
        super.setPayload(payload);
        super.setScrambled(scrambled);

        BooleanBitReader br = new BooleanBitReader(payload);

        //descriptors are read until the reader runs out of data
        try {
            // The loop has no exit condition of its own; only a BitReaderException ends it,
            // whether the data runs out between descriptors or partway through one.
            for (;;) {
                int descriptorTag = br.readBits(8);
                int descriptorLength = br.readBits(8);

                // A zero length aborts the whole object, not just this descriptor, because only
                // BitReaderException is caught below.
                if (descriptorLength < 1) {
                    throw new Exception();
                }
                switch (descriptorTag) {

                case 0x59: //subtitling_descriptor 
                    // Each entry is 8 bytes: three language bytes, the type byte and two 16-bit
                    // page ids. A length of 16 gives two services, while a length of 12 throws.
                    if (descriptorLength % 8 != 0) {
                        throw new Exception();
                    }
                    for (int i = 0; i < descriptorLength / 8; i++) {

                        char iso_639_2_language_code_0 = (char) br.readBits(8);
                        char iso_639_2_language_code_1 = (char) br.readBits(8);
                        char iso_639_2_language_code_2 = (char) br.readBits(8);
                        int subtitling_type = br.readBits(8);
                        int composition_page_id = br.readBits(16);
                        int ancillary_page_id = br.readBits(16);
                        //create subtitling service an add it t list
                        try {
                            // A rejected entry is logged and dropped; its 8 bytes have already
                            // been read, so the next entry still starts on the right byte.
                            services.add(new SubtitlingService(iso_639_2_language_code_0, iso_639_2_language_code_1, iso_639_2_language_code_2, subtitling_type, composition_page_id, ancillary_page_id));
                        } catch (SubtitlingException se) {
                            Logger
                                    .getLogger(SubtitlingDescriptor.class
                                            .getName())
                                    .log(
                                            Level.WARNING,
                                            "Invalid DVB subtitle service definition within a subtitling descriptor. ",
                                            se);
                            //don't throw exception becouse we don't want to break our whole workflow just for one subtitled service
                        }
                    }
                    break;
                //other descriptor  
                default:
                    // Reading and discarding byte by byte leaves the reader on the next descriptor
                    // tag.
                    for (int j = 0; j < descriptorLength; j++) {
                        br.readBits(8);
                    }

                }

            }
        } catch (BitReaderException bre) {
            //this descriptor actually has no subtitle services
            if (services.isEmpty()) {
                throw new Exception();
            }
            //this is the end of the payload, this descriptor is valid
            super.finished = true;
            return;
        }

    }

    public String toString() {

        StringBuffer sb = new StringBuffer();
        sb.append("PID=");
        sb.append(getPid());

        // Service strings follow the PID directly, with no separator between them.
        for (int i = 0; i < services.size(); i++) {
            SubtitlingService ss = (SubtitlingService) services.get(i);
            sb.append(ss.toString());
        }

        return sb.toString();

    }
}
