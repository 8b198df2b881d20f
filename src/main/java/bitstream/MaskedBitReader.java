package bitstream;

/**
 * Base class for bit-wise pull parsers
 * Instances of this class read the bits of a byte array directly, using one bit mask per bit position
 */
abstract public class MaskedBitReader 
{
	private byte[] data;
	private int position = 0;
	private int[] masks;
	private int bitCount;
	
	/**
	 * The mask array needs 8 entries, one per bit position in a byte, listed in reading order. The
	 * data array is kept, not copied.
	 */
	MaskedBitReader(byte[] dataArray, int[] maskArray)
	{
		this.data = dataArray;
		this.masks = maskArray;
		// This is the total number of readable bits. The readBits parameter with the same name is
		// the request size and hides this field.
		this.bitCount = dataArray.length * 8;
	}
	
	/**
	 * Read a single bit
	 * @return Value of the current bit, either 1 or 0
	 * @throws BitReaderException Thrown if there are less than 1 bit left to read
	 */
	public int readBit() throws BitReaderException
	{
		return this.readBits(1);
	}
	
	/**
	 * Read up to 32 bits
	 * @param bitCount Number of bits to return
	 * @return Value of bitCount bits
	 * @throws BitReaderException Thrown if there are less than bitCount bits left to read, or if bitCount is not within 1 and 32
	 */
	public int readBits(int bitCount) throws BitReaderException
	{
		// Error checks
		if (bitCount < 1 || bitCount > 32)
		{
			throw new BitReaderException("Number of bits cant be : " + bitCount);
		}
		
		int remaining = this.bitCount - this.position;
				
		if (bitCount > remaining)
		{
			throw new BitReaderException("You asked for " + bitCount + "bits, but only " + remaining + " bits available.");
		}
		
		int result = 0;		

		// Get the bits and shift
		for (int i = this.position; i < this.position + bitCount; i++)
		{
			if (i > this.position)
			{
				result = result << 1;
			}

			// Bit i lives in byte i / 8 and is picked out by mask i % 8, so bit 10 tests data[1]
			// against masks[2].
			if ((this.data[i / 8] & this.masks[i % 8]) != 0)
			{
				result++;
			}
		}
		
		// The position moves only after both checks pass, so a failed read consumes nothing.
		this.position += bitCount;
		
		return result;
	}
	
	/**
	 * Read up to 64 bits
	 * @param bitCount Number of bits to return
	 * @return Value of bitCount bits
	 * @throws BitReaderException Thrown if there are less than bitCount bits left to read, or if bitCount is not within 1 and 64
	 */
	public long readLong(int bitCount) throws BitReaderException
	{
		if (bitCount < 1 || bitCount > 64)
		{
			throw new BitReaderException("Number of bits cant be : " + bitCount);
		}
		
		int remaining = this.bitCount - this.position;
				
		if (bitCount > remaining)
		{
			throw new BitReaderException("You asked for " + bitCount + "bits, but only " + remaining + " bits available.");
		}
		
		// As in readBits, a full 64-bit read can come back negative.
		long result = 0;		

		// Get the bits and shift
		for (int i = this.position; i < this.position + bitCount; i++)
		{
			if (i > this.position)
			{
				result = result << 1;
			}			

			if ((this.data[i / 8] & this.masks[i % 8]) != 0)
			{
				result++;
			}		
		}
		
		this.position += bitCount;
		
		return result;
	}
}
