package app.mpeg.ts.demux;

import bitstream.BitReaderException;
import bitstream.ByteBitReader;
import bitstream.Crc32Util;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Observable;
import java.util.logging.Level;
import java.util.logging.Logger;

// State class for a PMT
public class PmtDecoder extends Observable {

    /**
     * Reassembles PMT sections for one program from TS payloads and keeps the last accepted
     * program definition. Observers get the program number each time a new version passes every
     * check.
     */
    private int programNumber;
    private int pmtPid;
    private ProgramDefinition programDefinition;
    private int currentVersion;
    /**
     * Byte arrays of section data in arrival order. Only the last entry is extended by appendData,
     * and an incomplete section stays pending only while it is the last entry.
     */
    private ArrayList pendingSections;

    public PmtDecoder(int programNumber, int pmtPid) {
        this.programNumber = programNumber;
        this.pmtPid = pmtPid;
        this.programDefinition = new ProgramDefinition();
        // -42 lies outside the 5-bit version range 0..31, so the first section that passes the
        // checks always counts as a new version.
        this.currentVersion = -42;
        pendingSections = new ArrayList();
    }

    /**
     * Process PMT section data that has been accumulated in pendingSections. Once a section is fully
     * accumulated, this method checks that the CRC is ok, updates the current version in case it changed and fires
     * notification to observers.
     */
    private void processSections() {
        // Sections are taken from the front. An incomplete one goes back and ends the loop if it
        // is the last entry; otherwise it is dropped.
        while (!pendingSections.isEmpty()) {
            byte[] sectionData = (byte[]) pendingSections.remove(0);
            int sectionLength = readSectionLength(sectionData);

            // A length below 1 means the reader could not get the header yet, or section_length
            // was 0.
            if (sectionLength < 1) { // length unknown yet
                if (!pendingSections.isEmpty()) { // shouldn't happen though
                    continue;
                } else {
                    pendingSections.add(sectionData); // re-add to pending sections
                    break;
                }
            }

            // section_length counts the bytes after the 3-byte header, so section_length 13 needs
            // 16 bytes.
            if (sectionData.length < sectionLength + 3) { // not enough data yet
                if (!pendingSections.isEmpty()) { // shouldn't happen though
                    continue;
                } else {
                    pendingSections.add(sectionData); // re-add to pending sections
                    break;
                }
            } else { // enough data yet
                // Now we care only about that much
                sectionData = Arrays.copyOf(sectionData, sectionLength + 3);

                // process the full section of data
                try {

                    // Extra bytes beyond section_length + 3 have been cut off, so the
                    // end-of-section check after the ES loop compares against the exact section
                    // size.
                    ByteBitReader reader = new ByteBitReader(sectionData);

                    // check table ID
                    if (reader.readBits(8) != 0x02) {
                        Logger.getLogger(PmtDecoder.class.getName()).log(Level.WARNING, "Funny, PMT table ID is wrong. Discarding this PMT occurence.");
                        continue;
                    }

                    // check section syntax indicator and the following '0' bit
                    if (reader.readBits(2) != 0x02) {
                        Logger.getLogger(PmtDecoder.class.getName()).log(Level.WARNING, "Funny, bits 9 and 10 are wrong. Discarding this PMT occurence.");
                        continue;
                    }

                    reader.readBits(2); // skip reserved bits
                    // readSectionLength already took the length; this read only moves the reader
                    // forward.
                    reader.readBits(12); // skip section length

                    // check program number
                    int programNumber = reader.readBits(16);
                    // The local programNumber shadows the field. A section for another program is
                    // dropped without touching any state.
                    if (programNumber != this.programNumber) {
                        Logger.getLogger(PmtDecoder.class.getName()).log(Level.WARNING, "Funny, program number changed within PMT table. Discarding this PMT occurence.");
                        continue;
                    }

                    reader.readBits(2); //skip reserved bits

                    // check version and current_next indicator bit (we will update the version only if the CRC check later passes)
                    int version = reader.readBits(5);
                    // A section with the version already accepted is skipped without a CRC check.
                    // currentVersion changes only after every check and the CRC pass, so a
                    // rejected section never blocks a later copy of the same version.
                    if (this.currentVersion != version) { // only for a *new* version
                        // A current_next_indicator of 0 marks a table that does not apply yet;
                        // such sections are ignored.
                        if (reader.readBits(1) == 0x01) {

                            // we don't care about "pending" PMTs which we cannot apply yet (bit current_next_indicator not set)

                            // sanity checks
                            // sectionNumber
                            if (reader.readBits(8) != 0x00) {
                                // Only single-section PMTs are accepted: section_number and
                                // last_section_number must both be 0.
                                Logger.getLogger(PmtDecoder.class.getName()).log(Level.WARNING, "Funny, this section number not 0 in a PMT section. Discarding this PMT occurence.");
                                continue;
                            }
                            // lastSectionNumber
                            if (reader.readBits(8) != 0x00) {
                                Logger.getLogger(PmtDecoder.class.getName()).log(Level.WARNING, "Funny, this section number not 0 in a PMT section. Discarding this PMT occurence.");
                                continue;
                            }
                            reader.readBits(3); // skip reserved bits

                            // get PCR PID
                            int pcrPid = reader.readBits(13);
                            if (pcrPid != 0 && pcrPid != 1 && pcrPid < 16 && pcrPid > 8190 && pcrPid != 8191) {
                                Logger.getLogger(PmtDecoder.class.getName()).log(Level.WARNING, "Invalid PCR PID defined in a PMT section (" + pcrPid + "). Discarding this PMT occurence.");
                                continue;
                            }

                            // get program info length
                            reader.readBits(4); // skip reserved bits

                            // The field holds 12 bits, but values above 1023 are rejected. The
                            // program descriptors are kept as raw bytes; a length of 0 gives an
                            // empty array.
                            int progInfoLength = reader.readBits(12);
                            if (progInfoLength > 1023) {
                                Logger.getLogger(PmtDecoder.class.getName()).log(Level.WARNING, "Invalid program descriptor length defined in a PMT section (" + progInfoLength + "). Discarding this PMT occurence.");
                                continue;
                            }
                            byte[] programDescriptor = new byte[progInfoLength];
                            if (progInfoLength > 0) {
                                for (int i = 0; i < progInfoLength; i++) {
                                    programDescriptor[i] = (byte) reader.readBits(8);
                                }
                            }


                            // read all ES descriptors one by one
                            int mpegParsingPointer = 12 + progInfoLength;
                            ArrayList esInfosList = new ArrayList();
                            int esCount = 0;

                            // mpegParsingPointer is the byte offset into sectionData. It starts
                            // after the 12 fixed header bytes and the program descriptors. The
                            // loop runs while at least 5 bytes (one minimal ES entry) remain
                            // before the 4 CRC bytes: for a 40-byte section, while the pointer is
                            // at most 31.
                            while (mpegParsingPointer <= sectionData.length - 4 - 5) { // only as long as there is more than 5 bytes (5 = smallest ES_info tuple)
                                StreamInfo infos = new StreamInfo();

                                // get stream type
                                infos.setStreamType(reader.readBits(8));
                                mpegParsingPointer++;

                                reader.readBits(3); // skip reserved bits

                                infos.setPid(reader.readBits(13));
                                // Each ES entry has 5 fixed bytes before its descriptors: stream
                                // type (1), reserved+PID (2), reserved+ES info length (2).
                                mpegParsingPointer += 2;

                                if (pcrPid == infos.getPid()){
                                    infos.setScrambled(true);
                                }

                                reader.readBits(4); // skip reserved bits

                                // get elementary stream info length
                                int esLength = reader.readBits(12);
                                mpegParsingPointer += 2;

                                // Lengths above 1023 are only logged. The entry is still added
                                // with no payload set, and its descriptor bytes are not skipped.
                                if (esLength > 1023) {
                                    Logger.getLogger(PmtDecoder.class.getName()).log(Level.WARNING, "Invalid elementary stream descriptor length defined in a PMT section (" + esLength + "). Discarding this PMT occurence.");
                                } else {
                                    byte[] esData = new byte[esLength];

                                    if (esLength > 0) {
                                        for (int i = 0; i < esLength; i++) {
                                            esData[i] = (byte) reader.readBits(8);
                                            mpegParsingPointer++;
                                        }
                                    }

                                    infos.setPayload(esData);
                                }

                                // Each ES entry is added to the list exactly once, either as a
                                // SubtitlingDescriptor or as the plain StreamInfo.
                                if (infos.getStreamType() == StreamType.Ox06.getCode()) {
                                    // currently we handle only subtitling descriptor
                                    try {
                                        SubtitlingDescriptor sub = new SubtitlingDescriptor(infos.getStreamType(), infos.getPid(), infos.getPayload(), infos.isScrambled());
                                        esInfosList.add(sub);
                                    } catch (Exception ex) {
                                        // a catched exception means that the ES was indeed not a subtitle ES, hence adding a generic StreamInfo instance
                                        esInfosList.add(infos);
                                    }
                                } else {
                                    esInfosList.add(infos);
                                }

                                esCount++;
                            } // ENDWHILE

                            mpegParsingPointer += 4; // CRC bytes

                            // Once the 4 CRC bytes are counted, the pointer must sit exactly at
                            // the section end; any other value means the ES entries did not fill
                            // the section.
                            if (mpegParsingPointer != sectionData.length) {
                                Logger.getLogger(PmtDecoder.class.getName()).log(Level.WARNING, "Read PMT section with N1=" + esCount + ", only CRC bytes should remain, but this ain't so. Discarding this PMT occurence.");
                                continue;
                            }

                            // compute CRC-32 (get CRC from bit stream, recompute yourself), discard section in case of mismatch
                            long crcStream = reader.readLong(32);

                            // The CRC covers every section byte from table_id up to the 4 CRC
                            // bytes: a 40-byte section feeds 36 values to the check.
                            int[] tmpArray = new int[sectionData.length - 4];
                            ByteBitReader secDataReader = new ByteBitReader(sectionData);
                            for (int i = 0; i < sectionData.length - 4; i++) {
                                tmpArray[i] = secDataReader.readBits(8);
                            }

                            long crcComputed = Crc32Util.checksum(tmpArray);

                            // On a mismatch currentVersion stays unchanged, so a later copy of
                            // this version is still tried.
                            if (crcStream != crcComputed) {
                                Logger.getLogger(PatDecoder.class.getName()).log(Level.INFO, "CRC32 check for a PMT section did not pass, discarding this PMT.");
                                continue;
                            }


                            // CRC passed, now we can update the version and the current version
                            this.currentVersion = version;
                            // The definition is replaced as a whole, and only after every check
                            // has passed, so a rejected section never leaves a half-filled
                            // definition.
                            this.programDefinition = new ProgramDefinition();
                            this.programDefinition.setPcrPid(pcrPid);
                            this.programDefinition.setProgramDescriptor(programDescriptor);
                            this.programDefinition.setElementaryStreams(esInfosList);


                            // tell observers we got ourselves some updated PMT now
                            setChanged();
                            // Observers receive the program number as an Integer.
                            notifyObservers(Integer.valueOf(programNumber));
                            clearChanged();

                            // now that the current version is updated, all PMTs with the old version number will be ignored
                        }
                    }
                } catch (BitReaderException ex) {
                    // Any read failure or other exception drops only this section; the loop moves
                    // on to the next pending one.
                    Logger.getLogger(PmtDecoder.class.getName()).log(Level.SEVERE, "BitStreamReaderException occured while trying to read PMT section version and current_next indicator, this should NOT happen");
                } catch (Exception other) {
                    Logger.getLogger(PmtDecoder.class.getName()).log(Level.SEVERE, "Exception occured while trying to read PAT section version and current_next indicator, this should NOT happen");
                    other.printStackTrace();
                }
            } // END if (... section already fully accumulated per TS packet
        } // END while (section data pending for processing)
    }

