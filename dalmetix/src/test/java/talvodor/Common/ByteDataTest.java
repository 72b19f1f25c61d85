/*
 * Checks that Helper writes an LBA number's digits and then the signature at the start of a
 * buffer, and that a non-fixed ByteArrayList appends data from an array and from a buffer.
 */
package talvodor.Common;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ByteDataTest
{
	@Test
	public void TheSignatureFollowsTheLBANumber()
	{
		ByteBuffer buffer = ByteBuffer.allocate(512);
		Helper.FillByteDataWithLBANumberAndSignature(buffer, 1234, "DSK");
		// ISO_8859_1 maps each byte to one character, so the first seven bytes read back as the
		// four digits followed by the three signature letters.
		assertEquals("1234DSK", new String(buffer.array(), 0, 7, StandardCharsets.ISO_8859_1));
	}

	@Test
	public void ANonFixedListGrowsForBufferData()
	{
		ByteArrayList list = new ByteArrayList(4, false);
		list.Add(new byte[] { 1, 2, 3 });
		list.Add(ByteBuffer.wrap(new byte[] { 4, 5, 6 }), 3);
		// Three bytes from an array and then three read from a buffer must come back in order as
		// one six-byte array.
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6 }, list.ToArray());
	}
}
