/*
 * Parses one 188-byte MPEG transport stream packet in the constructor. It checks the length and
 * the sync byte, decodes the 4-byte header, then walks the optional adaptation field to find where
 * the payload starts and copies the payload out. The two constructors decode the same way and
 * differ only in the bit reader: the second uses a BooleanBitReader built with an optional
 * bitmask. Adaptation-field values stay -1 when the field is absent or empty, and the scrambled
 * flag is set only through setScrambled, never from the header.
 */
package app.ts;

import bitstream.BitReaderException;
import bitstream.BooleanBitReader;
import bitstream.ByteBitReader;

import java.util.Arrays;

/**
 * Single MPEG TS packet.
 */
public class TsPacket {
    
    private int transportErrorIndicator;
    private int payloadUnitStart;
    private int transportPriority;
    private int pid;
    private int scramblingControl;
    private int adaptationFieldControl;
    private int continuityCounter;
    /**
     * -1 marks an adaptation-field value that was not read, because the field was absent or empty
     * or its flag was 0.
     */
    private int discontinuityIndicator=-1;
    
    private int randomAccessIndicator=-1;
    private int esPriorityIndicator=-1;
    private int pcrFlag=-1;
    private int opcrFlag=-1;
    private int splicingPointFlag=-1;
    private int privateDataFlag=-1;
    private int extensionFlag=-1;
    private long pcrBase=-1;
    private long pcrExtension=-1;
    private long opcrBase=-1;
    private long opcrExtension=-1;
        
    /**
     * Empty rather than null when no private data is present, so callers can read its length
     * without a null check.
     */
    private byte[] transportPrivateData=new byte[0];   
    
    /**
     * null when adaptation_field_control is 0 or 2, that is, when the packet carries no payload.
     */
    private byte[] payload;
    /**
     * Holds the caller's array itself, not a copy.
     */
    private byte[] packet;
    
    /**
     * Independent of scramblingControl; only setScrambled changes it.
     */
    private boolean scrambled=false;

