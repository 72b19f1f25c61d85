package dalmetix.Commands;

import dalmetix.ATADisk;
import dalmetix.ATAStatus;
import dalmetix.CopyBuffer;
import dalmetix.CopyBufferState;
import dalmetix.Enums.SCSIResult;
import dalmetix.SCSIResultWithData;

import talvodor.Common.TalvodorLogger;

import java.nio.ByteBuffer;

/**
 * Writes LBCount logical blocks starting at LBA, taking the data either from a plain byte array or
 * from a CopyBuffer. The outcome is read through Result().
 */
public class ScsiWriteSectorsCommand extends ATADiskCommand
{
    protected byte __LUN;
    protected byte __Control;
    protected long __LBA;
    protected int __LBCount;
    protected int __BytesPerLB;
    protected byte[] __ByteData;
    protected CopyBuffer __CopyBuffer;

    public ScsiWriteSectorsCommand(ATADisk device, byte[] byteData, byte LUN, long LBA, int LBCount, byte control, int bytesPerLB) 
    {                                                     
        super(device);
        __ByteData = byteData;
        __CopyBuffer = null;
        
        SetStandardValues(LUN, LBA, LBCount, control, bytesPerLB);
    }
    
    public ScsiWriteSectorsCommand(ATADisk device, CopyBuffer copyBuffer, byte LUN, long LBA, int LBCount, byte control, int bytesPerLB) 
    {                                                     
        super(device);
        __ByteData = copyBuffer.ByteData();
        __CopyBuffer = copyBuffer;
        
        SetStandardValues(LUN, LBA, LBCount, control, bytesPerLB);
    }
    
    private void SetStandardValues(byte LUN, long LBA, int LBCount, byte control, int bytesPerLB)
    {                
        // Result starts as an error with zero bytes, so a command that is initialised but not yet
        // run reports failure.
        __Result = new SCSIResultWithData(SCSIResult.scsiError, 0);
       
        __LUN = LUN;
        __LBA = LBA;
        __LBCount = LBCount;  
        __Control = control;
        __BytesPerLB = bytesPerLB;
        // Set calls this as well, so a reused instance is marked as new again.
        __IsNew = true;
    }
    
