/*
 * Tests the server's jobs over the four sockets that one RemoteClient opens for the whole class,
 * in the order data, notify, GPIO and information. Disk tests write random sectors into the device
 * images with RandomAccessFile, /dev/sdb for the source on channel 0 and /dev/sdc for the target
 * on channel 1. They then compare those images with what the server reads or writes, and their
 * disk commands follow an IDENTIFY_DEVICE on the same channel. Replies are taken apart either as
 * CommandPacket parameters or field by field with Reply.
 */
package talvodor.Communication;

import static org.junit.Assert.*;
import static talvodor.Communication.RemoteClient.*;

import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Arrays;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.ATAIdentifyStatus;
import dalmetix.Enums.ATAResult;
import dalmetix.Enums.DataDirection;
import dalmetix.Enums.IDERegister;
import dalmetix.Enums.IOMode;
import dalmetix.Enums.SCSIResult;

/// The server's jobs, from a remote client, against the program as DSEthernetApplication starts it in the stand-in
public class CommandPacketRouterIT
{
	/**
	 * Channel indexes sent with commands: 0 is the source disk, whose image is /dev/sdb, and 1 is
	 * the target, /dev/sdc.
	 */
	static final int SOURCE = 0, TARGET = 1;
	static RemoteClient __Client;
	/**
	 * These are shared by every test in the class and JUnit runs the tests in no fixed order, so
	 * each test identifies the channel it uses before working on it.
	 */
	static Socket __Data, __Notify, __GPIO, __Information;

	@BeforeClass
	public static void StartServer() throws Exception
	{
		__Client = new RemoteClient();
		Socket[] sockets = __Client.ConnectAll();
		__Data = sockets[0];
		__Notify = sockets[1];
		__GPIO = sockets[2];
		__Information = sockets[3];
	}

	@AfterClass
	public static void StopServer() throws Exception
	{
		__Client.close();
	}

	static byte[] RandomSectors(int count, long seed)
	{
		// A fixed seed gives the same content on every run; the sector size of 512 is assumed
		// throughout the class.
		byte[] data = new byte[count * 512];
		new Random(seed).nextBytes(data);
		return data;
	}

	static void WriteImage(String device, long lba, byte[] data) throws Exception
	{
		try (RandomAccessFile file = new RandomAccessFile(device, "rw"))
		{
			// The offset is computed as a long because lba is a long, so LBA 5000 lands at byte
			// 2560000.
			file.seek(lba * 512);
			file.write(data);
		}
	}

	static byte[] ReadImage(String device, long lba, int count) throws Exception
	{
		byte[] data = new byte[count * 512];
		try (RandomAccessFile file = new RandomAccessFile(device, "r"))
		{
			file.seek(lba * 512);
			file.readFully(data);
		}
		return data;
	}

	/// "1": the SCSI result and the data of a read
	static byte[] ReadSectors(int channel, long lba, int count, SCSIResult expected) throws Exception
	{
		// The parameters after the channel are a byte 0, the LBA, the count and 512; the reply
		// holds the SCSI result's ordinal first and the data after it.
		Reply read = new Reply(__Data, Commands.SCSI_READ_SECTORS, channel, (byte)0, lba, count, 512);
		assertEquals(expected.ordinal(), read.Byte());
		return read.ByteArray();
	}

	@Test
	public void ServerVersion() throws Exception
	{
		assertEquals("1.0.0", Call(__Data, Command("GSV", 0)).Parameters()[0]);
	}

	@Test
	public void BusyCheckNamesTheConnectedClient() throws Exception
	{
		assertEquals("127.0.0.1", AwaitHolder(__Information, "127.0.0.1"));
	}

