/*
 * Opens a client to the program running on another board configuration. It checks that the program
 * lists a two-channel SATA controller followed by an IDE bridge controller, identifies the source
 * disk and reads back four sectors written into its image. It reuses the image helpers of
 * CommandPacketRouterIT and the text and read helpers of IDEBridgeIT.
 */
package talvodor.Communication;

import static org.junit.Assert.*;
import static talvodor.Communication.RemoteClient.*;

import java.net.Socket;

import org.junit.Test;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.ATAIdentifyStatus;
import dalmetix.Enums.SCSIResult;

/// The appliance's other board, which failsafe presents with DISKSENSE_BOARD=DQ67EP: an i3-2100T, the
/// SATA channels on the legacy ports, the IDE bridge from lsusb
public class DQ67EPBoardIT
{
	@Test
	public void StartsIdentifiesAndReadsTheSource() throws Exception
	{
		try (RemoteClient client = new RemoteClient())
		{
			Socket data = client.ConnectAll()[0];
			DataValue[] controllers = (DataValue[])CallRaw(data, Command(Commands.INITIALIZE_DRIVES_CONFIGURATION, 0)).DataValues()[0].GetValue();
			// The first controller's description must be exactly this text, and the second must be
			// the bridge.
			assertEquals("SATA Controller", Value(controllers[0], "__Description"));
			assertEquals(2, ((DataValue[])Value(controllers[0], "__Channels")).length);
			assertEquals("IDE Bridge Controller", Value(controllers[1], "__Description"));

			Object[] identified = Call(data, Command(Commands.IDENTIFY_DEVICE, 0, ATADeviceLocation.dlMaster, 20000)).Parameters();
			assertEquals(ATAIdentifyStatus.idsDiskDetected, identified[0]);
			// The model string is taken from bytes 54 to 93 of the identify block.
			assertEquals("DiskSense-StandIn-Source", IDEBridgeIT.Text((byte[])identified[1], 54, 40));
			byte[] sectors = CommandPacketRouterIT.RandomSectors(4, 5);
			// The four sectors go to LBA 7000 of the source image, away from the ranges the other
			// tests write.
			CommandPacketRouterIT.WriteImage("/dev/sdb", 7000, sectors);
			Object[] read = IDEBridgeIT.ReadSectors(data, 0, 7000, 4);
			// The result comes back as the SCSI result's ordinal cast to a byte, so the expected
			// value is cast the same way.
			assertEquals((byte)SCSIResult.scsiOk.ordinal(), read[0]);
			assertArrayEquals(sectors, (byte[])read[1]);
		}
	}
}
