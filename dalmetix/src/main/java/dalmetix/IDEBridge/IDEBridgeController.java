/*
 * Locates the disk attached behind an IDE bridge. It probes the master position of the first
 * channel, falls back to the slave position, and wraps whichever one reports a detected disk in an
 * IDEBridgeDisk.
 */
package dalmetix.IDEBridge;

import dalmetix.ATAIdentifyStatusWithData;
import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.ATAIdentifyStatus;
import dalmetix.HDDController;

import java.io.IOException;

public class IDEBridgeController extends HDDController {
    public IDEBridgeController()
    {
        super("IDE Bridge Controller","IDE Bridge Controller");
    }


    @Override
    public IDEBridgeDisk FindSourceDisk() throws IOException {
        // The OS device id always comes from the first device of the first channel, whichever
        // position later answers identify.
        IDEBridgeChannel channel=(IDEBridgeChannel)Channels().get(0);
        int deviceId =channel.Devices()[0].OSDeviceId();

        ATADeviceLocation location = ATADeviceLocation.dlMaster;
        ATAIdentifyStatusWithData identifyData = channel.IdentifyDevice(location, 20000);
        // If neither master nor slave reports idsDiskDetected, null is returned instead of a disk.
        if(!identifyData.Status().equals(ATAIdentifyStatus.idsDiskDetected))
        {
            location = ATADeviceLocation.dlSlave;
            identifyData = channel.IdentifyDevice(location, 20000);
            if(!identifyData.Status().equals(ATAIdentifyStatus.idsDiskDetected))
                return null;
        }

        return new IDEBridgeDisk(channel, location, deviceId, identifyData.DeviceInfo());
    }
}
