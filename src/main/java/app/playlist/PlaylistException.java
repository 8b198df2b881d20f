package app.playlist;

import bitstream.BitStreamException;

/**
 * Exception thrown while parsing a M3U playlist.
 */

public class PlaylistException extends BitStreamException {

    /**
     * A subtype of BitStreamException, so handlers of that type also catch playlist errors.
     */
    public PlaylistException() {
    }

    public PlaylistException(String msg) {
        super(msg);
    }
}
