package app.mpeg.ts.demux;

import java.util.ArrayList;
import java.util.Iterator;

// assocates the PCR PID with the elementary streams that make up a TV channel
public class ProgramDefinition {

    /**
     * 0x1FFF is the null packet PID and stands for "no PCR PID" until a PMT is applied.
     */
    private int pcrPid = 0x1FFF; // off limits per default

    private byte[] programDescriptor = new byte[0]; // raw program descriptor data

    /**
     * Elementary stream entries in PMT order, as built by PmtDecoder.
     */
    private ArrayList elementaryStreams = new ArrayList();

    public void setPcrPid(int pcrPid) {
        this.pcrPid = pcrPid;
    }

    public void setElementaryStreams(ArrayList elementaryStreams) {
        this.elementaryStreams = elementaryStreams;
    }

    public void setProgramDescriptor(byte[] descriptor) {
        this.programDescriptor = descriptor;
    }

    @Override
    public String toString() {
        String text = "PCR PID = " + pcrPid + " elementary streams : ";

        Iterator it = this.elementaryStreams.iterator();

        while (it.hasNext()) {
            text = text + ((StreamInfo) it.next()).toString();
            text = text + " ";
        }

        return text;
    }
}
