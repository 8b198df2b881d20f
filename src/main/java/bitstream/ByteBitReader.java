package bitstream;

/**
 * Instances of this class can "parse" a byte array bit wise, testing each bit with a mask from most to least significant
 */
public class ByteBitReader extends MaskedBitReader
{
	/**
	 * Highest bit first, so reads match BooleanBitReader's bit order.
	 */
	private static final int[] MASKS = {0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01};
	
	public ByteBitReader(byte bits[])
	{
		super(bits, MASKS);
	}
	
}
