/*
 * Plain holder for one elementary stream's PID, stream type, payload bytes and scrambled flag. A
 * PID and type of -1 and an empty payload mean the value has not been set yet.
 */
package app.mpeg.ts.demux;

public class StreamInfo {

    /**
     * Stays false here; SubtitlingDescriptor sets it to true once its whole payload has been read.
     */
    protected boolean finished = false;

    private boolean scrambled = false;
    private int streamType = -1;
    private int pid = -1;
    private byte[] payload = new byte[0];

    public int getPid() {
        return pid;
    }
    public void setPid(int arg) {
        this.pid = arg;
    }
    public void setScrambled(boolean arg) {
        this.scrambled = arg;
    }
    public void setPayload(byte[] buff) {
        this.payload = buff;
    }
    public void setStreamType(int stype) {
        this.streamType = stype;
    }
    public byte[] getPayload() {
        return payload;
    }
    public int getStreamType() {
        return streamType;
    }
    public boolean isScrambled() {
        return scrambled;
    }
    public String toString() {
       // The type goes through StreamType.fromCode, so codes without a constant, such as the
       // default -1, print as Unknown.
       return "PID="+ pid + "("+ StreamType.fromCode( streamType ).getDescription()+")";
    }
}
