/*
 * An ATADisk whose I/O runs through its IDEBridgeChannel rather than an OS handle. Reads with
 * useDMA, and all writes, build a SCSI READ(10) or WRITE(10) block in a 16-byte array and send it
 * with the channel's MSCBOTDevice BotCommand, which moves data to or from the caller's ByteBuffer.
 * Reads without DMA go through the channel's ReadSectors. Registration configures the bridge for
 * this disk's location and sets a flag. The open methods return a fixed number and the close
 * methods do nothing.
 */
package dalmetix.IDEBridge;

import dalmetix.ATAChannel;
import dalmetix.ATADisk;
import dalmetix.ATAResultWithData;
import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.ATAResult;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.Helper;

import java.nio.ByteBuffer;

public class IDEBridgeDisk extends ATADisk {
    /**
     * Set by RegisterIfNotAvailable, cleared by UnregisterIfAvailable, and reported by
     * IsRegisteredInOS.
     */
    private boolean __IsRegistered;

    public IDEBridgeDisk(ATAChannel channel, ATADeviceLocation location, int deviceId, byte[] identifyData) {
        super(channel, location, deviceId, identifyData);
    }

    IDEBridgeDisk(ATAChannel channel, ATADeviceLocation location, int deviceId, byte[] identifyData,boolean notUsedParameter) {
        super(channel, location, deviceId, identifyData, notUsedParameter);
    }

    @Override
    public void RegisterIfNotAvailable() {
        IDEBridgeChannel channel = (IDEBridgeChannel) __Channel;
        // If configuring the bridge throws, the exception is only logged, and the disk is still
        // marked registered afterwards.
        try {
            channel.ConfigureBridge(Location(), this);
        }
        catch (MSCBOTDeviceException ex)
        {
            TalvodorLogger.WriteError(ex);
        }
        __IsRegistered =true;
    }

    @Override
    public void UnregisterIfAvailable() {
        __IsRegistered =false;
    }

    @Override
    public boolean IsRegisteredInOS()
    {
        return __IsRegistered;
    }
    @Override
    public int OpenDevice(boolean readMode, boolean writeMode) {
        // Returns a fixed value instead of a handle; the read and write methods here ignore their
        // deviceId argument and use the channel.
        return 99999999;
    }

    @Override
    public int OpenDevice(char driveLetter, boolean readMode, boolean writeMode) {
        return 99999999;
    }

    @Override
    public void CloseDevice(int deviceId) {

    }

    @Override
    public void Close(int deviceId) {

    }

    @Override
    public char DeviceLetter() {
        return '#';
    }



    @Override
    public int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int bytesPerLB,int timeout, int lun, int control) {
        IDEBridgeChannel channel = (IDEBridgeChannel)__Channel;
        // An aborted channel ends the read with -444 before any command is built.
        if(channel.IsAborted())
            return -444;
        if(useDMA)
        {
            // The 10-byte command block sits in a 16-byte array, so bytes 10 to 15 stay zero.
            byte[] CBW = new byte[16];

            CBW[0] = 40; // SCSI READ(10)

            CBW[1] = 0;

            // Only the low 32 bits of the LBA are used, stored big-endian in bytes 2-5; for
            // example, LBA 0x12345678 gives 12 34 56 78.
            CBW[2] = (byte) (LBA >> 24);
            CBW[3] = (byte) ((LBA >> 16) & 0xff);
            CBW[4] = (byte) ((LBA >> 8) & 0xff);
            CBW[5] = (byte) (LBA & 0xff);

            CBW[6] = 0;

            // The block count goes big-endian into bytes 7-8, using its low 16 bits; for example,
            // 256 blocks gives 01 00.
            CBW[7] =(byte) (LBCount >> 8);
            CBW[8] =(byte) (LBCount & 0xff);

            CBW[9] = (byte)control;

            // The flag byte here is -128 (0x80), against 0 in DoWriteSectors. The expected length
            // is LBCount*bytesPerLB; for example, 8 blocks of 512 bytes gives 4096.
            BotCommandResultWithData res = channel.MSCBOTDevice().BotCommand(channel,CBW, (byte)-128,(byte)lun,LBCount*bytesPerLB,IDEBridgeChannel.WRITE_COMMAND_TIMEOUT,timeout, buffer,null);
            // An error whose code is 0 is turned into -1, because 0 means success to the caller.
            // Timeout and abort pass their codes through, and bcOk falls through to return 0.
            if(res.Result()==BotCommandResult.bcError)
                return (res.IntResult()==0)?-1:res.IntResult();
            else if (res.Result()==BotCommandResult.bcTimeout || res.Result()==BotCommandResult.bcAborted)
                return res.IntResult();

        }
        else
        {
            // Reads into the array obtained from the buffer, then puts LBCount*bytesPerLB bytes
            // back from position 0 and rewinds, so the data starts at position 0 for the caller.
            byte[] bytes= Helper.GetBytesFromByteBuffer(buffer);
            ATAResultWithData result=channel.ReadSectors(this,LBA, LBCount,bytes, timeout);
            buffer.position(0);
            buffer.put(bytes, 0, LBCount * bytesPerLB).position(0);
            // Any ATA result other than ataOk is returned as its integer code.
            if(result.AtaResult()==ATAResult.ataOk)
                return 0;
            return  result.IntegerResult();
        }
        return 0;
    }

    @Override
    public int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount, int bytesPerLB,int lun, int control) {
        IDEBridgeChannel channel = (IDEBridgeChannel)__Channel;
        // With useDMA set to true here, writes always take the command-block path.
        boolean useDMA=true;
        if(useDMA)
        {
            byte[] CBW = new byte[16];

            // Same layout as the read block, with WRITE(10) as the opcode: the big-endian low 32
            // bits of the LBA in bytes 2-5 and the block count in bytes 7-8.
            CBW[0] = 42; // SCSI WRITE(10)

            CBW[1] = 0;

            CBW[2] = (byte) (LBA >> 24);
            CBW[3] = (byte) ((LBA >> 16) & 0xff);
            CBW[4] = (byte) ((LBA >> 8) & 0xff);
            CBW[5] = (byte) (LBA & 0xff);

            CBW[6] = 0;

            CBW[7] =(byte) (LBCount >> 8);
            CBW[8] =(byte) (LBCount & 0xff);

            CBW[9] = (byte)control;

            // The flag byte is 0 and LBCount*bytesPerLB bytes come from the buffer; any result
            // other than bcOk returns its IntResult unchanged.
            BotCommandResultWithData res = channel.MSCBOTDevice().BotCommand(channel,CBW, (byte)0,(byte)lun,LBCount*bytesPerLB,IDEBridgeChannel.WRITE_COMMAND_TIMEOUT,IDEBridgeChannel.READ_COMMAND_TIMEOUT, buffer,null);
            if(!res.IsOk())
                return res.IntResult();
        }
        else
            throw new UnsupportedOperationException("Writing in PIO mode is not supported");
        return 0;
    }

}
