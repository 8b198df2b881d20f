package bitstream;

/**
 * Base class for bit-wise pull parsers
 * Instances of this class can "parse" a byte array wise making the bits available as boolean values
 */
abstract public class BitReader 
{
	protected boolean bits[];
	private int position = 0;
	
	/**
	 * The array is kept, not copied; subclasses fill it after this call, and reads see what they
	 * write.
	 */
	BitReader(boolean _bits[])
	{
		this.bits = _bits;		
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
	 * @param bit_count Number of bits to return
	 * @return Value of bit_count bits
	 * @throws BitReaderException Thrown if there are less than bit_count bits left to read, or if bit_count is not within 1 and 32
	 */
	public int readBits(int bit_count) throws BitReaderException
	{
		// Error checks
		if (bit_count < 1 || bit_count > 32)
		{
			throw new BitReaderException("Number of bits cant be : " + bit_count);
		}
		
		int remaining = this.bits.length - this.position;
				
		if (bit_count > remaining)
		{
			throw new BitReaderException("You asked for " + bit_count + "bits, but only " + remaining + " bits available.");
		}
		
		// Bits are taken most significant first, so reading the three bits 1, 0, 1 gives 5. A full
		// 32-bit read puts the first bit in the sign bit, so the result can be negative.
		int result = 0;		

		// Get the bits and shift
		for (int i = this.position; i < this.position + bit_count; i++)
		{
			if (i > this.position)
			{
				result = result << 1;
			}

			if (this.bits[i])
			{
				result++;
			}		
		}
		
		// The position moves only after both checks pass, so a failed read consumes nothing.
		this.position += bit_count;
		
		return result;
	}
	
	/**
	 * Read up to 64 bits
	 * @param bit_count Number of bits to return
	 * @return Value of bit_count bits
	 * @throws BitReaderException Thrown if there are less than bit_count bits left to read, or if bit_count is not within 1 and 64
	 */
	public long readLong(int bit_count) throws BitReaderException
	{
		if (bit_count < 1 || bit_count > 64)
		{
			throw new BitReaderException("Number of bits cant be : " + bit_count);
		}
		
		int remaining = this.bits.length - this.position;
				
		if (bit_count > remaining)
		{
			throw new BitReaderException("You asked for " + bit_count + "bits, but only " + remaining + " bits available.");
		}
		
		// As in readBits, the first bit read ends up highest, so a full 64-bit read can come back
		// negative.
		long result = 0;		

		// Get the bits and shift
		for (int i = this.position; i < this.position + bit_count; i++)
		{
			if (i > this.position)
			{
				result = result << 1;
			}			

			if (this.bits[i])
			{
				result++;
			}		
		}
		
		this.position += bit_count;
		
		return result;
	}
}
