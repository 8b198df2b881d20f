package app.ts;

import bitstream.BitStreamException;

/**
 * Exception thrown while parsing the data stream. 
 */
public class StreamException extends BitStreamException {

    /**
     * A subtype of BitStreamException, so handlers of that type also catch stream errors.
     */
    public StreamException() {
    }

    public StreamException(String msg) {
        super(msg);
    }
    
}
