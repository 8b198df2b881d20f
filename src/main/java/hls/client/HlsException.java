package hls.client;

import bitstream.BitStreamException;

/**
 * Exception to signal that error occurred in HLS client implementation.
 * 
 */
public class HlsException extends BitStreamException {

    /**
     * Constructor for exception.
     */
    public HlsException() {
    }

    /**
     * Constructor for exception.
     *
     * @param message exception error message
     */
    public HlsException(String message) {
        // HlsClient passes only the message of the exception it wraps, which may be null.
        super(message);
    }
}
