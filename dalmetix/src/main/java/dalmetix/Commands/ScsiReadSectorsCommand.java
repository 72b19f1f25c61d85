package dalmetix.Commands;

import dalmetix.ATADisk;
import dalmetix.ATAStatus;
import dalmetix.CopyBuffer;
import dalmetix.Enums.IOMode;
import dalmetix.Enums.SCSIResult;
import dalmetix.SCSIResultWithData;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.CommonConstants;
import talvodor.Common.CopyBufferAllocationException;

import java.nio.ByteBuffer;

/**
 * Reads LBCount blocks starting at LBA from an ATADisk while holding the channel's
 * LinuxOperationLock. Every path that gets a CopyBuffer leaves the outcome in __Result as that
 * CopyBuffer with a SCSIResultWithData.
 */
public class ScsiReadSectorsCommand extends ATADiskCommand
{                     
    /**
     * 20 000 is the same value DrivesMediator.ReadSectors passes as 20 * 1000. It is both handed
     * to DoReadSectors and compared with the measured time after division by MICROSECS_IN_MS.
     */
    protected static final int DEFAULT_TIMEOUT = 20000;
    
    protected byte __LUN;
    protected byte __Control;
    protected long __LBA;
    protected int __LBCount;
    protected int __BytesPerLB;
    protected IOMode __Mode;
    
    public ScsiReadSectorsCommand(ATADisk device, byte LUN, long LBA, int LBCount, byte control, int bytesPerLB, IOMode mode) 
    {        
    	this(device, LUN, LBA, LBCount, control, bytesPerLB, mode, DEFAULT_TIMEOUT);                       
    }
        
    public ScsiReadSectorsCommand(ATADisk device, byte LUN, long LBA, int LBCount, byte control, int bytesPerLB, IOMode mode, int timeOut)
    {
        super(device);
        if (mode == null)
        	throw new IllegalArgumentException("mode");
        
        this.Set(LUN, LBA, LBCount, control, bytesPerLB, mode, timeOut);
    }
    
    /**
     * Makes the command reusable for another range. LBCount 0 is accepted and gives a zero-byte
     * transfer; a negative LBCount throws. bytesPerLB is not checked here.
     */
    public void Set(byte LUN, long LBA, int LBCount, byte control, int bytesPerLB, IOMode mode, int timeOut)
    {
        if (mode == null)
        	throw new IllegalArgumentException("mode");
        
        // Cleared before validation, so a Set that throws still leaves no result from an earlier
        // run.
        __Result = null;
        
        if (LBCount < 0)
        {
        	throw new IllegalArgumentException("ScsiReadSectorsCommand: LBCount < 0");
        }
            
        __LUN = LUN;
        __LBA = LBA;
        __LBCount = LBCount;
        __Control = control;
        __BytesPerLB = bytesPerLB;
        __Timeout = timeOut;
        __IsNew = true;
        __Mode = mode;
    }
        
    /**
     * Moves only the start address; the block count stays the same. A negative short moves the
     * range backwards.
     */
    public void IncreaseLBA(short LBCount)
    {
        __LBA += LBCount;
    }