    public TsPacket(byte[] source) throws StreamException {
        this.packet = source;
        
        // The packet has to have size of 188 bytes
        if( source.length != 188 ) throw new StreamException("Wrong number of bytes for packet initialization");
        
        // The first 8 bits have to be 0100 0111 (0x47)
        if( source[0] != 0x47 ) throw new StreamException("Sync byte wrong : "+source[0]);
        
        try {
            ByteBitReader bbr = new ByteBitReader(source);
            
            // Sync byte (already checked)
            bbr.readBits(8);
            
            // Header
            this.transportErrorIndicator = bbr.readBit();
            this.payloadUnitStart = bbr.readBit();
            this.transportPriority = bbr.readBit();
            this.pid = bbr.readBits(13);
            this.scramblingControl = bbr.readBits(2);
            this.adaptationFieldControl = bbr.readBits(2);
            this.continuityCounter = bbr.readBits(4);
            
            // The sync byte and the seven header fields take 8+1+1+1+13+2+2+4 = 32 bits, so the
            // payload offset starts at 4 bytes and grows with every adaptation byte consumed.
            int headerSize=4;
            
            // Adaptation field
            
            // The adaptation field exists?
            if( (this.getAdaptationFieldControl() == 2 || this.getAdaptationFieldControl() == 3)) {
                // adaptation_field_length does not include the length byte itself, so that byte is
                // added to headerSize separately.
                int adaptation_field_length = bbr.readBits(8);                
                headerSize++;
                
                if ( this.getAdaptationFieldControl() == 3 ) {
                    // With a payload present, the field may use at most 182 of the 183 bytes left
                    // after the header and the length byte, which leaves at least one payload
                    // byte.
                    if( adaptation_field_length < 0 || adaptation_field_length > 182) {
                        throw new StreamException("Adaptation field length incorrect, getAdaptationFieldControl()= "+this.getAdaptationFieldControl()+", adaptation_field_length="+adaptation_field_length);
                    }
                } else {
                    // Without a payload, the field must fill all 183 remaining bytes exactly.
                    if( this.getAdaptationFieldControl() == 2 && adaptation_field_length != 183 ) {
                        throw new StreamException("Adaptation field length incorrect, getAdaptationFieldControl()= "+this.getAdaptationFieldControl()+", adaptation_field_length="+adaptation_field_length);
                    }
                }
                
                // A zero length means only the length byte is present, so no flags are read and
                // headerSize stays at 5.
                if(adaptation_field_length>0) {
                    // adaptation field not empty 
                    this.discontinuityIndicator = bbr.readBit();
                    this.randomAccessIndicator = bbr.readBit();
                    this.esPriorityIndicator = bbr.readBit();
                    this.pcrFlag = bbr.readBit();
                    this.opcrFlag = bbr.readBit();
                    this.splicingPointFlag = bbr.readBit();
                    this.privateDataFlag = bbr.readBit();
                    this.extensionFlag = bbr.readBit();
                    
                    // Starts at 1 for the flags byte just read, and counts every adaptation byte
                    // consumed after the length byte.
                    int adaptationHeaderCount = 1;
                    
                    if( this.pcrFlag==1 ) {
                        // program_clock_reference_base
                        this.pcrBase = bbr.readLong(33);
                        // reserved
                        bbr.readBits(6);
                        // program_clock_reference_extension
                        this.pcrExtension = bbr.readLong(9);                    
                        // 33 base bits, 6 reserved bits and 9 extension bits make 48 bits, which
                        // is 6 bytes.
                        adaptationHeaderCount+=6;                    
                    }
                    if (this.opcrFlag==1) {
                        // original_program_clock_reference_base
                        this.opcrBase = bbr.readLong(33);      
                        // reserved
                        bbr.readBits(6);
                        // original_program_clock_reference_extension
                        this.opcrExtension = bbr.readLong(9);                    
                        adaptationHeaderCount+=6;                    
                    }
                    if (this.splicingPointFlag==1) {
                        // The splice countdown is read only to keep the reader aligned with the
                        // following fields.
                        @SuppressWarnings("unused")
                        int disregardingThisSpliceCountdown = bbr.readBits(8);                    
                        adaptationHeaderCount+=1;                    
                    }
                    if (this.privateDataFlag==1) {
                        int transportPrivateDataLength = bbr.readBits(8);                
                        adaptationHeaderCount++;                    
                        this.transportPrivateData = new byte[transportPrivateDataLength];
                        for(int i=0;i<transportPrivateDataLength;i++) {
                            this.transportPrivateData[i] = (byte)bbr.readBits(8);
                            // Each private byte is counted, so the length byte and the data
                            // together add 1 + transportPrivateDataLength.
                            adaptationHeaderCount++;                    
                        }
                    }
                    

                    // stuffing bytes
                    headerSize += adaptationHeaderCount;
                    // Adaptation bytes not covered by the flags are skipped as stuffing, and that
                    // includes any extension bytes, since extensionFlag is read but not parsed.
                    // When the counted bytes do not exceed the length, headerSize ends at 5 +
                    // adaptation_field_length. Example: AFC 3 with length 7 and only PCR gives a
                    // count of 7, no stuffing, headerSize 12 and a 176-byte payload.
                    for(int i=0; i<(adaptation_field_length-adaptationHeaderCount);i++) {
                        bbr.readBits(8);
                        headerSize++;
                    }
                }
                
            }
            
            // Payload            
            if( this.getAdaptationFieldControl() == 1 || this.getAdaptationFieldControl() == 3 ) {
                // Copies everything from headerSize to the end of the packet; with AFC 1 this
                // gives headerSize 4 and a 184-byte payload.
                this.payload = Arrays.copyOfRange(source, headerSize, 188);
            } else {
                this.payload = null;
            }
            
        } catch (BitReaderException re) {
            // Bit reader failures surface as StreamException, so callers handle a single exception
            // type.
            throw new StreamException("Exception while reading bit stream : "+re.getReason());
        }        
    }
    
