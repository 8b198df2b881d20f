package app.mpeg.ts.demux;

import bitstream.BitReaderException;
import bitstream.ByteBitReader;
import bitstream.Crc32Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Observable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reassembles PAT sections from TS payloads. Once the last section of a new version is complete
 * and valid, it updates the table and notifies observers.
 */
public class PatDecoder extends Observable {

    /**
     * -42 can never equal a 5-bit version_number, so the first complete, valid table always counts
     * as new.
     */
    private int version = -42;
    /**
     * Holds the byte[] sections of the table being collected. Only the last entry may be
     * incomplete; appendSection grows it.
     */
    private ArrayList sections = new ArrayList();
    private ProgramAssociationTable table = new ProgramAssociationTable();
    
    /**
     * Only the newest section is examined. It needs section_length + 3 bytes: the 3 bytes up to
     * and including section_length, then section_length bytes. E.g. section_length 13 needs 16
     * bytes.
     */
    private void tryCompleteSection() {
        
        //try if we have payloads forming a complete section, if so, parse section and add program data to PAT
        byte[] currentSection = (byte[]) sections.get(sections.size() - 1);
        int sectionLength = sectionLength(currentSection);
        if (sectionLength < 1 || currentSection.length < (sectionLength + 3) ) {
            return;
        }

        try {
            ByteBitReader patSectionReader = new ByteBitReader(
                    currentSection);
            // Skips table_id, the flags and section_length (24 bits), then transport_stream_id and
            // the reserved bits (18 bits), so the next field read is version_number.
            patSectionReader.readBits(24);
            patSectionReader.readBits(18);
            // This is compared with the stored version, which changes only when validatePat
            // succeeds. A new version that fails validation is therefore tried again when the
            // table repeats.
            int versionNumber = patSectionReader.readBits(5);
            int currentNext = patSectionReader.readBits(1);
            int sectionNumber = patSectionReader.readBits(8);
            int lastSectionNumber = patSectionReader.readBits(8);
            // A section numbered above last_section_number is logged and left in the list.
            // Sections before the last one also stay in the list until the last one arrives.
            if (sectionNumber > lastSectionNumber) {
                Logger
                        .getLogger(PatDecoder.class.getName())
                        .log(Level.SEVERE,
                                "PAT section arrived with section number greater than last section number");
                return;
            } else if (sectionNumber == lastSectionNumber) {
                //last section of the table
                if (version != versionNumber && currentNext == 1) {
                    //new version
                    if (validatePat()) { 
                        
                        //since this PAT is valid, inform observers
                        setChanged();
                        notifyObservers();
                        clearChanged();
                    }
                }
                
                //remove all old sections, since this is end of the table anyway, and create place for next one
                sections.clear();
                // Cleared after the last section whether or not the table was new or valid, so the
                // next table starts from an empty list.
                return;
            }
            //table is not yet complete, so don't do anything
        } catch (BitReaderException bre) {
            // A section too short for these fields is logged and stays in the list.
            Logger
                    .getLogger(PatDecoder.class.getName())
                    .log(Level.SEVERE,
                            "BitStreamReaderException occured while trying to read PAT section version and current_next indicator, this should NOT happen");
            return;
        }

        
    }

    
    /**
     * Gets PAT section length, or -1 on error.
     * @param section PAT section
     * @return section length or -1 if error occured
     */
    private int sectionLength( byte[] section ) {
        // 1021 is the largest section_length allowed; larger values are clamped so length checks
        // stay bounded.
        int sectionLength = 1021;
        
        try {
            ByteBitReader patSectionReader = new ByteBitReader(
                    section);
            // section_length is the low 12 bits of bytes 1 and 2, after the 8-bit table_id and 4
            // flag and reserved bits.
            patSectionReader.readBits(12);
            sectionLength = patSectionReader.readBits(12);
            if (sectionLength > 1021) {
                /*
                 * section_length -- This is a 12 bit field, the first two bits of which shall be 
                 * '00'. It specifies the number of bytes of the section, starting immediately 
                 * following the section_length field and including the CRC. The value in this 
                 * field shall not exceed 1021.
                 */
                sectionLength = 1021;
                Logger
                        .getLogger(PatDecoder.class.getName())
                        .log(Level.WARNING,
                                "Funny, I saw a PAT section length greater than 1021 and will pretend to have seen 1021.");
            }
        } catch (BitReaderException e) {
            // -1 tells tryCompleteSection that the length could not be read yet.
            return -1;
        }

        return sectionLength;
    }
    
