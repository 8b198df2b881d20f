/*
 * Holds the decoded PAT state read by the demultiplexers: transport stream ID, network PID and a
 * program-number-to-PMT-PID map, with -1 marking IDs not yet set.
 */
package app.mpeg.ts.demux;

import java.util.Hashtable;

public class ProgramAssociationTable {

    private int tsId;

    /**
     * -1 keeps the demultiplexers' NIT branch off, since they test networkPid > 0.
     */
    private int networkPid;
    // program numbers as keys, PMT PIDs as values
    private Hashtable programMap;

    public ProgramAssociationTable() {
        tsId = -1;
        networkPid = -1;
        programMap = new Hashtable();
    }

    public int getNetworkPid() {
        return networkPid;
    }

    public void setNetworkPid(int networkPid) {
        this.networkPid = networkPid;
    }

    public void setProgramMap(Hashtable map) {
        this.programMap = map;
    }

    public Hashtable getProgramMap() {
        return programMap;
    }

    public void setTsId(int id) {
        this.tsId = id;
    }

    @Override
    public String toString() {
        return "TSID=" + tsId;
    }
}
