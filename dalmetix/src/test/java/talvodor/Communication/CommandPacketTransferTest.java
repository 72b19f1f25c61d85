/*
 * Sends command packets along the wire path and back, then checks what arrives. A regular packet
 * goes through CommandPacketAdapter to a DataPacket and through BinaryDataFormatter to bytes, then
 * back the same way. Received feeds hand-built DataValues through only the decoding half, so
 * malformed client data can be tried. Quick commands go through QuickCommandSerializer instead. A
 * last test checks that the command name is encoded in the serialized bytes.
 */
package talvodor.Communication;

import static org.junit.Assert.*;

import org.junit.Test;

import dalmetix.ATARegisters;
import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.IDERegister;

public class CommandPacketTransferTest
{
	// a regular command travels as the client and server send it: adapter, formatter, bytes and back
	@Test
	public void RegularCommandComesBackUnchanged() throws Exception
	{
		ATARegisters registers = new ATARegisters();
		registers.Set(IDERegister.ir7, (byte)0xEC);
		registers.Set(IDERegister.ir6, (byte)0xA0);
		// Fourteen parameters of mixed types, including a null, an array of objects and the same
		// registers object twice, so that shared references are exercised as well as values.
		CommandPacket sent = new CommandPacket("PAC", (byte)0, (byte)1, (byte)0, false,
				"text", 7, 1234567890123L, (short)-5, (byte)3, true, new byte[] { 1, -2, 3 },
				ATADeviceLocation.dlSlave, registers, new String[] { "a", "bc" }, null, 'x', new Object[] { "y", 5 }, registers);

		byte[] bytes = new BinaryDataFormatter().Serialize(new CommandPacketAdapter().TransformToDataPacket(sent));
		CommandPacket received = new CommandPacketAdapter().TransformToCommandPacket(new BinaryDataFormatter().Deserialize(bytes));

		assertEquals("PAC", received.CommandName());
		assertEquals(1, received.ChannelIndex());
		Object[] p = received.Parameters();
		assertEquals(14, p.length);
		assertEquals("text", p[0]);
		assertEquals(7, p[1]);
		assertEquals(1234567890123L, p[2]);
		assertEquals((short)-5, p[3]);
		assertEquals((byte)3, p[4]);
		assertEquals(true, p[5]);
		assertArrayEquals(new byte[] { 1, -2, 3 }, (byte[])p[6]);
		assertEquals(ATADeviceLocation.dlSlave, p[7]);
		ATARegisters back = (ATARegisters)p[8];
		assertEquals((byte)0xEC, back.Get(IDERegister.ir7));
		assertEquals((byte)0xA0, back.Get(IDERegister.ir6));
		// The register mask must come back too, not only the two values that were set.
		assertEquals(registers.GetRegMask(), back.GetRegMask());
		assertArrayEquals(new String[] { "a", "bc" }, (Object[])p[9]);
		assertNull(p[10]);
		assertEquals('x', p[11]);
		assertArrayEquals(new Object[] { "y", 5 }, (Object[])p[12]);
		// The second reference to the registers must decode to the very instance the first one
		// produced.
		assertSame(back, p[13]);
	}

	/**
	 * Builds the DataPacket straight from the given values and skips the adapter's sending side,
	 * so the values reach the decoder exactly as written here.
	 */
	static CommandPacket Received(DataValue... values) throws Exception
	{
		byte[] bytes = new BinaryDataFormatter().Serialize(new DataPacket("PAC", (byte)0, (byte)1, (byte)0, false, values));
		return new CommandPacketAdapter().TransformToCommandPacket(new BinaryDataFormatter().Deserialize(bytes));
	}

	// a client's object with a field it left null, and one with a field the server's class does not have
	@Test
	public void NullFieldsComeBackAndUnknownFieldsAreRefused() throws Exception
	{
		// An ATARegisters value whose __Regs field is null; the String after it checks that
		// decoding carries on past the null field.
		DataValue registers = new DataValue(ATARegisters.class, "", new DataValue[] {
				new DataValue(byte[].class, "__Regs", null), new DataValue(short.class, "__RegsMask", (short)3) }, 1);
		Object[] p = Received(registers, new DataValue(String.class, "", "after", 2)).Parameters();
		assertEquals((short)3, ((ATARegisters)p[0]).GetRegMask());
		assertEquals("after", p[1]);
		DataValue unknown = new DataValue(ATARegisters.class, "", new DataValue[] { new DataValue(short.class, "NoSuchField", (short)3) }, 1);
		// A field name that the class lacks must raise CommunicationException rather than be
		// skipped.
		assertThrows(CommunicationException.class, () -> Received(unknown));
	}

	@Test
	public void QuickCommandComesBackUnchanged() throws Exception
	{
		QuickCommandSerializer serializer = new QuickCommandSerializer(new BinaryDataFormatter());
		CommandPacket sent = new CommandPacket("SVC", (byte)0, (byte)1, (byte)0, false, ATADeviceLocation.dlSlave, 1000L, (short)16);

		CommandPacket received = serializer.TransformBytesToVerifyCommand(serializer.TransformToBytes(sent).ToArray());

		// The whole packet is compared through CommandPacket equality, and the channel index is
		// also checked on its own.
		assertEquals(sent, received);
		assertEquals(1, received.ChannelIndex());
	}

	@Test
	public void CommandNamesAreEncodedOnTheWire()
	{
		byte[] bytes = new BinaryDataFormatter().Serialize(new DataPacket("IDC", (byte)0, (byte)0, (byte)0, false, new DataValue[0]));
		// The name must not appear as plain text in the bytes, yet DeserializeCommandName must
		// still recover it.
		assertFalse(new String(bytes).contains("IDC"));
		assertEquals("IDC", new BinaryDataFormatter().DeserializeCommandName(bytes));
	}
}
