package dalmetix.Information;

import dalmetix.Enums.PortCommutation;

public final class ATAChannelInfo
{
    /**
     *The array of existing devices in channel
     */
    private final ATADeviceInfo[] __Devices;
    /**
     * The channel index
     */
    private final byte __ChannelIndex;
    /**
     * The type of port of channel
     */
    private final PortCommutation __Port;
    /**
     * Creates new ATAChannelInfo instance and initializes it
     * @param devices
     * @param channelIndex
     * @param port
     */
    public ATAChannelInfo(ATADeviceInfo[] devices,byte channelIndex,PortCommutation port)
    {
        // Both arguments must be non-null; the array is kept as given, so later changes by the
        // caller are seen here, and channelIndex is not range-checked.
        if(port==null)
            throw new IllegalArgumentException("port");
        if(devices==null)
            throw new IllegalArgumentException("devices");
        __Devices=devices;
        __ChannelIndex=channelIndex;
        __Port = port;
    }
}
