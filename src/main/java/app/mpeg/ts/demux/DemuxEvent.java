package app.mpeg.ts.demux;

import events.PlaylistEvent;

/**
 * Demultiplexer event which is fired when a new PAT or PMT is available.
 */
public class DemuxEvent extends PlaylistEvent {

    // the PAT or the program number of an updated PMT
    private Object payload;

    /**
     * id 1 carries the ProgramAssociationTable, id 2 the program number of an updated PMT.
     */
    public DemuxEvent(PacketDispatcher source, int id, Object payload) {
        super(source, id);
        this.payload = payload;
    }

}