    @Override
    public void run()
    {                
        // Reset first so an early return or exception leaves an error result, not the previous
        // run's.
        __Result = new SCSIResultWithData(SCSIResult.scsiError, 0);
        int deviceId = -1;          

        //we prevent any across-access during I/O operation
        synchronized (__Disk.Channel().LinuxOperationLock())
        {
        	try 
        	{
        		try 
                {
                	deviceId = OpenDevice(false, true);
                }
                catch (Exception ex)
                {                	
                	TalvodorLogger.WriteError(ex);
                	// An open failure is reported as a disabled device with no bytes transferred.
                	__Result = new SCSIResultWithData(SCSIResult.scsiLinuxDeviceDisabled, 0);
                	return;
                }
                
                // For example, 8 blocks of 512 bytes give 4096 bytes, which must fit the chosen
                // buffer's capacity.
                int transferSize = (__LBCount * __BytesPerLB);
                ByteBuffer byteBuffer = null; 
                
                // We use copyBuffer's byteBuffer during disk-to-disk copying and in case if copyBuffer's data were previously modified by 
                // some component that processed copyBuffer's og its byteBuffer
                // 1. In disk-to-disk mode we use copyBuffer's ByteBuffer as CopyBuffer will be used to write data to destination disk
                // 2. In byteBuffer usage mode we use copyBuffer's ByteBuffer as CopyBuffer's data were previously modified and byte array was not restored
                // 3. In regular mode we use thread's ByteBuffer as copyBuffer is used only to transfer data to a SCSI write command initiator
                if (__Disk.IsInDiskToDiskCopyMode() || __Disk.IsInByteBufferUsageMode())
                {
                	byteBuffer = __CopyBuffer.ByteBuffer();
                	
                	if (transferSize > byteBuffer.capacity())
                	{
                		throw new UnsupportedOperationException("ScsiWriteSectorsCommand: transferSize > byteBuffer.capacity()");
                	}
                	
                	// Rewind only. The copy buffer's bytes are written as they stand and are not
                	// refilled from the array.
                	byteBuffer.position(0);
                }
                else 
                {
                	byteBuffer = GetByteBuffer();

	                if (transferSize > byteBuffer.capacity())
	                {
	                	throw new UnsupportedOperationException("ScsiWriteSectorsCommand: transferSize > byteBuffer.capacity()");
	                }
	                
	                byteBuffer.position(0);
	                byte[] byteData = __CopyBuffer == null ? __ByteData : __CopyBuffer.ByteData();                
	                // Copies exactly transferSize bytes from offset 0, so the source array must
	                // hold at least that many.
	                byteBuffer.put(byteData, 0, transferSize); 
                }
                
                // If a SCSI command involves an interrupt then clear the IrqSinceLastCheck value
                // right before sending the command to avoid sporadic misses of interrupts "IrqReceived"
                __Disk.Channel().TurnOnIRQ();
                
                // Nothing is written for a copy buffer in Free state
                if (__CopyBuffer == null || !__CopyBuffer.State().equals(CopyBufferState.Free))
                {
	            	int jniResult;
	            	
	                // A block whose source result was not scsiOk is skipped unless the disk
	                // requires unreadable sectors to be written. The skip counts as a successful
	                // write.
	                if (__CopyBuffer != null && __CopyBuffer.SCSIResultWithData() != null && (__CopyBuffer.SCSIResultWithData().SCSIResult() != SCSIResult.scsiOk)
	                                && !__Disk.MustUnreadableSectorsBeWritten())
	                    // Skip writing that bad sector (further sectors are written).
	                    jniResult = 0;
	                else
	                    jniResult = __Disk.DoWriteSectors(byteBuffer, deviceId, __Disk.LBA48Supported(), __LBA, __LBCount, __BytesPerLB, __LUN, __Control);
	                    
	                SCSIResult scsiResult;
	                
	                if (jniResult == 0)
	                {
	                	// A zero JNI return only means the call completed. The drive's error bit
	                	// decides the SCSI result.
	                	ATAStatus status = __Disk.ReadStatusImmediate();                	
	                    scsiResult = status.error ? SCSIResult.scsiError : SCSIResult.scsiOk;
	                }
	                else
	                {
	                    scsiResult = SCSIResult.scsiError;
	                    SetErrorStatus();
	                }
	                
	                // We need to save LBA and LBCount during verify with write-back operations (e.g. upon HPA or bad sectors)
	                __Result = new SCSIResultWithData(scsiResult, transferSize, __LBA, __LBCount);
                }
            }                    
            catch (Exception ex) 
            {
                TalvodorLogger.WriteError(ex);
                // Any failure, including the capacity checks above, becomes an exception-carrying
                // result instead of leaving run().
                __Result = new SCSIResultWithData(ex);
            }
        }
    }

    public long LBA() 
    {
        return __LBA;
    }

    public int LBCount() 
    {
        return __LBCount;
    }

    public byte[] ByteData() 
    {
        // Falls back to the copy buffer's array when no plain array is held.
        return __ByteData == null && __CopyBuffer != null ? __CopyBuffer.ByteData() : __ByteData;
    }

    public int BytesPerLB() 
    {
        return __BytesPerLB;
    }

    public void Set(byte[] byteData, byte LUN, long LBA, int LBCount, byte control, int bytesPerLB) 
    {
    	// Unlike the constructor, Set rejects a null array.
    	if (byteData == null)
    		throw new IllegalArgumentException("byteData");
    	
        __ByteData = byteData;
        __CopyBuffer = null;
        
        SetStandardValues(LUN, LBA, LBCount, control, bytesPerLB);
    }

    public void Set(CopyBuffer copyBuffer, byte LUN, long LBA, int LBCount, byte control, int bytesPerLB) 
    {
    	if (copyBuffer == null)
    		throw new IllegalArgumentException("copyBuffer");
    	
    	__ByteData = copyBuffer.ByteData();
        __CopyBuffer = copyBuffer;
        
        SetStandardValues(LUN, LBA, LBCount, control, bytesPerLB);
    }
    
    public CopyBuffer CopyBuffer() 
    {
        return __CopyBuffer;
    }    
}