    /**
     * If no CopyBuffer can be had even after the retry in GetCopyBuffer, the failure is logged and
     * __Result keeps whatever it held before.
     */
    public void run()
    {                        
        SCSIResultWithData res = new SCSIResultWithData(SCSIResult.scsiError, 0);
        CopyBuffer copyBuffer;
        
		try 
		{
			copyBuffer = GetCopyBuffer();
		} 
		catch (CopyBufferAllocationException ex) 
		{
			TalvodorLogger.WriteCritical(ex);
			return;
		}
            
        // A zero-length scsiError result is stored before any I/O, so every early return below
        // leaves an error rather than an empty buffer.
        copyBuffer.Fill(res, 0);
        __Result = copyBuffer; // Fill shortcut results in case of error
        
        long time = 0;
        boolean isOperationCompleted = false;        
        // Stays -1 if OpenDevice throws; that path returns before the value is used.
        int deviceId = -1;
        boolean useDMA;

        // We disable channel access during I/O operation to avoid simultaneous access to channel error register during I/O operation
        synchronized (__Disk.Channel().LinuxOperationLock())
        {
        	
        	try 
        	{
        		// Open device
        		try 
                {
                	deviceId = OpenDevice(true, false);  
                }
                catch (Exception ex)
                {               	
                	// It makes sense to return DiskDisabled if we even could not open device
                	TalvodorLogger.WriteError(ex);
                	res = new SCSIResultWithData(SCSIResult.scsiLinuxDeviceDisabled, 0);
                	
                	// Matches the buffer choice below: in these two modes the result goes through
                	// FillStaticByteBuffer, otherwise through Fill.
                	if (__Disk.IsInDiskToDiskCopyMode() || __Disk.IsInByteBufferUsageMode())
                		copyBuffer.FillStaticByteBuffer(res, 0);
                	else
                		copyBuffer.Fill(res, 0);
                	
                    __Result = copyBuffer; // Fill shortcut results in case of error
                	
                	return;
                }                		
        		
                // Bytes to transfer, e.g. 256 blocks of 512 bytes give 131 072. The capacity check
                // below rejects anything larger than the chosen buffer.
                int transferSize = (__LBCount * __BytesPerLB);
                ByteBuffer byteBuffer;                	
                
                // We use copyBuffer's byteBuffer during disk-to-disk copying and in case if copyBuffer's data will be used by other componentes
                // 1. In disk-to-disk mode we use copyBuffer's ByteBuffer as CopyBuffer will be used to write data to destination disk
                // 2. In byteBuffer usage mode we use copyBuffer's ByteBuffer as CopyBuffer's data should be returned to another component to be processed
                // 3. In regular mode we use thread's ByteBuffer as copyBuffer is used only to transfer data to a SCSI read command initiator
                if (__Disk.IsInDiskToDiskCopyMode() || __Disk.IsInByteBufferUsageMode())
                	byteBuffer = copyBuffer.ByteBuffer();  
                else 
                	byteBuffer = GetByteBuffer(); 
                
                // The relative get in FillByteArrayFromByteBuffer reads from the current position.
                // A position left over from an earlier use of a reused buffer would shift or
                // shorten the copied data.
                byteBuffer.position(0); // !!! Very important
                
                // This exception is caught below and turned into an exception result, before the
                // IRQ is turned on or the device is touched.
                if (transferSize > byteBuffer.capacity())
                {
                	throw new UnsupportedOperationException("ScsiReadSectorsCommand: transferSize > byteBuffer.capacity()");
                }
                
                // If a SCSI command involves an interrupt then clear the IrqSinceLastCheck value
                // right before sending the command to avoid sporadic misses of interrupts "IrqReceived"
                __Disk.Channel().TurnOnIRQ();                
                
                int result;
                
                // Taken right before the driver call, so the measured time covers only the command
                // itself.
                __StartTime = System.nanoTime();
                
                // Send SCSI read sectors ioctl command  
                useDMA = __Mode.equals(IOMode.DMA);
                result = __Disk.DoReadSectors(byteBuffer, deviceId, __Disk.LBA48Supported(), useDMA, __LBA, __LBCount, __BytesPerLB, __Timeout, __LUN, __Control);

                // A negative value means the driver call failed without a device status. The raw
                // value is kept in the result, and isOperationCompleted stays false, so no time is
                // attached.
                if (result < 0)
                {
                	// This status is a result of SCSI access and will be returned by source disk handler                    
                	res = SetZeroDataResult(copyBuffer, SCSIResult.scsiLinuxDeviceDisabled, result);  
                	return;
                }
                
                // The driver returns both command result and ATA status in single integer value.
                // Here we reconstruct that value into ATAStatus structure.
                ATAStatus status = new ATAStatus((byte)(result & 0xff), (byte)(result >> 8));
                // From here on the finally block attaches the command time, even to error and
                // timeout results.
                isOperationCompleted = true;
                time = CalculateCommandTime(__StartTime);                    
                // For example, a time of 20 500 000 divided by MICROSECS_IN_MS (1000) gives 20
                // 500, which meets the 20 000 default and is reported as a timeout.
                long timeToCompare = time / CommonConstants.MICROSECS_IN_MS;
                
                // Checked before the timeout, so a command that both fails and runs long is
                // reported as scsiError.
                if (status.error)
                {
                    // If an error occured update the ATA error status register
                	
                    // We set emulated SCSI result as scsiError, probably ATA error is more specific,
                    // then interpreting the ata status/error register values                    
                	res = SetZeroDataResult(copyBuffer, SCSIResult.scsiError, result);                                
                    
                    // Copies the device's error byte into the channel so later register reads
                    // reflect this failure.
                    __Disk.Channel().EmulateError(status.ErrorByte());
                    SetErrorStatus();
                    
                    return;
                }
                
                // Report a timeout if the command took longer than allowed
                if (timeToCompare >= __Timeout)                    
                {
                	// The data already read is dropped; the caller gets a zero-length timeout
                	// result.
                	res = SetZeroDataResult(copyBuffer, SCSIResult.scsiTimeout, result);
                    return;
                }

                // The result points at copyBuffer's byte array with transferSize valid bytes.
                res = new SCSIResultWithData(SCSIResult.scsiOk, copyBuffer.ByteData(), transferSize);
                
                // If we didn't use thread's ByteBuffer we don't need to copy buffer's content to byte array
                if (__Disk.IsInDiskToDiskCopyMode() || __Disk.IsInByteBufferUsageMode() )
                	copyBuffer.FillStaticByteBuffer(res, transferSize);
                else
                	FillByteArrayFromByteBuffer(byteBuffer, copyBuffer, transferSize, res);
                
                __Result = copyBuffer;
            }
            catch (Exception ex)
            {
                // Covers the capacity check and any failure in the driver path. The exception
                // result carries no data and always goes through Fill, whatever the mode.
                TalvodorLogger.WriteError(ex);
                res = new SCSIResultWithData(ex);
                copyBuffer.Fill(res, 0);
                __Result = copyBuffer;
            }
            finally
            {
            	// Also runs on the early returns in the try block, so the open failure and a
            	// negative driver result are both logged here.
            	if (SCSIResult.scsiLinuxDeviceDisabled.equals(copyBuffer.SCSIResultWithData().SCSIResult()))
            	{
            		TalvodorLogger.Write(true, __LBA, __LBCount, "Read with result " + SCSIResult.scsiLinuxDeviceDisabled.name());
            	}
        
            	// We check it as we can get in this block by exception, so result might be unavailable
            	if (isOperationCompleted)
            	{
	                // Only reached after the driver returned a status, when one of the result
	                // setters above has already run.
	                if (copyBuffer.SCSIResultWithData() == null){
	                	throw new UnsupportedOperationException("ScsiReadSectorsCommand.run() finally block: copyBuffer.SCSIResultWithData() == null");
	                }
	                
	                // The time is in the units returned by CalculateCommandTime, not in the
	                // milliseconds used for the timeout check.
	                copyBuffer.SCSIResultWithData().SetLongResult(time);
            	}
            }
        }
    }
    
