package talvodor.Crypting;

/// The intermediate state of a digest, as the native library saves and resumes it
public class DigestState
{
	private final byte[] __Bytes;
	private final long __BytesCount;

	public DigestState(byte[] state, int bytesCount)
	{
		__Bytes = state;
		__BytesCount = bytesCount;
	}

	/**
	 * Same as the other constructor with the arguments swapped; either way the array itself is
	 * kept, not a copy.
	 */
	public DigestState(int bytesCount, byte[] state)
	{
		this(state, bytesCount);
	}

	public byte[] Bytes()
	{
		return __Bytes;
	}

	public long BytesCount()
	{
		return __BytesCount;
	}

	public byte[] GetState()
	{
		return __Bytes;
	}
}
