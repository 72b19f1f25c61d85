/*
 * Builds a header for 300 bytes of data through TcpPacketGateway and parses it back. It checks
 * that the header records the length, that it accepts its own data and that it rejects the data
 * once one byte has changed.
 */
package talvodor.Communication.Tcp;

import static org.junit.Assert.*;

import org.junit.Test;

public class TcpPacketHeaderTest
{
	@Test
	public void HeaderAcceptsItsDataAndRefusesACorruptedByte() throws Exception
	{
		byte[] data = new byte[300];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)(i * 7);
		byte[] headerBytes = new byte[TcpPacketHeader.Size()];
		TcpPacketGateway.CreateHeader(data, headerBytes);
		TcpPacketHeader header = TcpPacketGateway.CreateTcpPacketHeader(headerBytes);

		assertEquals(300, header.Length());
		assertFalse(TcpPacketHeader.Empty().equals(header));
		TcpPacketGateway.CheckAcceptedData(data, header);

		// Changing one byte in the middle of the data must make CheckAcceptedData throw
		// TcpCommunicationException.
		data[123]++;
		try
		{
			TcpPacketGateway.CheckAcceptedData(data, header);
			fail("a corrupted byte was accepted");
		}
		catch (TcpCommunicationException ex)
		{
		}
	}
}
