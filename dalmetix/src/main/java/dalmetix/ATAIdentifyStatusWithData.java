/*
 * Pairs an identify status with the device-information bytes. Both are required, and a null for
 * either throws IllegalArgumentException.
 */
package dalmetix;

import dalmetix.Enums.ATAIdentifyStatus;

public final class ATAIdentifyStatusWithData
{
    private ATAIdentifyStatusWithData()
    {
    }

    public ATAIdentifyStatusWithData(ATAIdentifyStatus status, byte[] deviceInfo)
    {
        this();
        if (deviceInfo == null) throw new IllegalArgumentException("deviceInfo");
        if (status == null) throw new IllegalArgumentException("status");
        __Status = status;
        __DeviceInfo = deviceInfo;
    }

    public byte[] DeviceInfo() { return __DeviceInfo; }

    public ATAIdentifyStatus Status() { return  __Status; } 
    
    private ATAIdentifyStatus __Status;
    private byte[] __DeviceInfo = new byte[0];    
}