	@Test
	public void DiscoveryAnswersWithTheServersAddress() throws Exception
	{
		NetworkInterface eth0 = NetworkInterface.getByName("eth0");
		// The first 4-byte (IPv4) address of eth0 is what the answer must carry in its last four
		// bytes.
		InetAddress address = eth0.inetAddresses().filter(a -> a.getAddress().length == 4).findFirst().get();
		// The answer arrives on a socket bound to RESPONSE_PORT rather than on the probing socket,
		// so both are opened; the 10 s timeout makes the test fail instead of hanging.
		try (DatagramSocket answers = new DatagramSocket(MulticastServerThread.RESPONSE_PORT); MulticastSocket probe = new MulticastSocket())
		{
			answers.setSoTimeout(10000);
			probe.setNetworkInterface(eth0);
			byte[] request = new byte[12];
			request[0] = (byte)0xFE;
			request[1] = 0x0A;
			probe.send(new DatagramPacket(request, 12, InetAddress.getByName(MulticastServerThread.DEFAULT_GROUP_ADDRESS), MulticastServerThread.GROUP_PORT));
			DatagramPacket answer = new DatagramPacket(new byte[12], 12);
			answers.receive(answer);
			// Byte 4 of the 12-byte answer must be 1, and bytes 8 to 11 must hold the address.
			assertEquals(1, answer.getData()[4]);
			assertArrayEquals(address.getAddress(), Arrays.copyOfRange(answer.getData(), 8, 12));
		}
	}

	@Test
	public void IdentifyDrives() throws Exception
	{
		DataValue controllers = CallRaw(__Data, Command(Commands.INITIALIZE_DRIVES_CONFIGURATION, 0)).DataValues()[0];
		// The first controller in the configuration is the SATA one, and it must have two
		// channels.
		DataValue sata = ((DataValue[])controllers.GetValue())[0];
		assertTrue(((String)Value(sata, "__Description")).contains("SATA IDE Controller"));
		assertEquals(2, ((DataValue[])Value(sata, "__Channels")).length);

		Object[] identified = Call(__Data, Command(Commands.IDENTIFY_DEVICE, SOURCE, ATADeviceLocation.dlMaster, 20000)).Parameters();
		assertEquals(ATAIdentifyStatus.idsDiskDetected, identified[0]);
		byte[] block = (byte[])identified[1];
		// IDENTIFY data stores text as 16-bit words with their bytes swapped, so bytes 54 to 93
		// (words 27 to 46) are swapped back before the 40-character model string is read.
		for (int i = 54; i < 94; i += 2)
		{
			byte b = block[i]; block[i] = block[i + 1]; block[i + 1] = b;
		}
		assertEquals("DiskSense-StandIn-Source", new String(block, 54, 40).trim());

		Call(__Data, Command(Commands.REGISTER_IN_OS, SOURCE));
		assertEquals(true, Call(__Data, Command(Commands.IS_REGISTERED_IN_OS, SOURCE)).Parameters()[0]);
		// Unregistering is checked only for not failing.
		assertFalse(Call(__Data, Command(Commands.UNREGISTER_FROM_OS, SOURCE)).IsException());
	}

