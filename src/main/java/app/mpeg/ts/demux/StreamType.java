package app.mpeg.ts.demux;

/**
 * Stream type assignment
 *         ----------------------------------------
 *         value | ES types
 * --------
 * 0x00 | ITU-T | ISO/IEC Reserved 
 * 0x01 | ISO/IEC 11172 Video 
 * 0x02 | ITU-T Rec. H.262 | ISO/IEC 13818-2 Video or ISO/IEC 11172-2
 * constrained parameter video stream 
 * 0x03 | ISO/IEC 11172 Audio 
 * 0x04 | ISO/IEC 13818-3 Audio 
 * 0x05 | ITU-T Rec. H.222.0 | ISO/IEC 13818-1 private_sections 
 * 0x06 | ITU-T Rec. H.222.0 | ISO/IEC 13818-1 PES packets containing private data 
 * 0x07 | ISO/IEC 13522 MHEG 
 * 0x08 | ITU-T Rec. H.222.0 | ISO/IEC 13818-1 Annex A DSM-CC 
 * 0x09 | ITU-T Rec. H.222.1 
 * 0x0A | ISO/IEC 13818-6 type A (DSMCC user-to-network messages) 
 * 0x0B | ISO/IEC 13818-6 type B (DSMCC data carosel messages) 
 * 0x0C | ISO/IEC 13818-6 type C 
 * 0x0D | ISO/IEC 13818-6 type D 
 * 0x0E | ITU-T Rec. H.222.0 | ISO/IEC 13818-1 auxiliary 
 * 0x0F | ISO/IEC 13818-7 Audio with ADTS transport symtax 
 * 0x10 | ISO/IEC 14496-2 Visual 
 * 0x11 | ISO/IEC 14496-3 Audio with the LATM transport syntax as defined in ISO/IEC14496-3 / AMD 1 
 * 0x12 | ISO/IEC 14496-1 SLpacketized streamor FlexMux stream carried in PES packets 
 * 0x13 | ISO/IEC 14496-1SL-packetized streamor FlexMux stream carried ISO/IEC14496_sections. 
 * 0x14 | ISO/IEC 13818-6 Synchronized Download Protocol 
 * 0x15 | Metadata carried in PES packets 
 * 0x16 | Metadata carried in metadata_sections 
 * 0x17 | Metadata carried in ISO/IEC 13818-6 Data Carousel 
 * 0x18 | Metadata carried in ISO/IEC 13818-6 Object Carousel 
 * 0x19 | Metadata carried in ISO/IEC 13818-6 Synchronized Download Protocol 
 * 0x1A | IPMP stream (defined in ISO/IEC 13818-11, MPEG-2 IPMP) 
 * 0x1B | AVC video stream as defined in ITU-T Rec. H.264 | ISO/IEC14496-10 Video 
 * 0x1C | ISO/IEC 14496-3 Audio, without using anyadditional transport syntax, such as DST, ALS 
 * and SLS 0x1D | ISO/IEC 14496-17 Text 
 * 0x1E-0x7F | ITU-T Rec. H.222.0 | ISO/IEC 13818-1 Reserved0x80-0xFF | User Private 
 * 
 * DVB subtitle stream has stream type 0x06.
 */

public enum StreamType {
    /**
     * fromCode returns this for any code without a constant of its own, including -1, reserved
     * values above 0x1D and user-private values.
     */
    UNKNOWN (-1),
    Ox00 (0),
    Ox01 (1),
    Ox02 (2),
    Ox03 (3),
    Ox04 (4),
    Ox05 (5),
    Ox06 (6),
    Ox07 (7),
    Ox08 (8),
    Ox09 (9),
    Ox0A (10),
    Ox0B (11),
    Ox0C (12),
    Ox0D (13),
    Ox0E (14),
    Ox0F (15),
    Ox10 (16),
    Ox11 (17),
    Ox12 (18),
    Ox13 (19),
    Ox14 (20),
    Ox15 (21),
    Ox16 (22),
    Ox17 (23),
    Ox18 (24),
    Ox19 (25),
    Ox1A (26),
    Ox1B (27),
    Ox1C (28),
    Ox1D (29);
    
    /**
     * Indexed by code, so entry i must describe the constant with code i. A new constant needs a
     * matching entry at the same index.
     */
    private final static String descriptions[] = {
        "ITU-T | ISO/IEC Reserved",
        "ISO/IEC 11172 Video",
        "ITU-T Rec. H.262 | ISO/IEC 13818-2 Video or ISO/IEC 11172-2 constrained parameter video stream",
        "ISO/IEC 11172 Audio",
        "ISO/IEC 13818-3 Audio",
        "ITU-T Rec. H.222.0 | ISO/IEC 13818-1 private_sections",
        "ITU-T Rec. H.222.0 | ISO/IEC 13818-1 PES packets containing private data",
        "ISO/IEC 13522 MHEG",
        "ITU-T Rec. H.222.0 | ISO/IEC 13818-1 Annex A DSM-CC",
        "ITU-T Rec. H.222.1",
        "ISO/IEC 13818-6 type A",
        "ISO/IEC 13818-6 type B",
        "ISO/IEC 13818-6 type C",
        "ISO/IEC 13818-6 type D",
        "ITU-T Rec. H.222.0 | ISO/IEC 13818-1 auxiliary",
        "ISO/IEC 13818-7 Audio with ADTS transport syntax",
        "ISO/IEC 14496-2 Visual",
        "ISO/IEC 14496-3 Audio with the LATM transport syntax as defined in ISO/IEC 14496-3 / AMD 1",
        "ISO/IEC 14496-1 SL-packetized stream or FlexMux stream carried in PES packets",
        "ISO/IEC 14496-1 SL-packetized stream or FlexMux stream carried in ISO/IEC14496_sections",
        "ISO/IEC 13818-6 Synchronized Download Protocol",
        "Metadata carried in PES packets",
        "Metadata carried in metadata_sections",
        "Metadata carried in ISO/IEC 13818-6 Data Carousel",
        "Metadata carried in ISO/IEC 13818-6 Object Carousel",
        "Metadata carried in ISO/IEC 13818-6 Synchronized Download Protocol",
        "IPMP stream (defined in ISO/IEC 13818-11, MPEG-2 IPMP)",
        "AVC video as defined in ITU-T Rec. H.264 | ISO/IEC 14496-10 Video",
        "ISO/IEC 14496-3 Audio, without using any additional transport syntax, such as DST, ALS and SLS",
        "ISO/IEC 14496-17 Text"
    };

    
    /**
     * Builds the constant name from the upper-case hex code padded to two digits, e.g. 6 gives
     * "Ox06" and 27 gives "Ox1B". For -1 the hex string is "ffffffff", which matches no name.
     */
    public static final StreamType fromCode( int arg ){
        StreamType st;
        try{
            st = (arg < 16 )? StreamType.valueOf("Ox0"+ Integer.toHexString( arg ).toUpperCase() ): StreamType.valueOf("Ox"+ Integer.toHexString( arg ).toUpperCase() );           
        }catch(Exception e ){
            st = StreamType.UNKNOWN;
        }
        return st;
    }
    
    private final int code;
    
    StreamType(int code ){
        this.code = code;
    }
    
    public int getCode(){
        return code;
    }
    
    public String getDescription(){
        // Only UNKNOWN has a negative code, so every other code is a valid index into
        // descriptions.
        return  (code == -1) ? "Unknown" : descriptions[code];
    }
}
