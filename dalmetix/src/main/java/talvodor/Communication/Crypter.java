package talvodor.Communication;

/// Encodes command names on the wire: each 8-bit character is xored with a key, so the length is kept
final class Crypter
{
	private static final char KEY = 0x5A;

	static String Encode(String value)
	{
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++)
			chars[i] = (char)((chars[i] ^ KEY) & 0xFF);
		return new String(chars);
	}

	static String Decode(String value)
	{
		// Xoring twice with the same key restores the value, so Decode is Encode.
		return Encode(value);
	}
}