    /**
     * Decodes the same layout as the byte-array constructor, but through a BooleanBitReader. A
     * null bitmask builds the reader from the bytes alone; otherwise the bitmask is passed in with
     * them.
     */
    public TsPacket(byte[] source, boolean[] bitmask) throws StreamException {
        this.packet = source;
        
        // The packet has to have size of 188 bytes
        if( source.length != 188 ) throw new StreamException("Wrong number of bytes for packet initialization");
        
        // The first 8 bits have to be 0100 0111 (0x47)
        if( source[0] != 0x47 ) throw new StreamException("Sync byte wrong : "+source[0]);
        
        try {
            BooleanBitReader bbr=null;
            
            if(bitmask==null) {
                bbr = new BooleanBitReader(source);
            } else {
                bbr = new BooleanBitReader(source, bitmask);
            }
            
            // Sync byte (already checked)
            bbr.readBits(8);
            
            // Header
            this.transportErrorIndicator = bbr.readBit();
            this.payloadUnitStart = bbr.readBit();
            this.transportPriority = bbr.readBit();
            this.pid = bbr.readBits(13);
            this.scramblingControl = bbr.readBits(2);
            this.adaptationFieldControl = bbr.readBits(2);
            this.continuityCounter = bbr.readBits(4);
            
            // Byte offset of the payload; it grows exactly as in the first constructor.
            int headerSize=4;
            
            // Adaptation field
            
            // The adaptation field exists?
            if( (this.getAdaptationFieldControl() == 2 || this.getAdaptationFieldControl() == 3)) {
                // The same length rules apply: at most 182 with a payload (AFC 3) and exactly 183
                // without one (AFC 2).
                int adaptation_field_length = bbr.readBits(8);                
                headerSize++;
                
                if ( this.getAdaptationFieldControl() == 3 ) {
                    if( adaptation_field_length < 0 || adaptation_field_length > 182) {
                        throw new StreamException("Adaptation field length incorrect, getAdaptationFieldControl()= "+this.getAdaptationFieldControl()+", adaptation_field_length="+adaptation_field_length);
                    }
                } else {
                    if( this.getAdaptationFieldControl() == 2 && adaptation_field_length != 183 ) {
                        throw new StreamException("Adaptation field length incorrect, getAdaptationFieldControl()= "+this.getAdaptationFieldControl()+", adaptation_field_length="+adaptation_field_length);
                    }
                }
                
                if(adaptation_field_length>0) {
                    // adaptation field not empty 
                    this.discontinuityIndicator = bbr.readBit();
                    this.randomAccessIndicator = bbr.readBit();
                    this.esPriorityIndicator = bbr.readBit();
                    this.pcrFlag = bbr.readBit();
                    this.opcrFlag = bbr.readBit();
                    this.splicingPointFlag = bbr.readBit();
                    this.privateDataFlag = bbr.readBit();
                    this.extensionFlag = bbr.readBit();
                    
                    int adaptationHeaderCount = 1;
                    
                    if( this.pcrFlag==1 ) {
                        // program_clock_reference_base
                        this.pcrBase = bbr.readLong(33);
                        // reserved
                        bbr.readBits(6);
                        // program_clock_reference_extension
                        this.pcrExtension = bbr.readLong(9);                    
                        // The PCR base, the reserved bits and the extension together take 6 bytes.
                        adaptationHeaderCount+=6;                    
                    }
                    if (this.opcrFlag==1) {
                        // original_program_clock_reference_base
                        this.opcrBase = bbr.readLong(33);      
                        // reserved
                        bbr.readBits(6);
                        // original_program_clock_reference_extension
                        this.opcrExtension = bbr.readLong(9);                    
                        adaptationHeaderCount+=6;                    
                    }
                    if (this.splicingPointFlag==1) {
                        // Read only to advance the reader; the value is not stored.
                        int spliceCountdown = bbr.readBits(8);                    
                        adaptationHeaderCount+=1;                    
                    }
                    if (this.privateDataFlag==1) {
                        int transportPrivateDataLength = bbr.readBits(8);                
                        adaptationHeaderCount++;                    
                        // Replaces the empty default, which therefore remains only when
                        // privateDataFlag is not 1.
                        this.transportPrivateData = new byte[transportPrivateDataLength];
                        for(int i=0;i<transportPrivateDataLength;i++) {
                            this.transportPrivateData[i] = (byte)bbr.readBits(8);
                            adaptationHeaderCount++;                    
                        }
                    }
                    

                    // stuffing bytes
                    headerSize += adaptationHeaderCount;
                    // Skips the remaining adaptation bytes. For example, AFC 2 with length 183 and
                    // only the flags byte skips 182 bytes, so headerSize ends at 188.
                    for(int i=0; i<(adaptation_field_length-adaptationHeaderCount);i++) {
                        bbr.readBits(8);
                        headerSize++;
                    }
                }
                
            }
            
            // Payload            
            if( this.getAdaptationFieldControl() == 1 || this.getAdaptationFieldControl() == 3 ) {
                // Arrays.copyOfRange copies the payload, so later changes to source do not affect
                // it.
                this.payload = Arrays.copyOfRange(source, headerSize, 188);
            } else {
                this.payload = null;
            }
            
        } catch (BitReaderException re) {
            throw new StreamException("Exception while reading bit stream : "+re.getReason());
        }
        
    }

    /**
     * Raw 2-bit value: 1 means payload only, 2 means adaptation field only, and 3 means both. With
     * 0 neither is parsed and the payload stays null.
     */
    public int getAdaptationFieldControl() {
        return adaptationFieldControl;
    }

    public void setScrambled(boolean b) {
        this.scrambled = b;
    }

    public int getContinuityCounter() {
        return continuityCounter;
    }

    public int getPayloadUnitStart() {
        return payloadUnitStart;
    }

    public int getPid() {
        return pid;
    }

    public int getScramblingControl() {
        return scramblingControl;
    }

    public int getTransportErrorIndicator() {
        return transportErrorIndicator;
    }

    /**
     * -1 when no non-empty adaptation field was present.
     */
    public int getDiscontinuityIndicator() {
        return discontinuityIndicator;
    }

    public int getOpcrFlag() {
        return opcrFlag;
    }

    /**
     * -1 without a non-empty adaptation field; pcrBase is read only when this is 1.
     */
    public int getPcrFlag() {
        return pcrFlag;
    }

    public boolean isScrambled() {
        return this.scrambled;
    }

    /**
     * null for packets without a payload, so callers must check before use.
     */
    public byte[] getPayload() {
        return payload;
    }

    /**
     * The array given to the constructor, including the header bytes.
     */
    public byte[] getPacket() {
        return this.packet;
    }
    
    @Override
    public String toString() {
        // Only the PID is shown, for example PID=256.
        StringBuilder sb = new StringBuilder();
        sb.append( "PID=").append(this.getPid() );
        return sb.toString();
    }

    
}
