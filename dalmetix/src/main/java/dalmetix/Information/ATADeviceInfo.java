package dalmetix.Information;

import dalmetix.Enums.ATADeviceLocation;

/**
 * Entity that represents the identification data received from the device
 */
public final class ATADeviceInfo
{
    /**
     * The location on the channel
     */
    private ATADeviceLocation __Location;
    /**
     * Creates new instance of ATADeviceInfo and initializes members
     * @param location
     */
    public ATADeviceInfo(ATADeviceLocation location)
    {
        // The location is stored without a null check, so null is accepted.
        __Location=location;
    }
}