    /**
     * Read section length in section header.
     * @param sectionData
     * @return section length found in section header.
     */
    private int readSectionLength(byte[] sectionData) {
        // Returns the 12-bit section_length from the first 3 header bytes, capped at 1021, or -1
        // when the reader throws.
        int sectionLength = 1021;

        try {
            ByteBitReader reader = new ByteBitReader(sectionData);
            reader.readBits(12);
            sectionLength = reader.readBits(12);

            // With the cap, at most 1024 bytes are ever awaited for one section.
            if (sectionLength > 1021) {
                Logger.getLogger(PatDecoder.class.getName()).log(Level.WARNING, "Funny, I saw a PMT section length greater than 1021 and will pretend to have seen 1021.");
                sectionLength = 1021;
            }
        } catch (BitReaderException ex) {
            return -1;
        }

        return sectionLength;
    }

    public int getPmtPid() {
        return pmtPid;
    }

    /**
     * Receives a new byte array that is supposed to be the continuation of a PMT section.
     * @param data
     */
    public void appendData(byte[] data) {
        // Continuation bytes always go onto the last pending section. With nothing pending there
        // is no section start to attach them to, so they are dropped.
        if (!pendingSections.isEmpty()) { // section data available
            byte[] lastSection = (byte[]) pendingSections.remove(pendingSections.size() - 1);
            byte[] tmp = Arrays.copyOf(lastSection, lastSection.length + data.length);
            System.arraycopy(data, 0, tmp, lastSection.length, data.length);
            pendingSections.add(tmp); //re-add to pending sections
            processSections();
        } else {
            Logger.getLogger(PmtDecoder.class.getName()).log(Level.INFO, "PMT section data arrived, with payload starts flag not set, but no sections present in PMT decoder (this should only happend when starting to decode a stream)");
        }
    }

