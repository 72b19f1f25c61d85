/*
 * SCSI-style operations addressed by LUN and ATA device location: inquiry, capacity, and sector
 * reads and writes by LBA and count. Every operation can throw ATADeviceException, and most return
 * an SCSIResultWithData.
 */
package dalmetix;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.IOMode;

public interface ISCSI 
{
    byte[] Inquiry(byte lun, ATADeviceLocation location, byte pageCode, 
        short allocationLength, byte control)
        throws ATADeviceException;
    
    SCSIResultWithData ReadCapacity(byte lun, ATADeviceLocation location, 
        byte control, long lba)
        throws ATADeviceException;

    SCSIResultWithData ReadSectors(byte lun, ATADeviceLocation location,
        long lba, int sectorCount, byte control, int timeout)
        throws ATADeviceException;
    
    SCSIResultWithData WriteSectors(byte[] data, byte lun, 
        ATADeviceLocation location, long lba, int sectorCount, byte control,
        int timeout)
        throws ATADeviceException;

    /**
     * Adds a block size and an IOMode to the plain ReadSectors parameters.
     */
    SCSIResultWithData ReadSectorsTimeout(byte lun, ATADeviceLocation location,
        long lba, int sectorCount, byte control, int blockSize, IOMode mode, int timeout)
        throws ATADeviceException;
}