    /**
     * Parses every held section and merges their programs into one map. Returns false if any
     * section has a wrong table_id, wrong flag bits, current_next not 1, a bad CRC or too few
     * bytes. Only on success are version, transport_stream_id, network PID and program map copied
     * into the table.
     */
    private boolean validatePat() {

        /*
         * PAT section { Number of bits
         * Identifier table_id 8 uimsbf section_syntax_indicator 1 bslbf '0' 1
         * bslbf reserved 2 bslbf section_length 12 uimsbf
         * transport_stream_id 16 uimsbf reserved 2 bslbf
         * version_number 5 uimsbf current_next_indicator 1 bslbf
         * section_number 8 uimsbf last_section_number 8 uimsbf for (i = 0; i
         * < N; i++) { program_number 16 uimsbf reserved 3 bslbf if (program_number ==
         * '0') { network_PID 13 uimsbf } else { program_map_PID 13 uimsbf } }
         * CRC_32 32 uimsbf }
         */

        //Since some data member are needed only within this method, there is no point in making them fields of the class
        
        boolean isValidPAT = true;
        // These locals shadow the fields; where sections disagree, the last parsed section wins.
        int version = -42;
        int transportStreamId = -42;
        int networkPid = -42;
        Hashtable programMap = new Hashtable();
        
        for (int i = 0; i < sections.size(); i++) {
            byte[] section = (byte[]) sections.get(i);

            ByteBitReader patSectionReader = new ByteBitReader(section);
  
            try {
                // table_id of a PAT must be 0.
                int tableId = patSectionReader.readBits(8);
                if ( tableId != 0) {
                    Logger
                            .getLogger(PatDecoder.class.getName())
                            .log(Level.WARNING,
                                    "Funny, PAT ID is wrong. Discarding this PAT occurence.");
                    isValidPAT = false;
                }
                // section_syntax_indicator 1 followed by the '0' bit reads as 2.
                int syntaxBits = patSectionReader.readBits(2);
                if( syntaxBits != 2) {
                    Logger
                            .getLogger(PatDecoder.class.getName())
                            .log(Level.WARNING,
                                    "Funny, bits 9 and 10 are wrong. Discarding this PAT occurence.");
                    isValidPAT = false;
                }
                //'00' reserved
                patSectionReader.readBits(2);
                int sectionLength = patSectionReader.readBits(12);
                
                if (sectionLength > 1021) {
                    /*
                     * section_length -- This is a 12 bit
                     * field, the first two bits of which shall be '00'. It
                     * specifies the number of bytes of the section, starting
                     * immediately following the section_length field and
                     * including the CRC. The value in this field shall not
                     * exceed 1021.
                     */
                    sectionLength = 1021;
                }
                transportStreamId = patSectionReader.readBits(16);
                //'11' reserved
                patSectionReader.readBits(2);
                version = patSectionReader.readBits(5);
                int currentNext = patSectionReader.readBits(1);
                if (currentNext != 1) {
                    Logger
                            .getLogger(PatDecoder.class.getName())
                            .log(Level.INFO,
                                    "current_next indicator of a section not 1, discarding this PAT occurence.");
                    isValidPAT = false;
                }
                //we do not use section number, and we have no way of recovering
                //if they are wrong, so skip them
                patSectionReader.readBits(8);
                patSectionReader.readBits(8);
                //(sectionLength-SECTION_LENGTH_OFFSET) are the remaining bytes in this payload, from which we take out 4 bytes of CRC
                //and then 4 bytes for every service we find
                //32 bits CRC is 4 bytes, so we substract 4 (CRC_LENGTH) from (sectionLength-SECTION_LENGTH_OFFSET) and that is the length of the TS program map section data
                //we do not have section number of the end at this point, so use sectionLength
                
                final int SECTION_LENGTH_OFFSET = 5;
                final int CRC_LENGTH = 4;
                final int SINGLE_SERVICE_LENGTH = 4;

                // Number of program entries: section_length minus the 5 bytes from
                // transport_stream_id through last_section_number, minus the 4 CRC bytes, at 4
                // bytes per entry. E.g. section_length 13 gives (13 - 5 - 4) / 4 = 1.
                int tsProgramMapSection = ((sectionLength - SECTION_LENGTH_OFFSET) - CRC_LENGTH) / SINGLE_SERVICE_LENGTH;
                
                for (int j = 0; j < tsProgramMapSection; j++) {
                    Integer serviceId = patSectionReader
                            .readBits(16);
                    //'111' reserved
                    patSectionReader.readBits(3);
                    // program_number 0 carries the network PID instead of a PMT PID; if it appears
                    // more than once, the last one wins.
                    if (serviceId.intValue() == 0) {
                        networkPid = patSectionReader.readBits(13);
                    } else {
                        // PMT PIDs outside 16..8190 are logged and left out of the map.
                        Integer service_map_pid = patSectionReader
                                .readBits(13);
                        
                        //the service map pid should not have any of the reserved values
                        if (service_map_pid.intValue() < 16
                                || service_map_pid.intValue() > 8190) {
                            //do nothing
                            Logger
                                    .getLogger(PatDecoder.class.getName())
                                    .log(Level.WARNING,
                                            "Wrong PMT PID value found in PAT, so discarding it.");
                        } else {
                            // A program number repeated in a later section replaces the earlier
                            // PID.
                            programMap.put(serviceId,
                                    service_map_pid);

                        }
                    }
                }

                // Read as a long because the unsigned 32-bit CRC can exceed the int range.
                long CRC_32 = patSectionReader.readLong(32);

                //the CRC is calculated over all section bytes preceding the CRC_32 field
                //and compared with the value from the stream
                ByteBitReader crcReader = new ByteBitReader(
                        section);
                // The CRC covers the 8 bytes from table_id through last_section_number plus 4
                // bytes per program entry. E.g. one program gives 12 bytes.
                final int CRC_32_FIRST_BYTE_TO_READ = 8;
                int programBytesForCrc32 = tsProgramMapSection * SINGLE_SERVICE_LENGTH;
                int patBytesForCrcCheck = CRC_32_FIRST_BYTE_TO_READ
                        + programBytesForCrc32;
                
                int[] patBytesForCrcCheckArray = new int[patBytesForCrcCheck];
                for (int counter = 0; counter < patBytesForCrcCheckArray.length; counter++) {
                    patBytesForCrcCheckArray[counter] = crcReader.readBits(8);

                }
                if (CRC_32 != Crc32Util.checksum(patBytesForCrcCheckArray )) {
                    Logger
                            .getLogger(PatDecoder.class.getName())
                            .log(Level.INFO,
                                    "CRC32 check for a PAT section did not pass, discarding this PAT");
                    isValidPAT = false;
                }
                
               
            } catch (BitReaderException bre) {
               Logger.getLogger(PatDecoder.class.getName()).log(Level.WARNING,"Funy, BitStreamReaderException occured, which should have never happen.",bre);
               isValidPAT = false;
            } 
            
        }
        if (isValidPAT) {
            
            //set data that is relevant to the outside world (starts from version field)
            this.version = version;
            this.table.setTsId(transportStreamId);
            // A network PID outside 16..8190, including -42 when no program 0 was seen, is stored
            // as -1.
            if (networkPid < 16 || networkPid > 8190) {
                this.table.setNetworkPid(-1);
            } else {
                this.table.setNetworkPid(networkPid);
            }
            this.table.setProgramMap( programMap );
        }
        
        return isValidPAT;
    }
    