	@Test
	public void RegistersAndRawATA() throws Exception
	{
		Call(__Data, Command(Commands.IDENTIFY_DEVICE, TARGET, ATADeviceLocation.dlMaster, 20000));
		Call(__Data, Command(Commands.WRITE_BYTE, TARGET, IDERegister.ir2, (byte)0x5A));
		// Register ir2 must return the byte just written to it.
		assertEquals((byte)0x5A, Call(__Data, Command(Commands.READ_BYTE, TARGET, IDERegister.ir2)).Parameters()[0]);

		// READ SECTORS through the task file, the data word by word: RSD; then WRITE SECTORS: WSD
		byte[] sector = RandomSectors(1, 7);
		WriteImage("/dev/sdc", 33, sector);
		// Sets the task file for LBA 33 with command 0x20; READ_SECTOR_DIRECT then returns a count
		// of 512 as its second result and the sector's data as its third.
		SetTaskFile(33, 0x20);
		Object[] read = Call(__Data, Command(Commands.READ_SECTOR_DIRECT, TARGET)).Parameters();
		assertEquals(512, read[1]);
		assertArrayEquals(sector, (byte[])read[2]);
		byte[] written = RandomSectors(1, 8);
		SetTaskFile(34, 0x30);
		Call(__Data, Command(Commands.WRITE_SECTOR_DIRECT, TARGET, written));
		// The sector written with command 0x30 must land at LBA 34 of the target image.
		assertArrayEquals(written, ReadImage("/dev/sdc", 34, 1));

		DataValue status = CallRaw(__Data, Command(Commands.GET_STATUS_FOR_MONITOR, TARGET, ATADeviceLocation.dlMaster)).DataValues()[0];
		assertEquals(true, Value(status, "ready"));
		for (String name : new String[] { Commands.READ_STATUS, Commands.READ_STATUS_IMMEDIATE })
		{
			DataValue quickStatus = CallQuickRaw(__Data, Command(name, TARGET, (byte)0)).DataValues()[0];
			assertEquals(false, Value(quickStatus, "busy"));
		}
		// the data register word by word: WW, then RW, which a reset leaves half way
		SetTaskFile(35, 0x30);
		for (int i = 0; i < 256; i++)
			Call(__Data, Command(Commands.WRITE_WORD, TARGET, IDERegister.ir0, (short)(0x0102 * i)));
		assertArrayEquals(new byte[] { 0, 0, 2, 1 }, Arrays.copyOf(ReadImage("/dev/sdc", 35, 1), 4));
		SetTaskFile(35, 0x20);
		Call(__Data, Command(Commands.READ_WORD, TARGET, IDERegister.ir0, ATADeviceLocation.dlMaster));
		// The first READ_WORD returns word 0, so this second one must return word 1, 0x0102; RESET
		// then leaves the other 254 words unread.
		assertEquals((short)0x0102, Call(__Data, Command(Commands.READ_WORD, TARGET, IDERegister.ir0, ATADeviceLocation.dlMaster)).Parameters()[0]);
		assertFalse(Call(__Data, Command(Commands.RESET, TARGET, ATADeviceLocation.dlMaster)).IsException());

		// IDENTIFY DEVICE as a raw ATA command gives the block ID gives
		byte[] registers = new byte[9];
		// The nine registers are indexed by IDERegister ordinal, and only ir6 and ir7 are set.
		registers[IDERegister.ir6.ordinal()] = (byte)0xA0;
		registers[IDERegister.ir7.ordinal()] = (byte)0xEC;
		Reply reply = new Reply(__Data, Commands.PROCESS_ATA_COMMAND, TARGET, DataDirection.ddIn, 512, 512, registers, (short)0xC0);
		assertEquals(ATAResult.ataOk, reply.Enum());
		// This int is read only to step past it to the data.
		reply.Int();
		byte[] identify = (byte[])Call(__Data, Command(Commands.IDENTIFY_DEVICE, TARGET, ATADeviceLocation.dlMaster, 20000)).Parameters()[1];
		// The data of the raw command must match, byte for byte, the block that IDENTIFY_DEVICE
		// returns.
		assertArrayEquals(identify, reply.ByteArray());
	}

	static void SetTaskFile(int lba, int command) throws Exception
	{
		// Pairs of register index and value, written in order with the command register ir7 last;
		// ir3 gets the LBA cast to a byte, so only LBAs below 256 fit, and 33, 34 and 35 are the
		// ones used.
		int[][] writes = { { 2, 1 }, { 3, lba }, { 4, 0 }, { 5, 0 }, { 6, 0xE0 }, { 7, command } };
		for (int[] write : writes)
			Call(__Data, Command(Commands.WRITE_BYTE, TARGET, IDERegister.values()[write[0]], (byte)write[1]));
	}

