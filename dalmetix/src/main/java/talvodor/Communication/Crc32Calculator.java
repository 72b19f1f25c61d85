package talvodor.Communication;

public final class Crc32Calculator
{
	/// The simple checksum the TCP packet header carries: the sum of all bytes, modulo 256
	public static int ProcessSimpleSum(byte[] data)
	{
		int sum = 0;
		// Masking reads bytes unsigned: 0xFF and 0x02 sum to 257, giving 1.
		for (byte b : data)
			sum += b & 0xFF;
		return sum & 0xFF;
	}
}
