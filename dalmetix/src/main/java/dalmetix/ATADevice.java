/*
 * One ATA drive on a channel. Its geometry, capacity and LBA48 support are all parsed from the
 * stored IDENTIFY bytes. READ VERIFY is issued through the channel's ProcessATACommand: LBA48
 * drives take one 48-bit command, and other drives get 28-bit commands of at most 256 sectors
 * each. Each call's elapsed microseconds go into IntegerResult. Status reads, ready waits and
 * aborts forward to the channel with this device's location.
 */
package dalmetix;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.ATAResult;
import dalmetix.Enums.DataDirection;
import dalmetix.Enums.HashType;
import dalmetix.Enums.IDERegister;

import talvodor.Common.CommonConstants;
import talvodor.Common.Helper;

public abstract class ATADevice
{
    public ATADevice(ATAChannel channel, ATADeviceLocation devLocation, int osDeviceId, byte[] identifyData)
    {
        if (identifyData == null) throw new IllegalArgumentException("identifyData");
        if (devLocation == null) throw new IllegalArgumentException("location");
        if (channel == null) throw new IllegalArgumentException("channel");
        __Channel = channel;
        __Location = devLocation;
        __OSDeviceId = osDeviceId;
        __IdentifyData = identifyData;
    }

    /**
     * Loads the 48-bit registers in two passes. The first call writes the high bytes, sector count
     * bits 8-15 and LBA bits 24-47, without a command byte; the second writes the low bytes and
     * command 0x42. For LBA 0x123456789A the first pass writes 0x34, 0x12, 0x00 and the second
     * 0x9A, 0x78, 0x56.
     */
    private ATAResultWithData ReadVerifyLBA48(ATADeviceLocation Location, long LBA, short SectorCount, int Timeout)
    {
       long start = System.nanoTime();
       ATARegisters Regs = new ATARegisters();
       /* write the high part of LBA48 */
       Regs.Set(IDERegister.ir2,(byte) (SectorCount >> 8));
       Regs.Set(IDERegister.ir3,(byte) ((LBA >> 24) & 0xff));
       Regs.Set(IDERegister.ir4,(byte) ((LBA >> 32) & 0xff));
       Regs.Set(IDERegister.ir5,(byte) ((LBA >> 40) & 0xff));
       // 0xE0 sets bits 7, 6 and 5, and bit 6 selects LBA addressing; the location's ordinal
       // shifted left by 4 selects the drive.
       byte ir6Value = (byte) (( Location.ordinal() << 4) | 0xe0);
       Regs.Set(IDERegister.ir6,ir6Value);
       ATAResultWithData R = __Channel.ProcessATACommand(Regs, new byte[]{ }, DataDirection.ddNone, Timeout, 0);
       ////////////////////////////////// fill the LBA & run the command////////////////////////////////
       Regs.Set(IDERegister.ir2,(byte)(SectorCount & 0xff));       
       Regs.Set(IDERegister.ir3,(byte)(LBA & 0xff));
       Regs.Set(IDERegister.ir4,(byte)((LBA >> 8) & 0xff));
       Regs.Set(IDERegister.ir5,(byte)((LBA >> 16) & 0xff));
       ir6Value = (byte) (( Location.ordinal() << 4) | 0xe0);
       Regs.Set(IDERegister.ir6,ir6Value);
       Regs.Set(IDERegister.ir7,(byte)0x42);// Read Verify Ext
       R = __Channel.ProcessATACommand(Regs, new byte[] { }, DataDirection.ddNone, Timeout, 0);
    
       long end = System.nanoTime();
       // The timer starts before the first call, so the time covers both passes; a negative value
       // from the int cast is clamped to 0.
       int time = (int) ((end-start)/CommonConstants.NANOSECS_IN_MICROSEC);
       if( time < 0)
      	 time = 0;
       R.SetIntegerResult(time);
       return R;
    }
    
