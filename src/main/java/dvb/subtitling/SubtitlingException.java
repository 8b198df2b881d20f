/*
 * Signals invalid DVB subtitling data as a BitStreamException, with or without a message.
 */
package dvb.subtitling;

import bitstream.BitStreamException;

public class SubtitlingException extends BitStreamException {

	public SubtitlingException() {
		super();
	}

	public SubtitlingException(String message) {
		super(message);
	}
}
