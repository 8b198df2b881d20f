package bitstream;

/**
 * Basic Exception class for parser errors
 */
public class BitReaderException extends BitStreamException 
{	
	public BitReaderException()
	{
		super();
	}
	
	/**
	 * The text can be read back through getReason.
	 */
	public BitReaderException(String reason)
	{
		super(reason);
	}
}