    private ATAResultWithData ReadVerifyLBA28(ATADeviceLocation Location, long LBA, short SectorCount, int Timeout)
    {
       ATARegisters Regs = new ATARegisters();
       // Only the low byte fits, so a count of 256 is written as 0, which ATA reads as 256
       // sectors.
       Regs.Set(IDERegister.ir2,(byte) (SectorCount & 0xff));
       Regs.Set(IDERegister.ir3,(byte) (LBA & 0xff));
       Regs.Set(IDERegister.ir4,(byte) ((LBA >> 8) & 0xff));
       Regs.Set(IDERegister.ir5,(byte) ((LBA >> 16) & 0xff));
       // LBA bits 24-27 go into the low nibble of this register: LBA 0x0ABCDEF0 puts 0xA there
       // next to the drive and mode bits.
       byte ir6Value = (byte) (((LBA >> 24) & 0xf) | (Location.ordinal() << 4) | 0xe0);
       Regs.Set(IDERegister.ir6,ir6Value);
       Regs.Set(IDERegister.ir7,(byte)0x40);// ReadVerify
       long start = System.nanoTime();
       ATAResultWithData R = __Channel.ProcessATACommand(Regs, new byte[]{ }, DataDirection.ddNone, Timeout, 0);
       long end = System.nanoTime();
       int time = (int) ((end-start)/CommonConstants.NANOSECS_IN_MICROSEC);
       if( time < 0)
      	 time = 0;
       R.SetIntegerResult(time);
       return R;
    }
    
    protected short GetWord(byte wordNumber)
    {
        // Words are little-endian: word 54 is byte 108 (low) and byte 109 (high).
        int byteIndex = wordNumber << 1;
        if (__IdentifyData.length <= byteIndex) throw new UnsupportedOperationException("GetWord() check: Disk was not identified");
        return (short) (talvodor.Common.Helper.ToUByte(__IdentifyData[byteIndex + 1]) << 8 | talvodor.Common.Helper.ToUByte(__IdentifyData[byteIndex]));
    }

    abstract boolean IsRegisteredInOS();

    abstract void Uninstall();

    /**
     * Replacing the array changes what every getter parses from then on.
     */
    void UpdateIdentifyData(byte[] identifyData)
    {
        if (identifyData == null) throw new IllegalArgumentException("identifyData");
        __IdentifyData = identifyData;
    }

    public ATADeviceLocation Location() { return __Location; }
    public ATAChannel Channel() { return __Channel; }
    public byte[] IdentifyData() { return __IdentifyData; }
    public int OSDeviceId()
    {
        return __OSDeviceId;
    }

    public void UnregisterIfAvailable()
    {
    }

    public void RegisterIfNotAvailable()
    {
    }

    public ATAStatus ReadStatusImmediate()
    {
        return __Channel.ReadStatusImmediate(__Location);
    }

    public ATAStatus ReadStatus()
    {
        return __Channel.ReadStatus(__Location);
    }

    public ATAResult WaitRDY(int Timeout)
    {
        return __Channel.WaitRDY(__Location, Timeout);
    }

    abstract void InitializeDiskToDiskCopying(String unreadableSectorsPattern, boolean calculateChecksum, HashType hashType);

    abstract byte[] StopDiskToDiskCopying();
    
    abstract void UpdateChecksumCalculationState(byte[] digestState);

    abstract byte[] GetChecksumCalculationState();

    abstract SCSIWritingResultSet FlushDiskToDiskCopyModeState();
    
    abstract void Stop();

    public void AbortCurrentOperation()
    {
        __Channel.AbortCurrentOperation();
    }

    public void CancelAbortCurrentOperation()
    {
        __Channel.CancelAbortCurrentOperation(__Location);
    }

    // Other properties

    public String OSDeviceIdString()
    {
        return String.format("%s", __OSDeviceId);
    }

    public boolean LBA48Supported()
    { // IDENTIFY word 83, bit 10
        // Word 83 takes up bytes 166 and 167 with the high byte second, so bit 10 of the word is
        // mask 0x4 in byte 167.
        final int byteNumber = 167;
        if (__IdentifyData.length <= byteNumber) throw new UnsupportedOperationException("LBA48Supported() check: Disk was not identified");
        return (__IdentifyData[byteNumber] & 0x4) == 0x4;
    }

    public short CylinderCount()
    {
        return GetWord((byte)54);
    }

    public short HeadCount()
    {
        return GetWord((byte)55);
    }

