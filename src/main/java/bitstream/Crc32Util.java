/*
 * Computes the CRC bit by bit in a signed int, bringing each byte into the top eight bits before
 * its eight shift steps, and returns the 32 bits as an unsigned long.
 */
package bitstream;

/**
 * CRC-32/MPEG-2, the checksum that ends PSI sections such as the PAT and the PMT.
 */
public class Crc32Util
{
	/**
	 * Polynomial 0x04C11DB7, initial value 0xFFFFFFFF, most significant bit first, no final xor.
	 * Each element is one byte value (0..255); "123456789" gives 0x0376E6E7.
	 */
	public static long checksum(int[] bytes)
	{
		int crc = 0xFFFFFFFF;
		for (int b : bytes)
		{
			crc ^= (b & 0xFF) << 24;
			for (int bit = 0; bit < 8; bit++)
			{
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
			}
		}
		// The mask keeps all 32 bits as a non-negative long, so a checksum with its top bit set is
		// not sign-extended.
		return crc & 0xFFFFFFFFL;
	}
}
