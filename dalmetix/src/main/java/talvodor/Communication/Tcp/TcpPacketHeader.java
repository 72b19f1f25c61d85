package talvodor.Communication.Tcp;

/// Packet header: data length (4 bytes) and the simple checksum of the data (1 byte)
final class TcpPacketHeader
{
	/**
	 * Shared header with zero length and zero checksum; Empty() always returns this same object.
	 */
	private static final TcpPacketHeader __Empty = new TcpPacketHeader(0, 0);

	private final int __Length;
	private final int __Crc32;

	public TcpPacketHeader(int length, int crc32)
	{
		__Length = length;
		__Crc32 = crc32;
	}

	public static TcpPacketHeader Empty()
	{
		return __Empty;
	}

	/**
	 * Fixed wire size: 4 bytes for the data length plus 1 byte for the checksum.
	 */
	public static int Size()
	{
		return 5;
	}

	public int Length()
	{
		return __Length;
	}

	public int Crc32()
	{
		return __Crc32;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof TcpPacketHeader))
			return false;
		TcpPacketHeader other = (TcpPacketHeader) obj;
		return __Length == other.__Length && __Crc32 == other.__Crc32;
	}

	@Override
	public int hashCode()
	{
		return __Length * 31 + __Crc32;
	}
}