    public short SectorsPerTrackCount()
    {
        return GetWord((byte)56);
    }

    public short UltraDMA()
    {
        return GetWord((byte)88);
    }

    public short CommandSet83()
    {
        return GetWord((byte)83);
    }
    
    /**
     * Builds the capacity from its most significant byte down, adding each byte and then shifting
     * by 8 for every byte but the last.
     */
    public long SectorCount()
    {
        long result = 0;
        if (LBA48Supported())
        {
        	 // Bytes 200-207 are words 100-103, the 64-bit LBA48 sector count.
        	 for (int i = 207; i >= 200; i--)
             {
              if (__IdentifyData.length <= i) throw new UnsupportedOperationException("SectorCount() check: Disk was not identified");
              result += Helper.ToUByte(__IdentifyData[i]);
              if (i > 200) result <<= 8;
             }
        }
        else
        {
            // Bytes 120-123 are words 60-61: bytes 0x00, 0x10, 0x00, 0x00 at 120..123 give 0x1000,
            // that is 4096 sectors.
            for (int i = 123; i >= 120; i--)
            {
                if (__IdentifyData.length <= i) throw new UnsupportedOperationException("SectorCount() check: Disk was not identified");
                    result += Helper.ToUByte(__IdentifyData[i]);
                    if (i > 120) result <<= 8;
            }
        }
        return result;
    }

    
    abstract boolean IsInDiskToDiskCopyMode();
    
    /**
     * 256 is the largest count the 28-bit command can carry, because the one-byte count 0 means
     * 256.
     */
    private static final short MAX_VERIFY_28_SECTOR_COUNT = 256;
    private static final int VERIFY_TIMEOUT = 10000;
    
    /**
     * A zero or negative SectorCount leaves the chunk loop unrun and returns ataOk with a time of
     * 0.
     */
    public ATAResultWithData ReadVerify(ATADeviceLocation location, long LBA, short SectorCount, int Timeout)
    {
       if (location == null) throw new IllegalArgumentException("location");
       ATAResultWithData result;
       if (!LBA48Supported())
       {
           result = new ATAResultWithData(ATAResult.ataOk, 0);
           short remainingCount = SectorCount;
           short chunkCount = 0;
           while (remainingCount > 0)
           {
               // A count of 600 is sent as 256, 256 and 88 sectors at LBA, LBA+256 and LBA+512.
               chunkCount = (remainingCount > MAX_VERIFY_28_SECTOR_COUNT ? MAX_VERIFY_28_SECTOR_COUNT : remainingCount);
               remainingCount -= chunkCount;
               ATAResultWithData res28 = ReadVerifyLBA28(location, LBA, chunkCount, Timeout);
               if (!res28.AtaResult().equals(ATAResult.ataOk))
               {
                   // The failing chunk's result is returned unchanged, so the time already summed
                   // from earlier chunks is dropped.
                   result = res28;
                   break;
               }
               else
               {
                   result.SetIntegerResult(result.IntegerResult() + res28.IntegerResult());
                   LBA += chunkCount;
               }
           }
           return result;
       }
       else
       {
           // A short count is at most 32767 sectors, so the LBA48 path sends it as one command.
           result = ReadVerifyLBA48(location, LBA, SectorCount, Timeout);
           return result;
       }
    }
    
    /**
     * The location argument is not read; the device's own Location is passed, together with the
     * fixed 10000 timeout.
     */
    public ATAResultWithData VerifySectors(ATADeviceLocation location, long LBA, short LBCount) throws ATADeviceException
    {
        long start = System.nanoTime();
        ATAResultWithData result = ReadVerify(Location(), LBA, LBCount, VERIFY_TIMEOUT);
        long end = System.nanoTime();
        int time = (int) ((end - start) / CommonConstants.NANOSECS_IN_MICROSEC);
        // LongResult gets the total elapsed microseconds, and IntegerResult keeps the time
        // ReadVerify measured.
        result.SetLongResult(time);
        return result;
    }
    
    protected int __OSDeviceId;
    protected byte[] __IdentifyData; // Data of IDENTIFY command (first sector on the HD)
    protected ATADeviceLocation __Location;
    protected ATAChannel __Channel;
}
