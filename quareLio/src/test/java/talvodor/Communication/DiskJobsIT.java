package talvodor.Communication;

import static org.junit.Assert.*;
import static talvodor.Communication.CommandPacketRouterIT.RandomSectors;
import static talvodor.Communication.CommandPacketRouterIT.ReadImage;
import static talvodor.Communication.CommandPacketRouterIT.SOURCE;
import static talvodor.Communication.CommandPacketRouterIT.TARGET;
import static talvodor.Communication.CommandPacketRouterIT.WriteImage;
import static talvodor.Communication.RemoteClient.*;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.ATAResult;
import dalmetix.Enums.FillType;
import dalmetix.Enums.HashType;
import dalmetix.Enums.IOMode;
import dalmetix.Enums.MediaScanType;
import dalmetix.Enums.SCSIResult;
import talvodor.Common.Helper;
import talvodor.Crypting.ChecksumCalculator;
import talvodor.Crypting.DigestState;

/// The long disk jobs, from a remote client, against the program as DSEthernetApplication starts it in the stand-in
public class DiskJobsIT
{
	/**
	 * BLOCK is the number of sectors in each copy block.
	 */
	static final int OK = SCSIResult.scsiOk.ordinal(), BLOCK = 16;
	static RemoteClient __Client;
	static Socket __Data, __GPIO;

	@BeforeClass
	public static void StartServer() throws Exception
	{
		// the source is a damaged disk: it cannot read these sectors
		Files.writeString(Paths.get("/dev/sdb.bad"), "210005\n402100\n407500\n");
		__Client = new RemoteClient();
		Socket[] sockets = __Client.ConnectAll();
		__Data = sockets[0];
		__GPIO = sockets[2];
		Run(SOURCE, Commands.IDENTIFY_DEVICE, ATADeviceLocation.dlMaster, 20000);
		Run(TARGET, Commands.IDENTIFY_DEVICE, ATADeviceLocation.dlMaster, 20000);
	}

	@AfterClass
	public static void StopServer() throws Exception
	{
		__Client.close();
	}

	/// a regular command on the data channel: its results
	static Object[] Run(int channel, String name, Object... parameters) throws Exception
	{
		CommandPacket reply = Call(__Data, Command(name, channel, parameters));
		// Any exception reply fails the test, with the command name and the reply in the message.
		assertFalse(name + " " + reply, reply.IsException());
		return reply.Parameters();
	}

	/// "1" on the source: the SCSI result
	static int Read(long lba, int count) throws Exception
	{
		return new Reply(__Data, Commands.SCSI_READ_SECTORS, SOURCE, (byte)0, lba, count, 512).Byte();
	}