    /**
     * Copies transferSize bytes from the thread's buffer into copyBuffer's byte array and advances
     * the buffer position by that amount.
     */
    protected void FillByteArrayFromByteBuffer(ByteBuffer byteBuffer, CopyBuffer copyBuffer, int transferSize, SCSIResultWithData res)
    {
        // ByteBuffer.get throws BufferUnderflowException if fewer than transferSize bytes remain
        // after the position.
        byteBuffer.get(copyBuffer.ByteData(), 0, transferSize);
        
        // We copy byte array from thread's byte buffer        
        copyBuffer.FillByteArray(res, transferSize);
    }
    
    /**
     * Builds a zero-length result that keeps the raw driver value. It always uses
     * FillStaticByteBuffer, whichever mode the disk is in.
     */
    protected SCSIResultWithData SetZeroDataResult(CopyBuffer copyBuffer, SCSIResult scsiResult, int readCommandResult)
    {
    	SCSIResultWithData res = new SCSIResultWithData(scsiResult, 0, readCommandResult, 0);  
    	copyBuffer.FillStaticByteBuffer(res, 0);
        __Result = copyBuffer; // Fill shortcut results

        return res;
    }
    
    /**
     * Makes one retry: on the first allocation failure it clears the disk caches and frees every
     * pool buffer, then allocates again. A second failure propagates to run().
     */
    protected CopyBuffer GetCopyBuffer() throws CopyBufferAllocationException
    {
        CopyBuffer buffer = null;
        
        try
        {
            // Allocate polls for about one second before throwing CopyBufferAllocationException.
            buffer = ATADisk.CopyBufferManager().Allocate();
        }
        catch (CopyBufferAllocationException ex)
        {
            // Clear caches of all disks and try to get free CopyBuffer again.
            __Disk.ClearCaches();
            // Free CopyBuffer from FREE_BLOCK state to FREE state
            ATADisk.CopyBufferManager().FreeAll();
            // Try to allocate again
            buffer = ATADisk.CopyBufferManager().Allocate();
        }
        
        return buffer;
    }

    public long LBA() 
    {
        return __LBA;
    }

    public int LBCount() 
    {
        return __LBCount;
    }

    public int BytesPerLB() 
    {
        return __BytesPerLB;
    }    
}
