/*
 * Drives an ATA channel on Linux by direct port I/O through a native library loaded when the class
 * initializes. Registers live at the base port plus an offset, and at one alternate port.
 * ProcessATACommand is the central path: it selects the device through ir6, checks status, writes
 * the other registers with ir7 last, then moves data one sector at a time, re-checking status
 * after each sector. IdentifyDevice, the security methods, SpinDown and SetFeature each fill an
 * ATARegisters set and pass it there. ReadStatusImmediate records the last status, the error and a
 * timestamp that GetStatusForMonitor reuses; Reset and ProcessATACommand share one lock.
 */
package dalmetix;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.ATAIdentifyStatus;
import dalmetix.Enums.ATAResult;
import dalmetix.Enums.DataDirection;
import dalmetix.Enums.IDERegister;
import dalmetix.Enums.PortCommutation;
import dalmetix.System.LinuxRecognizer;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.ByteArrayList;
import talvodor.Common.Helper;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class HDDChannel extends ATAChannel
{
    /**
     * Number of consecutive ports requested from the base port; the alternate port is requested as
     * a single port.
     */
    private final static int QUANTITY_OF_REGISTERS = 8;
    private final static String C_LIBRARY_NAME = "Ports";
    public final static byte MASTER_SELECTION_CODE = (byte)0xA0;
    public final static byte SLAVE_SELECTION_CODE = (byte)0xB0;
    /**
     * ORed into the device selection code by IdentifyDevice, so master becomes 0xA0 | 0x40 = 0xE0
     * and slave becomes 0xF0.
     */
    private final static byte LBA_MODE_CODE = 0x40;
    /**
     * Used when the caller passes a timeout of zero or less to IdentifyDevice.
     */
    private final static int IDENTIFY_DEVICE_TIMEOUT = 20000;
    private final static int DEFAULT_TIMEOUT = 20000;
    
    private int __BasePort;
    private int __AltPort;
    /**
     * Status byte from the most recent ReadStatusImmediate, reported by GetStatusForMonitor.
     */
    private byte __LastStatus;
    /**
     * Error bits ORed together across reads until GetStatusForMonitor reports them and resets this
     * to __LastRealError.
     */
    private byte __LastError;
    /**
     * Error byte from the most recent read only, with no accumulation.
     */
    private byte __LastRealError;
    /**
     * Wall-clock millis of the last ReadStatusImmediate, which lets GetStatusForMonitor skip port
     * reads inside STATUS_MONITOR_REREAD_INTERVAL.
     */
    private long __LastMonitorStatusUpdateTime;
    
    /**
     * Adds the working directory to the library search path before loading the native "Ports"
     * library. A failure to add the path is only logged, and loadLibrary throws
     * UnsatisfiedLinkError if the library is still not found.
     */
    static
    {
        final String currDir = new File(".").getAbsolutePath();
        try {
            Helper.AddLibraryDirectory(currDir);
        } catch (IOException ex) {
            TalvodorLogger.WriteError("IDEChannel static code: " + ex.toString());
        }
        System.loadLibrary(C_LIBRARY_NAME);    
    }        
    
    public HDDChannel(ATAController controller, int basePort, int altPort,
        PortCommutation port)
    {
        super(controller);
        __BasePort = basePort;
        __AltPort = altPort;
        __Port = port;
        // Port access must be granted before any native register read or write on these ports.
        AskPortPermissions();
    } 
    
    /**
     * Leaves both ports at zero and requests no port permissions.
     */
    protected HDDChannel(ATAController controller, PortCommutation port)
    {
        super(controller);
        __Port = port;
    }
    
    // Linux-specific methods:
    private native int AskPermissions(int port, int count);
    private native byte ReadRegister(int address);
    private native short ReadWordRegister(int address);
    private native void WriteRegister(byte value, int address);
    private native void WriteWordRegister(short value, int address);
    
    private void ClearErrorEmulation()
    {
        __ErrorEmulationMask = 0;
    }

    private void ClearStatusEmulation()
    {
        __StatusEmulationMask = 0;
    }

    /**
     * Returns ataRDYTimeout only when WaitRDY reports exactly that; any other WaitRDY result falls
     * through to a status read. The result is ataERR when ERR is set, or when the DRQ check is
     * requested and dreq is clear.
     */
    private ATAResult RunAfterCommandChecks(ATADeviceLocation location,
        int rdyTimeout, boolean dataRequestCheckNeeded)
    {
        ATAResult ataResult = ATAResult.ataOk;
        ATAResult waitResult = WaitRDY(location, rdyTimeout);
        if (waitResult.equals(ATAResult.ataRDYTimeout))
        {
            return ATAResult.ataRDYTimeout;
        }
        final ATAStatus afterCommandStatus = ReadStatusImmediate(location);
        if (afterCommandStatus.error)
        {
            ataResult = ATAResult.ataERR;
        }
        else if (dataRequestCheckNeeded && !afterCommandStatus.dreq)
        {
            ataResult = ATAResult.ataERR;
        }
        return ataResult;
    }

    /**
     * Tests bit number ordinal in the mask; for example, a mask of 0x48 and ordinal 3 gives (0x48
     * >> 3) & 1 = 9 & 1 = 1, so the bit is on.
     */
    private boolean BitIsOn(short regMask, IDERegister register)
    {
        return (((regMask >> register.ordinal()) & 1) == 1);
    }

    /**
     * Writes a register only when the mask marks it as set in regs, so unset registers keep their
     * current port values.
     */
    private void WriteByteIfNecessary(short regMask, ATARegisters regs,
        IDERegister register)
    {
        if (BitIsOn(regMask, register))
        {
            WriteB(register, regs.Get(register));
        }
    }
    
    public int BasePort()
    {
        return __BasePort;
    }
    
    public int AltPort()
    {
        return __AltPort;
    }
    
    /**
     * The return codes of AskPermissions are not checked here.
     */
    public void AskPortPermissions()
    {
        AskPermissions(__BasePort, QUANTITY_OF_REGISTERS);
        AskPermissions(__AltPort, 1);
    }
    
    @Override
    public void SetMasterDevice(ATADevice device)
    {
        // Null is rejected before it can reach the base class.
        if (device == null)
        {
            throw new IllegalArgumentException("device");
        }
        super.SetMasterDevice(device);
    }
    
    @Override
    public void SetSlaveDevice(ATADevice device)
    {
        if (device == null)
        {
            throw new IllegalArgumentException("device");
        }
        super.SetSlaveDevice(device);
    }
    
    @Override
    public void WriteB(IDERegister reg, byte value)
    {
        /*
         * Before writing the command register, the Device Control register
         * is written with only the interrupt-disable bit set.
         */
        if (reg.equals(IDERegister.ir7))
        {
            WriteRegister((byte)2, __AltPort);
        }
        // Only irAlt maps to the alternate port; every other register is base port plus its enum
        // ordinal, so the IDERegister order must match the port offsets.
        if (!reg.equals(IDERegister.irAlt))
        {
            WriteRegister(value, __BasePort + reg.ordinal());
        }
        else
        {
            WriteRegister(value, __AltPort);
        }
    }
    
    @Override
    public void WriteW(IDERegister reg, short value)
    {
        if (!reg.equals(IDERegister.irAlt))
        {
            WriteWordRegister(value, __BasePort + reg.ordinal());
        }
        else
        {
            WriteWordRegister(value, __AltPort);
        }
    }
    
    @Override
    public byte ReadB(IDERegister reg)
    {
        byte result;
        if (!reg.equals(IDERegister.irAlt))
        {
            result = ReadRegister(__BasePort + reg.ordinal());
        }
        else
        {
            result = ReadRegister(__AltPort);                            
        }
        return result;
    }
    
    /**
     * The location argument is not used; the read goes to whichever device is currently selected.
     */
    @Override
    public short ReadW(IDERegister reg, ATADeviceLocation location)
    {
        short result;
        if (!reg.equals(IDERegister.irAlt))
        {
            result = ReadWordRegister(__BasePort + reg.ordinal());
        }
        else
        {
            result = ReadWordRegister(__AltPort);                            
        }
        return result;
    }
    
    /**
     * Sends the command byte 0xEC with the selection code plus the LBA bit, reading 512 bytes.
     * ataERR maps to not detected, and timeout or user abort maps to timeout-or-abort. Any other
     * result keeps disk detected, and the data read is returned in every case.
     */
    @Override
    public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, 
        int timeout)
    {
        if (location == null)
        {
            throw new IllegalArgumentException("location");
        }

        if (timeout <= 0)
        {
            timeout = IDENTIFY_DEVICE_TIMEOUT;
        }

        ATAIdentifyStatus status = ATAIdentifyStatus.idsDiskDetected;
        ATARegisters regs = new ATARegisters();
        byte r6value = GetDeviceSelectionCode(location);
        r6value |= LBA_MODE_CODE;
        regs.Set(IDERegister.ir6, r6value);
        regs.Set(IDERegister.ir7, (byte)0xEC);
        ATAResultWithData ataCommandResult = ProcessATACommand(regs, 
                null, DataDirection.ddIn, timeout, 512);
        if (ataCommandResult.AtaResult().equals(ATAResult.ataERR))
        {
            status = ATAIdentifyStatus.idsNotDetected;
        }
        else if (ataCommandResult.AtaResult().equals(ATAResult.ataRDYTimeout) || 
            ataCommandResult.AtaResult().equals(ATAResult.ataUserAborted))
        {
            status = ATAIdentifyStatus.idsTimeoutOrAbort;        
        }            
        ATAIdentifyStatusWithData result = 
                new ATAIdentifyStatusWithData(status, ataCommandResult.Data());
        return result;
    }

    @Override
    public ATAStatus ReadStatus(ATADeviceLocation location)
    {
        // When RDY times out the whole channel is reset and waited on once more. The second wait's
        // result is ignored, and the status is read either way.
        if (WaitRDY(location, DEFAULT_TIMEOUT) == ATAResult.ataRDYTimeout)
        {
            Reset();
            WaitRDY(location, DEFAULT_TIMEOUT);
        }
        final ATAStatus result = ReadStatusImmediate(location);
        return result;
    }

    @Override
    public ATAStatus ReadStatusImmediate(ATADeviceLocation location)
    {
        // Status is read before the error register, and both go into the cached monitor fields as
        // well as the returned ATAStatus.
        final byte statusByte = ReadB(IDERegister.ir7);
        final byte errorByte = ReadB(IDERegister.ir1);
        __LastStatus = statusByte;
        __LastError |= errorByte; // Sticky bits
        __LastRealError = errorByte;
        __LastMonitorStatusUpdateTime = (new Date()).getTime();
        final ATAStatus result = new ATAStatus(statusByte, errorByte);
        return result;
    }
    
    @Override
    public ATAResultWithData ProcessATACommand(ATARegisters regs, byte[] data, 
        DataDirection direction, int rdyTimeout, int transferSize)
    {
        if (regs == null)
        {
            throw new IllegalArgumentException("regs");
        }
        if (direction == null)
        {
            throw new IllegalArgumentException("direction");
        }        
        // Output needs a buffer, and any supplied buffer must hold at least transferSize bytes;
        // input may pass null.
        if (direction.equals(DataDirection.ddOut) && data == null)
        {
            throw new IllegalArgumentException(
                "direction.equals(DataDirection.ddOut) && data == null");
        }
        if (data != null && data.length < transferSize)
        {
            throw new IllegalArgumentException("data.length < transferSize");
        }
                
        // Held for the whole command so that Reset or another command cannot interleave register
        // writes on this channel.
        synchronized (__LinuxOperationLock)
        {                
            ATAResultWithData result;
            final short regMask = regs.GetRegMask();
            // ir6 is written first and read back, so the location used for status checks reflects
            // the device actually selected, even when regs leaves ir6 unset.
            WriteByteIfNecessary(regMask, regs, IDERegister.ir6);
            final byte regValue6 = ReadB(IDERegister.ir6);
            ATADeviceLocation location = GetLocationBySelectionCode(regValue6);
            final ATAStatus beforeCommandStatus = ReadStatusImmediate(location);
            // The command is refused, returning zero bytes, unless the device is not busy, is
            // ready and has DRSC set.
            if (beforeCommandStatus.busy || !beforeCommandStatus.ready
                || !beforeCommandStatus.drsc)
            {
                result = new ATAResultWithData(ATAResult.ataERR, 0); 
                return result;
            }
            WriteByteIfNecessary(regMask, regs, IDERegister.irAlt);
            WriteByteIfNecessary(regMask, regs, IDERegister.ir1);
            WriteByteIfNecessary(regMask, regs, IDERegister.ir2);
            WriteByteIfNecessary(regMask, regs, IDERegister.ir3);
            WriteByteIfNecessary(regMask, regs, IDERegister.ir4);
            WriteByteIfNecessary(regMask, regs, IDERegister.ir5);
            // ir7 goes last because writing it issues the command; WriteB also writes the control
            // register just before it.
            WriteByteIfNecessary(regMask, regs, IDERegister.ir7);
            final ATAStatus afterCommandStatus = ReadStatusImmediate(location);
            if (!afterCommandStatus.IsValid())
            {
                result = new ATAResultWithData(ATAResult.ataERR, 0);
                return result;
            }
            final ByteArrayList bytesReadList = new ByteArrayList(transferSize,
                                        false);
            int bytesProcessed = 0;
            int bytesJustTransferred;
            // The DRQ check is required whenever data remains, so for transferSize 0 only RDY and
            // ERR are checked.
            ATAResult ataResult = RunAfterCommandChecks(location, rdyTimeout,
                                bytesProcessed != transferSize);

            if (!ataResult.equals(ATAResult.ataOk))
            {
                result = new ATAResultWithData(ataResult, 0);
                return result;
            }

            // Commands without a data phase finish after the first post-command check.
            if (direction.equals(DataDirection.ddNone))
            {
                result = new ATAResultWithData(ATAResult.ataOk, 0);
                return result;
            }

            final int sectorSize = Constants.STANDARD_SECTOR_SIZE;
            byte[] partOfData = new byte[sectorSize];

            while (bytesProcessed < transferSize)
            {
                bytesJustTransferred = 0;
                // Each pass moves at most one sector; with transferSize 512 and a 512-byte sector,
                // one pass moves everything.
                final int bytesToTransfer = transferSize - bytesProcessed;
                final int bytesToTransferNow = (sectorSize 
                    > bytesToTransfer) ? bytesToTransfer : sectorSize;
                if (direction.equals(DataDirection.ddOut))
                {
                    System.arraycopy(data, bytesProcessed, partOfData, 0, 
                        bytesToTransferNow);
                    bytesJustTransferred = WriteSectorDirect(partOfData);
                }
                else if (direction.equals(DataDirection.ddIn))
                {
                    ATAResultWithData readResult = ReadSectorDirect();
                    bytesJustTransferred = readResult.IntegerResult();
                    bytesReadList.Add(readResult.Data());
                }
                else
                    throw new UnsupportedOperationException(direction.toString());
            
                bytesProcessed += bytesJustTransferred;
                // Status is re-checked after every sector, requiring DRQ until the count is
                // reached; a failed check stops the loop with the partial count.
                ataResult = RunAfterCommandChecks(location, rdyTimeout, 
                            bytesProcessed != transferSize);
                if (!ataResult.equals(ATAResult.ataOk))
                {
                    break;
                }
            }

            result = null;
            if (direction.equals(DataDirection.ddIn))
            {
                // Input results carry everything collected so far, even when the loop stopped
                // early.
                result = new ATAResultWithData(ataResult, bytesProcessed,
                            bytesReadList.ToArray());
            }
            else
            {
                result = new ATAResultWithData(ataResult, bytesProcessed);
            }
            return result;
        }
    }
    
    @Override
    public ATAStatus GetStatusForMonitor(ATADeviceLocation location)
    {
        if (location == null)
        {
            throw new IllegalArgumentException("location");
        }
        final long currentTime = (new Date()).getTime();
        // Ports are re-read only if the cached status is older than the reread interval; otherwise
        // the cached bytes are used.
        if (currentTime - __LastMonitorStatusUpdateTime > STATUS_MONITOR_REREAD_INTERVAL)
        {
            ReadStatusImmediate(location);
        }
        // Emulation masks are ORed in once and then cleared, so each injected bit shows in exactly
        // one monitor result.
        __LastStatus |= __StatusEmulationMask;
        ClearStatusEmulation();
        __LastError |= __ErrorEmulationMask;
        ClearErrorEmulation();
        ATAStatus result = new ATAStatus(__LastStatus, __LastError);
        // After reporting, the sticky error bits collapse back to the last real error byte.
        __LastError = __LastRealError;
        return result;
    }    
    
    /**
     * Writes 0x04 to the control register, waits 400 ms, writes 0x00, waits 600 ms, then leaves
     * 0x02 in place. An interrupted sleep is logged, and the sequence continues.
     */
    public void Reset()
    {
        synchronized (__LinuxOperationLock)
        {
            WriteB(IDERegister.irAlt, (byte)0x04);
            try {
                Thread.sleep(400);
            } catch (InterruptedException ex) {
                TalvodorLogger.WriteWarning("IDEChannel.Reset (sleep 400): " + ex.toString());
            }
            WriteB(IDERegister.irAlt, (byte)0x00);
            try {
                Thread.sleep(600);
            } catch (InterruptedException ex) {
                TalvodorLogger.WriteWarning("IDEChannel.Reset (sleep 600): " + ex.toString());
            }            
            WriteB(IDERegister.irAlt, (byte)0x02);
        }
    }
    
    @Override
    public void Reset(ATADeviceLocation location)
    {
        Reset();
        // Reset leaves the device selection unchanged, so the requested device is selected again
        // afterwards.
        byte deviceSelectionCode = GetDeviceSelectionCode(location);
        WriteB(IDERegister.ir6, deviceSelectionCode);             
    }
    
    /**
     * Performs initial port initialization as follows:
     * 1) Select the device by writing Device Head register at 6th port (position);
     * 2) Write Control register at 1st alternate port: stop interrupts, 
     * reset SRST bit if it was enabled.
     */
    public void InitChannel(ATADeviceLocation location)
    {
        byte deviceSelectionCode = GetDeviceSelectionCode(location);
        WriteB(IDERegister.ir6, deviceSelectionCode);
        WriteB(IDERegister.irAlt, (byte)2);
    }   

    /**
     * Reads the data register one word at a time from whichever device is selected; the dlMaster
     * argument has no effect on ReadW.
     */
    @Override
    public ATAResultWithData ReadSectorDirect()
    {
        final int sectorSize = Constants.STANDARD_SECTOR_SIZE;
        byte[] byteData = new byte[sectorSize];
        for (int i = 0; i < sectorSize; i += 2)
        {
            short twoBytes = ReadW(IDERegister.ir0, ATADeviceLocation.dlMaster);
            // Words are unpacked low byte first: 0x1234 stores 0x34 at i and 0x12 at i + 1.
            byteData[i] = (byte)(0xFF & twoBytes);
            byteData[i + 1] = (byte)((0xFF) & (twoBytes >> 8));
        }      
        ATAResultWithData result =
            new ATAResultWithData(sectorSize, byteData);
        return result;
    }
    
    /**
     * Always writes a full sector and reports sectorSize as written, so data must hold at least
     * sectorSize bytes or the indexing throws.
     */
    @Override
    public int WriteSectorDirect(byte[] data)
    {
        int sectorSize = Constants.STANDARD_SECTOR_SIZE;
        for (int i = 0; i < sectorSize; i += 2)
        {
            byte[] twoBytes = new byte[2];
            twoBytes[0] = data[i];
            twoBytes[1] = data[i + 1];
            // Helper.ConvertToShort sets the byte order of each word sent to the data register.
            short value = Helper.ConvertToShort(twoBytes);
            WriteW(IDERegister.ir0, value);
        }
        return sectorSize;
    }

    /**
     * Sends command 0xF1 with a 512-byte buffer: a control word at offsets 0–1 and the password
     * from offset 2. A WaitRDY failure is returned before anything is written, and a successful
     * transfer is confirmed by a further ReadStatus.
     */
    public ATAResult SecurityLock(ATADeviceLocation location, String password,
        boolean isMasterPassword, boolean isMaximumSecurityLevel)
    {
        short securityWord = 0;
        // Passwords over 32 characters would not fit the 32 bytes from offset 2; length 32 fills
        // offsets 2 through 33.
        if (password.length() > 32)
        {
            throw new UnsupportedOperationException("Invalid password" +
                    " length for security unlock");
        }
        final ATAResult waitRDYRes = WaitRDY(location, DEFAULT_TIMEOUT);
        if (waitRDYRes != ATAResult.ataOk)
        {
            return waitRDYRes;
        }
        ATARegisters regs = new ATARegisters();
        regs.Set(IDERegister.ir7, (byte)0xF1);
        if (location.equals(ATADeviceLocation.dlMaster))
        {
            regs.Set(IDERegister.ir6, MASTER_SELECTION_CODE);
        }
        else
        {
            regs.Set(IDERegister.ir6, SLAVE_SELECTION_CODE);
        }

        byte[] data = new byte[512];
        // A master password sets the word to 1 and ignores isMaximumSecurityLevel; only for a user
        // password can 0x0100 be set.
        if (isMasterPassword)
        {
            securityWord = 1;
        }
        else if (isMaximumSecurityLevel)
        {
            securityWord |= (0x0100);
        }

        byte[] wordBytes = Helper.ConvertToBytes(securityWord);
        System.arraycopy(wordBytes, 0, data, 0, wordBytes.length);
        for (int i = 0; i < password.length(); i++)
        {
            // Each char is cut to its low 8 bits, and bytes past the password stay zero.
            data[2 + i] = (byte)password.charAt(i);
        }
        
        ATAResultWithData res = ProcessATACommand(regs, data, DataDirection.ddOut,
            DEFAULT_TIMEOUT, data.length);
        
        if (res.AtaResult() == ATAResult.ataOk)
        {
            ATAStatus st = ReadStatus(location);
            if (st.error)
            {
                return ATAResult.ataERR;
            }
        }
        return res.AtaResult();
    }

    /**
     * Sends command 0xF3 with no data phase. The unused 512-byte buffer passes validation because
     * transferSize is 0, and success is confirmed by a further ReadStatus.
     */
    public ATAResult SecurityErasePrepare(ATADeviceLocation location)
    {
        final ATAResult waitRDYRes = WaitRDY(location, DEFAULT_TIMEOUT);
        if (waitRDYRes != ATAResult.ataOk)
        {
            return waitRDYRes;
        }
        final ATARegisters regs = new ATARegisters();
        regs.Set(IDERegister.ir7, (byte)0xF3);
        if (location.equals(ATADeviceLocation.dlMaster))
        {
            regs.Set(IDERegister.ir6, MASTER_SELECTION_CODE);
        }
        else
        {
            regs.Set(IDERegister.ir6, SLAVE_SELECTION_CODE);
        }

        byte[] data = new byte[512];
        
        
        ATAResultWithData res = ProcessATACommand(regs, data, DataDirection.ddNone,
            DEFAULT_TIMEOUT, 0);
        
        ATAResult result = res.AtaResult();
        if (result == ATAResult.ataOk)
        {
            ATAStatus st = ReadStatus(location);
            if (st.error)
            {
                result = ATAResult.ataERR;
            }
        }
        return result;
    }

    /**
     * Sends command 0xF4 with the same 512-byte layout as SecurityLock. Only the low byte of the
     * control word is set here, to 1 for a master password.
     */
    public ATAResult SecurityEraseUnit(ATADeviceLocation location, 
        String password, boolean isMasterPassword)
    {
        if (password.length() > 32)
        {
            throw new UnsupportedOperationException("Invalid password " +
                    "length for SECURITY ERASE UNIT command");
        }
        final ATAResult waitRDYRes = WaitRDY(location, DEFAULT_TIMEOUT);
        if (waitRDYRes != ATAResult.ataOk)
        {
            return waitRDYRes;
        }
        final ATARegisters regs = new ATARegisters();
        regs.Set(IDERegister.ir7, (byte)0xF4);
        if (location.equals(ATADeviceLocation.dlMaster))
        {
            regs.Set(IDERegister.ir6, MASTER_SELECTION_CODE);
        }
        else
        {
            regs.Set(IDERegister.ir6, SLAVE_SELECTION_CODE);
        }

        byte[] data = new byte[512];
        if (isMasterPassword)
        {
            data[0] = 1;
        }
        for (int i = 0; i < password.length(); i++)
        {
            data[2 + i] = (byte)password.charAt(i);
        }
                
        // The RDY timeout passed is 72 * 60 * 60 * 1000 = 259,200,000, which still fits in an int.
        final ATAResultWithData res = ProcessATACommand(regs, data,
            DataDirection.ddOut, 72 * 60 * 60 * 1000, data.length);
        return res.AtaResult();
    }

    /**
     * Runs SecurityLock, SecurityErasePrepare and SecurityEraseUnit in that order with the same
     * password. It returns the first non-ok result, so later steps run only after earlier ones
     * succeed.
     */
    public ATAResult PerformSecurityErase(ATADeviceLocation location,
        String password, boolean isMaster)
    {
        final ATAResult lockResult = SecurityLock(location, password, isMaster, false);
        if (lockResult != ATAResult.ataOk)
        {
            return lockResult;
        }
        final ATAResult prepareResult = SecurityErasePrepare(location);
        if (prepareResult != ATAResult.ataOk)
        {
            return prepareResult;
        }
        final ATAResult result =  
                SecurityEraseUnit(location, password, isMaster);
        return result;
    }

    public byte GetDeviceSelectionCode(ATADeviceLocation location)
    {
        // Any non-master location selects the slave, and a null location throws
        // NullPointerException.
        if (location.equals(ATADeviceLocation.dlMaster))
        {
            return MASTER_SELECTION_CODE;
        }
        else
        {
            return SLAVE_SELECTION_CODE;
        }
    }

    public ATADeviceLocation GetLocationBySelectionCode(byte regValue6)
    {
        // Masking with ~0x4F clears the LBA bit and head bits. Both sides are sign-extended bytes,
        // so 0xF0 gives 0xFFFFFFB0, equal to the slave code, while 0xE0 gives 0xFFFFFFA0 and maps
        // to master.
        if ((regValue6 & (~0x4F)) == SLAVE_SELECTION_CODE)
        {
            return ATADeviceLocation.dlSlave;
        }
        else
        {
            return ATADeviceLocation.dlMaster;
        }
    }
    
    public boolean IsDiskAttached()
    {
        return LinuxRecognizer.IsDiskAttached(__BasePort);
    }    

    /**
     * Sends command 0xE0 with ir2 cleared and no data phase.
     */
    public ATAResult SpinDown(ATADeviceLocation location, int timeout)
    {
        if (location == null)
        {
            throw new IllegalArgumentException("location");
        }
        
        ATARegisters regs = new ATARegisters();
        regs.Set(IDERegister.ir2, (byte)0);
        regs.Set(IDERegister.ir6, GetDeviceSelectionCode(location));
        regs.Set(IDERegister.ir7, (byte)0xE0);
        
        ATAResultWithData result = ProcessATACommand(regs,
            new byte[0], DataDirection.ddNone, timeout, 0);
        return result.AtaResult();
    }

    /**
     * The command argument goes to ir1 and the subcommand to ir2, with command byte 0xEF and a
     * fixed RDY timeout of 2000.
     */
    public ATAResult SetFeature(ATADeviceLocation location, byte command, byte subcommand)
    {
        if (location == null)
        {
            throw new IllegalArgumentException("location");
        }
        
        ATARegisters regs = new ATARegisters();
        regs.Set(IDERegister.ir6, GetDeviceSelectionCode(location));
        regs.Set(IDERegister.ir2, subcommand);
        regs.Set(IDERegister.ir1, command);
        regs.Set(IDERegister.ir7, (byte)0xEF);
        
        ATAResultWithData resultWithData = 
            ProcessATACommand(regs, null, DataDirection.ddNone, 2000, 0);
        return resultWithData.AtaResult();
    }

    public ATAResult SetReadLookAhead(ATADeviceLocation location, boolean isEnable)
    {
        if (location == null)
        {
            throw new IllegalArgumentException("location");
        }
        
        // Enabling sends 0xAA and disabling sends 0x55, each with a zero subcommand.
        if (isEnable)
        {
            return SetFeature(location, (byte)0xAA, (byte)0);
        }
        else
        {
            return SetFeature(location, (byte)0x55, (byte)0);                    
        }
    }
}