	@Test
	public void ReadSectors() throws Exception
	{
		Call(__Data, Command(Commands.IDENTIFY_DEVICE, SOURCE, ATADeviceLocation.dlMaster, 20000));
		byte[] data = RandomSectors(16, 1);
		WriteImage("/dev/sdb", 4000, data);
		assertArrayEquals(data, ReadSectors(SOURCE, 4000, 16, SCSIResult.scsiOk));

		// The timed read covers LBAs 4008 to 4015, so it must match bytes 8*512 to 16*512 of the
		// data written at LBA 4000.
		Reply read = new Reply(__Data, Commands.SCSI_READ_SECTORS_TIMEOUT, SOURCE, (byte)0, 4008L, 8, 512, (byte)IOMode.PIO.ordinal(), 20000);
		assertEquals(SCSIResult.scsiOk.ordinal(), read.Byte());
		assertArrayEquals(Arrays.copyOfRange(data, 8 * 512, 16 * 512), read.ByteArray());

		Reply planned = new Reply(__Data, Commands.SCSI_PLAN_READING_IN_CACHE, SOURCE, (byte)0, 4000L, 16, 512, (byte)IOMode.PIO.ordinal());
		assertEquals(0, planned.Byte()); // no reading was going on
		// After a cache read of the same range has been planned, a normal read must still return
		// the written data.
		assertArrayEquals(data, ReadSectors(SOURCE, 4000, 16, SCSIResult.scsiOk));
	}

	@Test
	public void WriteSectors() throws Exception
	{
		Call(__Data, Command(Commands.IDENTIFY_DEVICE, TARGET, ATADeviceLocation.dlMaster, 20000));
		byte[] data = RandomSectors(8, 2);
		// Here the data comes before the byte 0, the LBA 5000, the count 8 and 512.
		assertEquals(SCSIResult.scsiOk.ordinal(), new Reply(__Data, Commands.SCSI_WRITE_SECTORS, TARGET, data, (byte)0, 5000L, 8, 512).Byte());
		// The write is checked both in the image file and by reading it back through the server.
		assertArrayEquals(data, ReadImage("/dev/sdc", 5000, 8));
		assertArrayEquals(data, ReadSectors(TARGET, 5000, 8, SCSIResult.scsiOk));
	}

	@Test
	public void VerifySectors() throws Exception
	{
		Call(__Data, Command(Commands.IDENTIFY_DEVICE, SOURCE, ATADeviceLocation.dlMaster, 20000));
		assertEquals(ATAResult.ataOk, new Reply(__Data, Commands.VERIFY_SECTORS, SOURCE, ATADeviceLocation.dlMaster, 100L, (short)256).Enum());
	}

	@Test
	public void AbortAndResume() throws Exception
	{
		Call(__Data, Command(Commands.IDENTIFY_DEVICE, SOURCE, ATADeviceLocation.dlMaster, 20000));
		// The abort and its cancel go over the notify socket, while the reads use the data socket.
		assertFalse(Call(__Notify, Command(Commands.ABORT_OPERATION, SOURCE)).IsException());
		// While the abort is in force an eight-sector read reports scsiAborted; after the cancel
		// the same read must report scsiOk.
		ReadSectors(SOURCE, 0, 8, SCSIResult.scsiAborted);
		assertFalse(Call(__Notify, Command(Commands.CANCEL_ABORT_OPERATION, SOURCE)).IsException());
		ReadSectors(SOURCE, 0, 8, SCSIResult.scsiOk);
	}

	@Test
	public void ReadTheLog() throws Exception
	{
		// The last log records must contain the listening line for port 4444.
		assertTrue(((String)Call(__Data, Command(Commands.LOG_GET_LAST_RECORDS, 0)).Parameters()[0]).contains("Listening: 4444"));
	}

	@Test
	public void ShellCommand() throws Exception
	{
		// the client's own shell text, pipes included, is the job of RSC
		assertEquals("DISKSENSE", ((String)Call(__Data, Command(Commands.RUN_SH_COMMANDS, 0, "uname -n | tr a-z A-Z")).Parameters()[0]).trim());
	}

	@Test
	public void UnknownCommandAndFailingHandlerGetAnExceptionReply() throws Exception
	{
		// The first command must get an exception reply, as must an identify on channel 5, which
		// does not exist; the GSV reply afterwards shows that the server still answers.
		CommandPacket unknown = Call(__Data, Command(Commands.COM_IS_OPEN, 0));
		assertTrue(unknown.IsException());
		CommandPacket failing = Call(__Data, Command(Commands.IDENTIFY_DEVICE, 5, ATADeviceLocation.dlMaster, 20000));
		assertTrue(failing.IsException());
		assertEquals("1.0.0", Call(__Data, Command("GSV", 0)).Parameters()[0]);
	}
}
