/*
 * Integration tests for the IDE disk on controller 1, driven over TCP through a server process
 * that RemoteClient starts. StartServer must run first: it fills the shared static client and the
 * send/receive socket that every test uses, and checks that a master disk is detected. Sectors are
 * written with SCSI commands and read back with SCSI reads, PIO reads and raw ATA commands, so
 * each path is checked against the same data.
 */
package talvodor.Communication;

import static org.junit.Assert.*;
import static talvodor.Communication.RemoteClient.*;

import java.io.File;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.ATAIdentifyStatus;
import dalmetix.Enums.ATAResult;
import dalmetix.Enums.DataDirection;
import dalmetix.Enums.IOMode;
import dalmetix.Enums.SCSIResult;

/// The IDE disk behind the USB IDE bridge (controller 1), from a remote client, in the stand-in
public class IDEBridgeIT
{
	static RemoteClient __Client;
	static Socket __Data;

	@BeforeClass
	public static void StartServer() throws Exception
	{
		__Client = new RemoteClient();
		// Only the first of the four sockets, the send/receive port, carries commands here.
		__Data = __Client.ConnectAll()[0];
		assertEquals(ATAIdentifyStatus.idsDiskDetected, Identify(ATADeviceLocation.dlMaster)[0]);
	}

	@AfterClass
	public static void StopServer() throws Exception
	{
		__Client.close();
	}

	/**
	 * Puts 1 in the controller byte and 0 in channel and device, so every bridged command targets
	 * controller 1, channel 0.
	 */
	static CommandPacket Bridge(String name, Object... parameters)
	{
		return new CommandPacket(name, (byte)1, (byte)0, (byte)0, false, parameters);
	}

	/// an IDENTIFY string: two characters a word, the first one in the high byte
	static String Text(byte[] identify, int offset, int length)
	{
		byte[] text = new byte[length];
		for (int i = 0; i < length; i++)
			text[i] = identify[offset + (i ^ 1)];
		return new String(text).trim();
	}

	static Object[] Identify(ATADeviceLocation location) throws Exception
	{
		return Call(__Data, Bridge(Commands.IDENTIFY_DEVICE, location, 20000)).Parameters();
	}

	/// PAC: the ATA result and the data
	static Object[] ProcessATACommand(DataDirection direction, int command, int lba, int transferSize) throws Exception
	{
		// Only the low byte of lba is used, so callers must stay below 256; 0xE0 selects LBA mode
		// on the master.
		byte[] registers = { 0, 0, 1, (byte)lba, 0, 0, (byte)0xE0, (byte)command, 0 };
		Reply reply = new Reply(__Data, Bridge(Commands.PROCESS_ATA_COMMAND, direction, transferSize, 512, registers, (short)0xFC));
		// The three values are read from the reply one after another.
		return new Object[] { reply.Enum(), reply.Int(), reply.ByteArray() };
	}

	/// "1" on the master of a controller's channel 0: the SCSI result and the data
	static Object[] ReadSectors(Socket socket, int controller, long lba, int count) throws Exception
	{
		Reply reply = new Reply(socket, new CommandPacket(Commands.SCSI_READ_SECTORS, (byte)controller, (byte)0, (byte)0, false, (byte)0, lba, count, 512));
		return new Object[] { reply.Byte(), reply.ByteArray() };
	}

	@Test
	public void IdentifyDrivesListsTheBridge() throws Exception
	{
		DataValue[] controllers = (DataValue[])CallRaw(__Data, Command(Commands.INITIALIZE_DRIVES_CONFIGURATION, 0)).DataValues()[0].GetValue();
		assertEquals(2, controllers.length);
		assertEquals("IDE Bridge Controller", Value(controllers[1], "__Description"));
		assertEquals(1, ((DataValue[])Value(controllers[1], "__Channels")).length);
	}

