/*
 * Contract for one ATA channel: raw byte and word register access, sector-sized data moves, status
 * reads, resets, device identification and full command execution through ProcessATACommand.
 * HDDChannel implements it with port I/O.
 */
package dalmetix;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.DataDirection;
import dalmetix.Enums.IDERegister;

public interface IATAChannel 
{       
    ATAStatus GetStatusForMonitor(ATADeviceLocation location);
    ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, 
        int timeout);
    ATAResultWithData ProcessATACommand(ATARegisters regs, byte[] data, 
        DataDirection direction, int rdyTimeout, int transferSize);
    byte ReadB(IDERegister reg);
    ATAResultWithData ReadSectorDirect();
    ATAStatus ReadStatus(ATADeviceLocation location);
    /**
     * Unlike ReadStatus, which may wait and reset first, this form reads the registers at once.
     */
    ATAStatus ReadStatusImmediate(ATADeviceLocation location);
    short ReadW(IDERegister reg, ATADeviceLocation location);
    void Reset(ATADeviceLocation location);
    void WriteB(IDERegister reg, byte value);
    int WriteSectorDirect(byte[] data);
    void WriteW(IDERegister reg, short value);
}
