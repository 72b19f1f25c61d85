/*
 * Four outcomes of an ATA identify attempt: nothing found, a disk, a CD-ROM, or timeout/abort.
 */
package dalmetix.Enums;

public enum ATAIdentifyStatus
{
    idsNotDetected,
    
    idsDiskDetected,
    
    idsCDROMDetected,
    
    idsTimeoutOrAbort
}
