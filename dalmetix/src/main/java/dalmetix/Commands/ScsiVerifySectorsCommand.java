/*
 * Verifies a range of logical blocks on an ATA disk through the disk's SCSI verify call and stores
 * the outcome as a SCSIResultWithData in the inherited result field. The run opens the device for
 * reading, resets the interrupt state and issues the verify, all while holding the channel's
 * operation lock. The finally block attaches the elapsed time to whichever result was set.
 */
package dalmetix.Commands;

import dalmetix.ATADisk;
import dalmetix.Enums.SCSIResult;
import dalmetix.SCSIResultWithData;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.CommonConstants;

public final class ScsiVerifySectorsCommand extends ATADiskCommand
{
    private byte __LUN;
    private long __LBA;
    private int __LBCount;
    private byte __Control; 
    
    public ScsiVerifySectorsCommand(ATADisk device, byte LUN, long LBA, int LBCount, byte control) 
    {        
        super(device);                       
        __Result = new SCSIResultWithData(SCSIResult.scsiError, 0);
       
        __LUN = LUN;
        __LBA = LBA;
        __LBCount = LBCount;  
        __Control = control;
    }        
    
    public void run()
    {
    	// Reset to an error result first, so a run that fails before the verify reports scsiError
    	// rather than a stale outcome.
    	__Result = new SCSIResultWithData(SCSIResult.scsiError, 0);
        int deviceId;        
        double jniResult = -1;
        // Timing starts before waiting on the lock, so the reported time includes any wait behind
        // other channel operations.
        long start = System.nanoTime();

        //we prevent any across-access during I/O operation
        synchronized (__Disk.Channel().LinuxOperationLock())
        {
	        try 
	        {
	            deviceId = OpenDevice(true, false);
	            
	            // If a SCSI command involves an interrupt then clear the IrqSinceLastCheck value
	            // right before sending the command to avoid sporadic misses of interrupts "IrqReceived"
	            __Disk.Channel().TurnOnIRQ();
	                    
	            jniResult = __Disk.ScsiVerify(deviceId, __Disk.LBA48Supported(), __LUN, __LBA, __LBCount, __Control);
	                    
	            // Only an exact zero counts as success; any nonzero return maps to scsiError.
	            SCSIResult scsiResult = (jniResult == 0) ? SCSIResult.scsiOk : SCSIResult.scsiError;
	            __Result = new SCSIResultWithData(scsiResult, 0);
	        }    
	        catch (Exception ex) 
	        {
	            TalvodorLogger.WriteError(ex);
	            __Result = new SCSIResultWithData(ex);
	        }
	        finally
	        {
	            long end = System.nanoTime();
	                    
	            // Integer division drops any remainder below one microsecond.
	            long time = (end - start) / CommonConstants.NANOSECS_IN_MICROSEC;
	                    
	            ((SCSIResultWithData) __Result).SetLongResult(time);
	        }
        }
    }

}