    public ProgramAssociationTable getTable(){
        return table;
    }
    
    /**
     * Appends continuation bytes to the newest section, then rechecks it. Data that arrives before
     * any section has started is logged and dropped, which is expected at the start of a stream.
     */
    public void appendSection( byte[] buff ){
        
        if( !this.sections.isEmpty() ) {
            // section alredy started and byte array contains only next pats section data
            byte[] currentSection = (byte[]) sections.remove(sections.size() - 1);
            // append to this section
            byte[] patSection = Arrays.copyOf(currentSection, currentSection.length + buff.length);
            // The grown copy replaces the last list entry, because tryCompleteSection reads only
            // the last entry.
            System.arraycopy(buff, 0, patSection, currentSection.length, buff.length);
            // append this section in sections list
            sections.add(patSection);
            
            tryCompleteSection();

        } else {
            Logger
                    .getLogger(PatDecoder.class.getName())
                    .log(Level.INFO,
                            "PAT section data arrived, with payload starts flag not set, but no sections present in PAT decoder (this should only happend when starting to decode a stream)");
        }
        
    }
    
    /**
     * Parses the payload of a TS packet which carries the beginning of a PAT section.
     * The first byte is the pointer field; the bytes before the pointed position complete
     * the current section, the remaining bytes start new sections.
     *
     * @param data payload of a TS packet from the PAT PID
     */
    public void parsePayload( byte[] data ){
        
         try {
                ByteBitReader br = new ByteBitReader(data);
                // The pointer field counts the bytes after it that belong to the section already
                // in progress.
                int sectionBegin = br.readBits(8);
                // E.g. a 184-byte payload allows a pointer of at most 183.
                if( sectionBegin > data.length - 1 ) {
                    Logger.getLogger(PatDecoder.class.getName()).log(Level.WARNING, "PAT pointer field points beyond the end of the payload, discarding this payload" );
                    return;
                }
                // These bytes finish the pending section; with no pending section, appendSection
                // drops them.
                if( sectionBegin > 0 ) {
                    byte[] section = new byte[sectionBegin];
                    System.arraycopy(data, 1, section, 0, sectionBegin);
                    appendSection( section );
                    
                }
                //split payload in 2 parts, the next begining of section
                byte[] restData = new byte[data.length - (sectionBegin + 1)];
                System.arraycopy(data, sectionBegin + 1, restData, 0, data.length - (sectionBegin + 1));

                byte[] section;
                while (restData.length > 0) {

                    // Reading section_length takes 3 bytes. A shorter tail is stored as the start
                    // of a section for later payloads to complete.
                    if (restData.length >= 3) {
                        // check section length if there is another section
                        // within this packet.
                        ByteBitReader pat = new ByteBitReader(restData);
                        pat.readBits(12);
                        int length = pat.readBits(12);
                        if (length > 1021) {
                            /*
                             * section_length -- This is a 12 bit field, the
                             * first two bits of which shall be '00'. It
                             * specifies the number of bytes of the section,
                             * starting immediately following the section_length
                             * field and including the CRC. The value in this
                             * field shall not exceed 1021.
                             */
                            length = 1021;
                        }
                        byte[] remainder;
                        // A whole section of section_length + 3 bytes fits in this payload, e.g.
                        // 16 bytes for section_length 13.
                        if (restData.length >= (length + 3)) {
                            // retrive section length
                            section = Arrays.copyOf(restData, length + 3);

                            // check if there is other section or stuffers
                            if (restData.length > (length + 3))
                                remainder = new byte[restData.length
                                        - (length + 3)];
                            else
                                remainder = new byte[0];

                            if (remainder.length > 0) {
                                System.arraycopy(restData, (length + 3),
                                        remainder, 0, restData.length
                                                - (length + 3));
                                ByteBitReader r = new ByteBitReader(remainder);

                                // Only the first byte after a section is checked. 0xFF means
                                // stuffing and ends this payload; anything else is taken as the
                                // next section's table_id.
                                int lastByte = r.readBits(8);
                                switch (lastByte) {
                                // it is stuffers
                                case 0xff:
                                    remainder = new byte[0];
                                    break;
                                default:
                                    // it is next section
                                    break;
                                }
                            }
                            // add this section in arrays
                            sections.add(section);
                            // the section is complete, so try to validate it
                            tryCompleteSection();
                        } else {
                            // the section continues in the following packets
                            sections.add(restData);
                            // no other data within this packet
                            remainder = new byte[0];
                        }
                        // The loop goes on with whatever followed the section and ends on stuffing
                        // or when nothing is left.
                        restData = remainder;
                    } else {
                        // send the begining of this section
                        sections.add(restData);
                        // no other data within this packet
                        restData = new byte[0];
                    }
                }

            } catch (BitReaderException e ) {
                Logger.getLogger(PatDecoder.class.getName()).log(Level.SEVERE, "BitStreamReaderException occured while trying to read a PAT section with a section beginning, this should NOT happen" ); 
            } 
    }
}
