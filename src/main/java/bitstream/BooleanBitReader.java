package bitstream;

/**
 * Instances of this class can "parse" a byte array wise making the bits available as boolean
 */
public class BooleanBitReader extends BitReader
{
	public BooleanBitReader(byte bits[])
	{
		this(bits, new boolean[bits.length * 8]);
	}

	/**
	 * output needs at least 8 entries per input byte. Each byte fills its 8 slots highest bit
	 * first, so 0x80 sets only the first slot.
	 */
	public BooleanBitReader(byte bits[], boolean output[])
	{
		super(output);

		for (int i = 0; i < bits.length; i++)
		{
			this.bits[(i * 8) + 0] = (bits[i] & 128) != 0;
			this.bits[(i * 8) + 1] = (bits[i] & 64) != 0;
			this.bits[(i * 8) + 2] = (bits[i] & 32) != 0;
			this.bits[(i * 8) + 3] = (bits[i] & 16) != 0;
			this.bits[(i * 8) + 4] = (bits[i] & 8) != 0;
			this.bits[(i * 8) + 5] = (bits[i] & 4) != 0;
			this.bits[(i * 8) + 6] = (bits[i] & 2) != 0;
			this.bits[(i * 8) + 7] = (bits[i] & 1) != 0;
		}
	}
}
