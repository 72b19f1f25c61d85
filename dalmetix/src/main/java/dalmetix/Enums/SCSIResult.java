/*
 * Outcomes of a SCSI operation, including errors, timeouts, aborts and either device losing power.
 */
package dalmetix.Enums;

public enum SCSIResult
{
    scsiOk,
    scsiError,
    scsiTimeout,
    scsiLinuxDeviceDisabled,
    scsiAborted,
    sourcePowerOff,
    targetPowerOff
}