	static byte[] Pattern(int sectors, int... bytes)
	{
		byte[] data = new byte[sectors * 512];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)bytes[i % bytes.length];
		return data;
	}

	/// polls a job's results (a count, then result, LBA and time each) until the one for the LBA after its range comes
	static Map<Long, Object> Results(String flush, int channel, long after) throws Exception
	{
		Map<Long, Object> results = new HashMap<Long, Object>();
		// Polling stops once the entry for after arrives, and fails after 30 s. A later entry for
		// the same LBA overwrites an earlier one.
		for (long end = System.currentTimeMillis() + 30000; !results.containsKey(after); Thread.sleep(10))
		{
			assertTrue(System.currentTimeMillis() < end);
			Reply flushed = new Reply(__Data, flush, channel);
			for (int n = flushed.Int(); n > 0; n--)
			{
				Object result = flushed.Enum();
				results.put(flushed.Long(), result);
				// The time of each entry is read and dropped.
				flushed.Int();
			}
		}
		return results;
	}

	@Test
	public void EraseWithAPatternAndCheckIt() throws Exception
	{
		long lba = 100000;
		Reply erased = new Reply(__Data, Commands.SCSI_ERASE_WITH_PATTERN, TARGET, (byte)0, lba, 64, 512, (byte)FillType.Pattern.ordinal(), "A5C3");
		assertEquals(OK, erased.Byte());
		// The reply's Int is the number of bytes written, 64 × 512 = 32768.
		assertEquals(64 * 512, erased.Int());
		assertArrayEquals(Pattern(64, 0xA5, 0xC3), ReadImage("/dev/sdc", lba, 64));
		// -1 means every sector matches. Otherwise the first differing LBA comes back, here
		// 100009.
		assertEquals(-1, new Reply(__Data, Commands.COMPARE_BLOCK_WITH_PATTERN, TARGET, lba, 64L, 512, "A5C3").Long());
		WriteImage("/dev/sdc", lba + 9, new byte[512]);
		assertEquals(lba + 9, new Reply(__Data, Commands.COMPARE_BLOCK_WITH_PATTERN, TARGET, lba, 64L, 512, "A5C3").Long());
		// a DoD erase without a pattern writes random data; the same pattern as before is written again after it
		new Reply(__Data, Commands.SCSI_ERASE_WITH_PATTERN, TARGET, (byte)0, lba, 64, 512, (byte)FillType.DoD.ordinal(), "");
		new Reply(__Data, Commands.SCSI_ERASE_WITH_PATTERN, TARGET, (byte)0, lba, 64, 512, (byte)FillType.Pattern.ordinal(), "A5C3");
		assertArrayEquals(Pattern(64, 0xA5, 0xC3), ReadImage("/dev/sdc", lba, 64));
		// and on more sectors than before
		new Reply(__Data, Commands.SCSI_ERASE_WITH_PATTERN, TARGET, (byte)0, lba, 128, 512, (byte)FillType.Pattern.ordinal(), "A5C3");
		assertArrayEquals(Pattern(128, 0xA5, 0xC3), ReadImage("/dev/sdc", lba, 128));
		// another pattern than the erased one differs at the first sector
		assertEquals(lba, new Reply(__Data, Commands.COMPARE_BLOCK_WITH_PATTERN, TARGET, lba, 64L, 512, "3C").Long());
	}

	@Test
	public void FillEraser() throws Exception
	{
		long first = 110000, last = first + 5999;
		Run(TARGET, Commands.START_FILL_ERASER, first, last, FillType.Pattern, "3C");
		// the eraser writes blocks of 4096 sectors, then reports the LBA after the range
		Map<Long, Object> results = Results(Commands.FLUSH_FILL_ERASER_RESULTS, TARGET, last + 1);
		Run(TARGET, Commands.STOP_FILL_ERASER);
		assertEquals(Map.of(first, SCSIResult.scsiOk, first + 4096, SCSIResult.scsiOk, last + 1, SCSIResult.scsiOk), results);
		assertArrayEquals(Pattern(6000, 0x3C), ReadImage("/dev/sdc", first, 6000));
	}

	/// both disks into disk-to-disk copy mode; the target hashes what it writes
	static void StartCopy(String unreadablePattern, HashType hashType) throws Exception
	{
		Run(TARGET, Commands.SCSI_INITIALIZE_DISK_TO_DISK_COPY_MODE, unreadablePattern, true, hashType);
		Run(SOURCE, Commands.SCSI_INITIALIZE_DISK_TO_DISK_COPY_MODE, unreadablePattern, false, hashType);
	}

	/// the client's copy loop: plan the next block in the source's cache, read this one; the server writes it to the target
	static void Copy(long lba, int blocks) throws Exception
	{
		for (int i = 0; i < blocks; i++)
		{
			// The last block has no following block to plan.
			if (i + 1 < blocks)
				new Reply(__Data, Commands.SCSI_PLAN_READING_IN_CACHE, SOURCE, (byte)0, lba + BLOCK * (i + 1), BLOCK, 512, (byte)IOMode.DMA.ordinal());
			assertEquals(OK, Read(lba + BLOCK * i, BLOCK));
		}
		AwaitWrites(blocks);
	}

	/// SFDTD on the target until its writing thread is idle and has written count blocks well
	static void AwaitWrites(int count) throws Exception
	{
		int written = 0;
		for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(10))
		{
			Reply state = new Reply(__Data, Commands.SCSI_FLUSH_DISK_TO_DISK_COPY_MODE_STATE, TARGET);
			// A first byte of 1 means the target's writing thread is still busy. Each entry then
			// holds a result byte, an Int, a Long and an Int.
			boolean writing = state.Byte() == 1;
			for (int n = state.Int(); n > 0; n--, written++)
			{
				assertEquals(OK, state.Byte());
				state.Int();
				state.Long();
				state.Int();
			}
			// Only an exact count returns. More writes than expected never match, so the wait
			// fails at 30 s.
			if (!writing && written == count)
				return;
			assertTrue(written + " of " + count, System.currentTimeMillis() < end);
		}
	}

	/// SSDTD on both disks: the target's checksum state, finished as a client does
	static String StopCopy(HashType hashType) throws Exception
	{
		byte[] state = (byte[])Run(TARGET, Commands.SCSI_STOP_DISK_TO_DISK_COPY_MODE)[0];
		Run(SOURCE, Commands.SCSI_STOP_DISK_TO_DISK_COPY_MODE);
		ChecksumCalculator calculator = new ChecksumCalculator(hashType, new Object());
		calculator.SetState(new DigestState(calculator.DigestSize() + 16, state));
		return calculator.GetChecksum();
	}

	@Test
	public void DiskToDiskCopyWithChecksum() throws Exception
	{
		long lba = 200000;
		byte[] source = RandomSectors(4 * BLOCK, 3);
		WriteImage("/dev/sdb", lba, source);
		WriteImage("/dev/sdc", lba, new byte[source.length]);
		StartCopy("", HashType.htSHA256);
		Copy(lba, 2);
		// The state is saved after two blocks. The new session restores it, so the final checksum
		// is the SHA-256 of all four blocks.
		byte[] state = (byte[])Run(TARGET, Commands.SCSI_GET_CHECKSUM_CALCULATION_STATE)[0];
		// a new session goes on from the saved state
		StartCopy("", HashType.htSHA256);
		Run(TARGET, Commands.SCSI_UPDATE_CHECKSUM_CALCULATION_STATE, state);
		Copy(lba + 2 * BLOCK, 2);
		String checksum = StopCopy(HashType.htSHA256);
		assertArrayEquals(source, ReadImage("/dev/sdc", lba, 4 * BLOCK));
		assertEquals(Helper.ConvertBytesToHexString(MessageDigest.getInstance("SHA-256").digest(source)), checksum);
	}

	@Test
	public void UnreadableSectorsOfACopy() throws Exception
	{
		long lba = 210000; // 210005 is bad
		WriteImage("/dev/sdb", lba, RandomSectors(BLOCK, 4));
		byte[] old = RandomSectors(BLOCK, 5);
		WriteImage("/dev/sdc", lba, old);
		int error = SCSIResult.scsiError.ordinal();
		StartCopy("5A", HashType.htMD5);
		// while a checksum is calculated, an unreadable block is left out
		assertEquals(error, Read(lba, BLOCK));
		// Nothing is written, so the target keeps its old sectors.
		AwaitWrites(0);
		assertArrayEquals(old, ReadImage("/dev/sdc", lba, BLOCK));
		// CCANR: the next one is written as the pattern, and hashed
		Run(SOURCE, Commands.CALCULATE_CHECKSUM_AFTER_NEXT_READ, true);
		assertEquals(error, Read(lba, BLOCK));
		AwaitWrites(1);
		assertArrayEquals(Pattern(BLOCK, 0x5A), ReadImage("/dev/sdc", lba, BLOCK));
		// CDTDCUP: another pattern
		Run(SOURCE, Commands.CHANGE_DISK_TO_DISK_COPY_UNREADABLE_PATTERN, "C3");
		Run(SOURCE, Commands.CALCULATE_CHECKSUM_AFTER_NEXT_READ, true);
		assertEquals(error, Read(lba, BLOCK));
		AwaitWrites(1);
		assertArrayEquals(Pattern(BLOCK, 0xC3), ReadImage("/dev/sdc", lba, BLOCK));
		// CDTDCM off: a read of the source is not copied
		Run(SOURCE, Commands.CHANGE_DISK_TO_DISK_COPY_MODE, false);
		Run(SOURCE, Commands.CALCULATE_CHECKSUM_AFTER_NEXT_READ, true);
		assertEquals(error, Read(lba, BLOCK));
		AwaitWrites(0);
		assertArrayEquals(Pattern(BLOCK, 0xC3), ReadImage("/dev/sdc", lba, BLOCK));
		Run(SOURCE, Commands.CHANGE_DISK_TO_DISK_COPY_MODE, true);
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(Pattern(BLOCK, 0x5A));
		// The expected MD5 covers the 0x5A block, then the 0xC3 block. The read made with copy
		// mode off adds nothing.
		assertEquals(Helper.ConvertBytesToHexString(md5.digest(Pattern(BLOCK, 0xC3))), StopCopy(HashType.htMD5));
	}

	@Test
	public void CompareSourceAndTarget() throws Exception
	{
		long lba = 300000;
		byte[] data = RandomSectors(32, 6);
		WriteImage("/dev/sdb", lba, data);
		WriteImage("/dev/sdc", lba, data);
		Reply equal = new Reply(__Data, Commands.COMPARE_BLOCK_OF_SECTORS, SOURCE, lba, 32L);
		assertEquals(0, equal.Int());
		WriteImage("/dev/sdc", lba + 7, new byte[512]);
		Reply different = new Reply(__Data, Commands.COMPARE_BLOCK_OF_SECTORS, SOURCE, lba, 32L);
		// With one zeroed sector at 300007, the reply holds a count of 3, then 300007, 300007 and
		// 0.
		assertEquals(3, different.Int());
		assertEquals(lba + 7, different.Long());
		assertEquals(lba + 7, different.Long());
		assertEquals(0, different.Long());
	}

	@Test
	public void MediaScanReportsABadSector() throws Exception
	{
		// Linear verifies blocks of 2048 sectors (and the last sector once more), then reports the LBA after the range
		long first = 400000, last = first + 3 * 2048 - 1; // 402100 is bad
		Run(SOURCE, Commands.MEDIA_SCAN_START, first, last, MediaScanType.Linear);
		Reply read = new Reply(__Data, Commands.MEDIA_SCAN_READ, SOURCE, first);
		assertEquals(ATAResult.ataOk, read.Enum());
		Map<Long, Object> results = Results(Commands.MEDIA_SCAN_FLUSH_RESULTS, SOURCE, last + 1);
		Run(SOURCE, Commands.MEDIA_SCAN_END);
		assertEquals(Map.of(first + 2048, ATAResult.ataERR, first + 4096, ATAResult.ataOk, last, ATAResult.ataOk, last + 1, ATAResult.ataOk), results);
		// Fast verifies two blocks, skips a 2000th of the disk (1048 sectors), verifies three blocks, and so on
		long skipped = first + 2 * 2048 + 1048; // 407500 is bad
		last = skipped + 3 * 2048 + 99;
		Run(SOURCE, Commands.MEDIA_SCAN_START, first, last, MediaScanType.Fast);
		results = Results(Commands.MEDIA_SCAN_FLUSH_RESULTS, SOURCE, last + 1);
		Run(SOURCE, Commands.MEDIA_SCAN_END);
		assertEquals(Map.of(first, ATAResult.ataOk, first + 2048, ATAResult.ataERR, skipped, ATAResult.ataOk, skipped + 2048, ATAResult.ataERR,
				skipped + 4096, ATAResult.ataOk, skipped + 6144, ATAResult.ataOk, last + 1, ATAResult.ataOk), results);
	}

	@Test
	public void AMediaScanWhoseResultsNobodyTakesEndsAndAnotherDiskIsScanned() throws Exception
	{
		// the whole source: more blocks than the scanner keeps for its client, who takes none for the scanner's 40 s
		Run(SOURCE, Commands.MEDIA_SCAN_START, 0L, 2048L * 1024 - 1, MediaScanType.Linear);
		// 41 s outlasts the scanner's 40 s, so the unread source scan has ended before the target
		// scan starts.
		Thread.sleep(41000);
		long first = 500000, last = first + 2047;
		Run(TARGET, Commands.MEDIA_SCAN_START, first, last, MediaScanType.Linear);
		Map<Long, Object> results = Results(Commands.MEDIA_SCAN_FLUSH_RESULTS, TARGET, last + 1);
		Run(TARGET, Commands.MEDIA_SCAN_END);
		Run(SOURCE, Commands.MEDIA_SCAN_END);
		assertEquals(ATAResult.ataOk, results.get(first));
	}

	@Test
	public void GPIOFeatureRequest() throws Exception
	{
		assertFalse(Call(__GPIO, Command(Commands.GPIO_BEGIN_OPERATION, 0)).IsException());
		// GET feature 9, the target's power: on
		byte[] request = { 'G', 'C', 0, 1, 3, 9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		assertEquals(16, new Reply(__GPIO, Commands.GPIO_BULK_WRITE, 0, 1, request, 16, 1000).Int());
		// Endpoint 129 (0x81) is bulk IN endpoint 1, which answers the write to endpoint 1.
		Reply read = new Reply(__GPIO, Commands.GPIO_BULK_READ, 0, 129, new byte[16], 16, 1000);
		assertEquals(16, read.Int());
		request[6] = 1;
		assertArrayEquals(request, read.ByteArray());
		assertFalse(Call(__GPIO, Command(Commands.GPIO_END_OPERATION, 0)).IsException());
	}
}