	@Test
	public void IdentifyGivesTheImagesIdentityAndNoSlave() throws Exception
	{
		byte[] block = (byte[])Identify(ATADeviceLocation.dlMaster)[1];
		// Words 27 to 46 hold the model string and words 10 to 19 the serial number, padded with
		// spaces that Text trims.
		assertEquals("DiskSense-StandIn-IDE", Text(block, 54, 40));
		assertEquals("DSI0000001", Text(block, 20, 20));
		long sectors = 0;
		// Words 100 to 103 hold the 48-bit sector count least significant byte first, so the loop
		// starts at byte 207 and shifts each lower byte in.
		for (int i = 207; i >= 200; i--)
			sectors = (sectors << 8) | (block[i] & 0xFF);
		// The first space-separated token of DISKSENSE_IDE is the disk image, and its size divided
		// by 512 must equal the reported count.
		assertEquals(new File(System.getenv("DISKSENSE_IDE").split(" ")[0]).length() / 512, sectors);
		assertEquals(ATAIdentifyStatus.idsNotDetected, Identify(ATADeviceLocation.dlSlave)[0]);
		// Leaves the master as the last device identified after the slave probe.
		Identify(ATADeviceLocation.dlMaster);
	}

	@Test
	public void WrittenSectorsReadBack() throws Exception
	{
		byte[] data = CommandPacketRouterIT.RandomSectors(8, 3);
		assertEquals(SCSIResult.scsiOk.ordinal(), new Reply(__Data, Bridge(Commands.SCSI_WRITE_SECTORS, data, (byte)0, 6000L, 8, 512)).Byte());
		Object[] read = ReadSectors(__Data, 1, 6000, 8);
		assertEquals((byte)SCSIResult.scsiOk.ordinal(), read[0]);
		assertArrayEquals(data, (byte[])read[1]);
		// "2" in PIO mode reads through the bridge's task-file blocks, not READ(10)
		Reply pio = new Reply(__Data, Bridge(Commands.SCSI_READ_SECTORS_TIMEOUT, (byte)0, 6000L, 8, 512, (byte)IOMode.PIO.ordinal(), 20000));
		assertEquals(SCSIResult.scsiOk.ordinal(), pio.Byte());
		assertArrayEquals(data, pio.ByteArray());
	}

	@Test
	public void StatusAndRawATAGoThroughTheTaskFileBlocks() throws Exception
	{
		for (String name : new String[] { Commands.READ_STATUS, Commands.READ_STATUS_IMMEDIATE })
		{
			DataValue status = CallQuickRaw(__Data, Bridge(name, (byte)0)).DataValues()[0];
			assertEquals(true, Value(status, "ready"));
			assertEquals(false, Value(status, "error"));
		}
		// 0xEC is ATA IDENTIFY DEVICE, so the raw 512-byte block must match the one the bridge's
		// own IDENTIFY returns.
		Object[] identify = ProcessATACommand(DataDirection.ddIn, 0xEC, 0, 512);
		assertEquals(ATAResult.ataOk, identify[0]);
		assertArrayEquals((byte[])Identify(ATADeviceLocation.dlMaster)[1], (byte[])identify[2]);

		byte[] data = CommandPacketRouterIT.RandomSectors(1, 4);
		CallQuick(__Data, Bridge(Commands.SCSI_WRITE_SECTORS, data, (byte)0, 70L, 1, 512));
		// 0x20 is ATA READ SECTORS, reading back the one sector just written at LBA 70.
		Object[] read = ProcessATACommand(DataDirection.ddIn, 0x20, 70, 512);
		assertEquals(ATAResult.ataOk, read[0]);
		assertArrayEquals(data, (byte[])read[2]);
	}

	@Test
	public void FailedCommandsAreErrorsNotData() throws Exception
	{
		long sectors = new File(System.getenv("DISKSENSE_IDE").split(" ")[0]).length() / 512;
		// Starting at the last sector, a two-sector read runs past the end of the disk, so it must
		// fail and return no data.
		Object[] read = ReadSectors(__Data, 1, sectors - 1, 2);
		assertEquals((byte)SCSIResult.scsiError.ordinal(), read[0]);
		assertEquals(0, ((byte[])read[1]).length);
		// Opcode 0x99 with no data transfer must come back as an ATA error.
		assertEquals(ATAResult.ataERR, ProcessATACommand(DataDirection.ddNone, 0x99, 0, 0)[0]);
	}
}
