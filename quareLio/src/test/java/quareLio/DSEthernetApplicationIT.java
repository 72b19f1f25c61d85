/*
 * Drives the running program through RemoteClient, both by typing console commands and waiting for
 * their output and by sending commands over the sockets that ConnectAll opens. Each test opens its
 * own client with try-with-resources. Three tests end by waiting for the program to exit: with
 * code 0 after the console's exit, 2 after an address update and 1 after a firmware update. Quick
 * commands are built with QuickCommandSerializer, and firmware packages are built as zips in
 * memory.
 */
package quareLio;

import static org.junit.Assert.*;
import static talvodor.Communication.RemoteClient.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import talvodor.Communication.BinaryDataFormatter;
import talvodor.Communication.QuickCommandSerializer;
import talvodor.Communication.RemoteClient;

/// The program's console and its own commands (DSEthernetRouter), each on a program of its own
public class DSEthernetApplicationIT
{
	@Test
	public void ConsoleStopStartExit() throws Exception
	{
		try (RemoteClient client = new RemoteClient())
		{
			client.Type("stop");
			client.AwaitConsole("DiskSense has been stopped.", 1);
			client.Type("start");
			// The sockets are opened only after the restart, so the restarted server must answer
			// the version and busy checks.
			client.AwaitConsole(STARTED, 2);
			Socket[] sockets = client.ConnectAll();
			assertEquals("1.0.0", Call(sockets[0], Command("GSV", 0)).Parameters()[0]);
			// The fourth socket reports the client that holds the appliance, and AwaitHolder waits
			// until that is the loopback address.
			assertEquals("127.0.0.1", AwaitHolder(sockets[3], "127.0.0.1"));
			client.Type("exit");
			assertEquals(0, client.AwaitExit());
		}
	}

	@Test
	public void TheApplianceIsFreeOnceItsClientHasLeft() throws Exception
	{
		try (RemoteClient client = new RemoteClient())
		{
			Socket[] sockets = client.ConnectAll();
			assertEquals("127.0.0.1", AwaitHolder(sockets[3], "127.0.0.1"));
			// Only the first three sockets are closed; the fourth stays open to ask who holds the
			// appliance, and the answer must become empty.
			for (int i = 0; i < 3; i++)
				sockets[i].close();
			// the server sees the client leave when it next reads from it
			assertEquals("", AwaitHolder(sockets[3], ""));
		}
	}

	@Test
	public void IPUpdateWritesTheAddressToTheBootDiskAndExits() throws Exception
	{
		try (RemoteClient client = new RemoteClient())
		{
			Send(client.ConnectAll()[0], QuickBytes("SCRIPT_UPDATE_DISKSENSE_IP", "10.1.2.3"));
			assertEquals(2, client.AwaitExit());
		}
		byte[] address = new byte[4];
		try (RandomAccessFile disk = new RandomAccessFile("/dev/sda", "r"))
		{
			// The address is read back as four raw bytes at sector 50, which is byte offset 50 *
			// 512 = 25600.
			disk.seek(50 * 512);
			disk.readFully(address);
		}
		assertArrayEquals(new byte[] { 10, 1, 2, 3 }, address);
	}

	@Test
	public void FirmwareUpdate() throws Exception
	{
		File installed = new File(new File(System.getProperty("program.jar")).getParentFile(), "Firmware.txt");
		// Removes any Firmware.txt left from an earlier run, so the delete at the end proves that
		// this run installed it.
		installed.delete();
		try (RemoteClient client = new RemoteClient())
		{
			Socket data = client.ConnectAll()[0];
			byte[] withoutVersion = Zip("root/", "root/ds/", "root/ds/Firmware.txt");
			// A zip without a Version entry must be refused with false, and one that has it must
			// be accepted with true.
			assertEquals(false, CallQuickRaw(data, Command("SCRIPT_UPDATE_FIRMWARE_START", 0, withoutVersion)).DataValues()[0].GetValue());
			byte[] withVersion = Zip("root/", "root/ds/", "root/ds/Firmware.txt", "root/ds/Version");
			assertEquals(true, CallQuickRaw(data, Command("SCRIPT_UPDATE_FIRMWARE_START", 0, withVersion)).DataValues()[0].GetValue());
			Send(data, QuickBytes("SCRIPT_UPDATE_FIRMWARE_FINISH"));
			assertEquals(1, client.AwaitExit());
		}
		assertTrue(installed.delete());
	}

	static byte[] QuickBytes(String name, Object... parameters)
	{
		return new QuickCommandSerializer(new BinaryDataFormatter()).TransformToBytes(Command(name, 0, parameters)).ToArray();
	}

	/// a firmware zip: each file holds the version the program has
	static byte[] Zip(String... entries) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes))
		{
			for (String entry : entries)
			{
				zip.putNextEntry(new ZipEntry(entry));
				// Directory entries end with a slash and get no content.
				if (!entry.endsWith("/"))
					zip.write("1.0.0".getBytes());
			}
		}
		return bytes.toByteArray();
	}
}
