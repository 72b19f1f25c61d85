package dalmetix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.ATAIdentifyStatus;
import dalmetix.Enums.ATAResult;
import dalmetix.Enums.SCSIResult;

import java.io.File;
import java.util.Arrays;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

// Runs inside the appliance stand-in (stubs/appliance): its SATA controller, disk images and GPIO board
public class DrivesMediatorTest
{
    private static final ATADeviceLocation MASTER = ATADeviceLocation.dlMaster;
    /**
     * Shared by all tests, whose order is not fixed, so each test selects and identifies the disk
     * it uses.
     */
    private static DrivesMediator __Mediator;

    @BeforeClass
    public static void CreateMediator()
    {
        __Mediator = new DrivesMediator();
    }

    // Identifies the master of a SATA channel and selects the disk that took its place
    private static ATADisk IdentifiedDisk(int channel)
    {
        __Mediator.SelectDevice((byte)0, (byte)channel, (byte)0);
        assertEquals(ATAIdentifyStatus.idsDiskDetected, __Mediator.IdentifyDevice(MASTER, 0).Status());
        __Mediator.SelectDevice((byte)0, (byte)channel, (byte)0);
        // The cast holds only because the identify above detected a disk on this master.
        return (ATADisk)__Mediator.GetControllers()[0].Channels().get(channel).MasterDevice();
    }

    @Test
    public void FindsTheSataControllerWithTwoChannels()
    {
        ATAController controller = __Mediator.GetControllers()[0];
        assertTrue(controller.FriendlyName().contains("SATA"));
        assertEquals(2, controller.Channels().size());
    }

    @Test
    public void IdentifiesTheImageOfEachChannelAndNoSlave()
    {
        String[] models = { "DiskSense-StandIn-Source", "DiskSense-StandIn-Target" };
        for (int channel = 0; channel < 2; channel++)
        {
            ATADisk disk = IdentifiedDisk(channel);
            assertEquals(models[channel], disk.Model());
            assertTrue(disk.IsRegisteredInOS());
            // The sector count must match the block device size in 512-byte sectors, e.g. a
            // 1,048,576-byte image gives 2048.
            assertEquals(new File("/dev/sd" + disk.DeviceLetter()).length() / 512, disk.SectorCount());
            // Each channel carries only a master image, so the slave slot is never detected.
            assertEquals(ATAIdentifyStatus.idsNotDetected, __Mediator.IdentifyDevice(ATADeviceLocation.dlSlave, 0).Status());
        }
    }

    @Test
    public void TheDiskThatTookThePlaceOfTheSelectedDeviceIsTheCurrentOne() throws ATADeviceException
    {
        // A fresh mediator, so no selection made through the shared one applies; the read follows
        // the identify without selecting again.
        DrivesMediator mediator = new DrivesMediator();
        mediator.SelectDevice((byte)0, (byte)1, (byte)0);
        assertEquals(ATAIdentifyStatus.idsDiskDetected, mediator.IdentifyDevice(MASTER, 0).Status());
        assertEquals(SCSIResult.scsiOk, mediator.ReadSectors((byte)0, MASTER, 0, 8, (byte)0, 512).SCSIResult());
    }

    @Test
    public void ReadsBackWhatItWroteToTheTarget() throws ATADeviceException
    {
        IdentifiedDisk(1);
        // 8 sectors of 512 bytes, 4096 random bytes, written at LBA 1000 of the target on channel
        // 1, never the source.
        byte[] data = new byte[8 * 512];
        new Random().nextBytes(data);
        assertEquals(SCSIResult.scsiOk, __Mediator.WriteSectors(data, (byte)0, MASTER, 1000, 8, (byte)0, 512).SCSIResult());
        SCSIResultWithData read = __Mediator.ReadSectors((byte)0, MASTER, 1000, 8, (byte)0, 512);
        assertEquals(SCSIResult.scsiOk, read.SCSIResult());
        // Only the first 4096 bytes are compared, since the returned buffer may be longer than the
        // data asked for.
        assertArrayEquals(data, Arrays.copyOf(read.ByteData(), data.length));
    }

    @Test
    public void ReadingPastTheEndIsAnError() throws ATADeviceException
    {
        ATADisk disk = IdentifiedDisk(1);
        // Starts at the last sector and asks for two, so the second lies past the end; the whole
        // read fails and nothing is transferred.
        SCSIResultWithData read = __Mediator.ReadSectors((byte)0, MASTER, disk.SectorCount() - 1, 2, (byte)0, 512);
        assertEquals(SCSIResult.scsiError, read.SCSIResult());
        assertEquals(0, read.BytesProcessed());
    }

    @Test
    public void VerifiesAGoodRangeAndNotPastTheEnd() throws ATADeviceException
    {
        ATADisk disk = IdentifiedDisk(0);
        assertEquals(ATAResult.ataOk, __Mediator.VerifySectors(MASTER, 0, (short)256).AtaResult());
        // Same as the read: a range running one sector past the end is refused as a whole.
        assertEquals(ATAResult.ataERR, __Mediator.VerifySectors(MASTER, disk.SectorCount() - 1, (short)2).AtaResult());
    }
}
