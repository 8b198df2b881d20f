/*
 * Checked exception base that keeps its own reason string, "Unknown" unless the string constructor
 * supplies one, and returns it from getReason.
 */
package bitstream;

/**
 * Exception class for bit stream parser
 */
abstract public class BitStreamException extends Exception
{
    private String message = "Unknown";
	
	public BitStreamException()
	{
		super();
	}
	
	public BitStreamException(String reason)
	{
		this.message = reason;
	}
	
	public String getReason()
	{
		return this.message;
	}
}
