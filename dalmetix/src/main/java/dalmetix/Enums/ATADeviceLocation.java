/*
 * Two values for where an ATA device sits on its channel: master or slave.
 */
package dalmetix.Enums;

public enum ATADeviceLocation
{
    dlMaster,
    dlSlave
}
