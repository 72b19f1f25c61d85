package talvodor.Common;

import java.nio.ByteBuffer;
import java.util.HashMap;

/// A map whose keys are found by the content of byte arrays, not by the array objects
@SuppressWarnings("serial")
public class BytesKeyMap extends HashMap<ByteBuffer, Object>
{
	public Object Get(byte[] data, int offset, int length)
	{
		return get(ByteBuffer.wrap(data, offset, length));
	}

	/**
	 * The key array is wrapped, not copied; changing it later breaks lookup.
	 */
	public Object put(byte[] key, Object value)
	{
		return put(ByteBuffer.wrap(key), value);
	}
}
