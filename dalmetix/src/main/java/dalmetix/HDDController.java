/*
 * Locates a source disk on the controller's first channel, which it casts to HDDChannel. It
 * identifies that channel's master device, using the OS id of the channel's first device. It
 * returns null unless a disk is detected; otherwise it builds an ATADisk from the identify data
 * and registers it.
 */
package dalmetix;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.ATAIdentifyStatus;

import java.io.IOException;

public class HDDController extends ATAController 
{
    public HDDController(String description, String friendlyName)
    {
        super(description, friendlyName);
    }

    public ATADisk FindSourceDisk() throws IOException
    {
        final HDDChannel channel =
            (HDDChannel)Channels().get(0);
        final int deviceId = channel.Devices()[0].OSDeviceId();
        final ATAIdentifyStatusWithData identifyData = 
            channel.IdentifyDevice(ATADeviceLocation.dlMaster, 20000);
        if (!identifyData.Status().equals(ATAIdentifyStatus.idsDiskDetected))
        {
            return null;
        }
        ATADisk result = new ATADisk(channel, ATADeviceLocation.dlMaster, deviceId, identifyData.DeviceInfo());
        result.RegisterIfNotAvailable();
        return result;
    }
}