    /**
     * Receives a new byte array that is supposed to be a PSI with the pointer_field header.
     * @param data
     */
    public void handlePayloadStart(byte[] data) {
        // Payload layout: the pointer_field byte, then pointer_field bytes that finish the
        // previous section, then new sections. With pointer_field 5, bytes 1..5 complete the old
        // section and the new one starts at byte 6.
        try {
            // handle the first byte of the data (the pointer field)
            ByteBitReader reader = new ByteBitReader(data);
            int pointerField = reader.readBits(8);
            // A pointer past the payload end drops the whole payload, including any tail meant for
            // the previous section.
            if (pointerField + 1 > data.length) {
                Logger.getLogger(PmtDecoder.class.getName()).log(Level.WARNING, "Funny, PMT pointer field (" + pointerField + ") points beyond the payload. Discarding this PMT payload.");
                return;
            }
            if (pointerField > 0) {
                byte[] extraData = new byte[pointerField];
                System.arraycopy(data, 1, extraData, 0, pointerField);
                // let's copy that stuff to the end of the current section(s)
                appendData(extraData);
            }
            // now remove that part from data

            byte[] tmpData = new byte[data.length - (pointerField + 1)];
            System.arraycopy(data, pointerField + 1, tmpData, 0, data.length - (pointerField + 1));
            data = Arrays.copyOf(tmpData, tmpData.length);

            int sectionLen = 0;

            // iterate over all section headers and feed the section reassembler
            while (data.length > 0) {
                // Fewer than 3 bytes cannot hold a section header, so they are kept pending as
                // they are.
                if (data.length >= 3) {
                    reader = new ByteBitReader(data);
                    // skip table ID and flags, then read the section length
                    reader.readBits(12);
                    sectionLen = reader.readBits(12);

                    // Same cap as readSectionLength, so both agree on the section size.
                    if (sectionLen > 1021) {
                        sectionLen = 1021;
                    }

                    // A whole section is the 3-byte header plus section_length: 0x0D gives 16
                    // bytes.
                    int lengthToCopy = sectionLen + 3;
                    byte[] currentSection = null;
                    tmpData = new byte[0];

                    if (data.length >= lengthToCopy) { // TS packet contains all the current section plus some stuff next
                        // let's get a section w/o the potential stuff next
                        currentSection = Arrays.copyOf(data, lengthToCopy);
                        if (data.length > lengthToCopy) { // is there some stuff for next section?
                            tmpData = new byte[data.length - lengthToCopy];
                        } else {
                            tmpData = new byte[0];
                        }
                        // are we lucky and it is a real next section or only filling bytes?
                        if (tmpData.length > 0) { // there is some stuff left, but is a new section or filling bytes?
                            System.arraycopy(data, lengthToCopy, tmpData, 0, data.length - lengthToCopy);
                            reader = new ByteBitReader(tmpData);
                            // 0xFF where a table_id would be marks stuffing, and the rest of the
                            // payload is ignored.
                            if (reader.readBits(8) == 0xff) { // filler bytes found
                                tmpData = new byte[0];
                            }
                        }

                        // now process the "current" or new section
                        pendingSections.add(currentSection);
                        // Each complete section is processed before the next one in this payload
                        // is split off.
                        processSections();
                        data = tmpData;
                    } else {
                        // The section runs on into later packets. It stays the last pending entry
                        // so appendData can extend it.
                        pendingSections.add(data);
                        data = new byte[0];
                    }
                } else { // there's some stuff left, but already less than 3 bytes long...
                    if (data.length > 0) {
                        // re-add this data
                        pendingSections.add(data);
                        data = new byte[0];
                    }
                }
            }
        } catch (BitReaderException ex) {
            Logger.getLogger(PmtDecoder.class.getName()).log(Level.SEVERE, "BitStreamReaderException occured while trying to read a PMT section with a section beginning, this should NOT happen");
        }
    }



    @Override
    public String toString() {
        return "Program no=" + this.programNumber + ", PMT PID=" + this.pmtPid + ", ProgramDefinition : " + this.programDefinition.toString();
    }
}
