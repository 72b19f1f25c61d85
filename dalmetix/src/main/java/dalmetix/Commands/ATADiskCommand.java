package dalmetix.Commands;

import dalmetix.ATADisk;
import dalmetix.Constants;
import dalmetix.Enums.SCSIResult;

import talvodor.Common.CommonConstants;

import java.nio.ByteBuffer;
import java.util.Hashtable;

public abstract class ATADiskCommand extends CommandBase
{                                               
	public static String THREAD_THAT_USES_COMMON_BUFFERS = "THREAD_THAT_USES_COMMON_BUFFERS";
    
	private static int DEFAULT_COMMAND_TIMEOUT = 600000; // 10 min
	
    protected ATADisk __Disk;
    protected boolean __IsNew;
    protected int __Timeout;    
    protected long __StartTime;
    
    // We introduce those byte buffers to speed up jni memory allocation and
	// we can reuse them as we only copy data to/from the source data buffer.
	// We use separate byte buffers for each thread to avoid data collision
	protected static final Hashtable<Thread, byte[]> __ThreadToArrayBufferMap = new Hashtable<Thread, byte[]>();
	/**
	 * Entries are keyed by Thread and stay until RemoveBuffers is called, which keeps both the
	 * buffer and the Thread reachable.
	 */
	protected static final Hashtable<Thread, ByteBuffer> __ThreadToByteBufferMap = new Hashtable<Thread, ByteBuffer>();
	// We use common arrays for the initialization of cache threads
	protected static byte[] __CommonArrayBuffer = new byte[2097152];
	/**
	 * These are returned to every thread named THREAD_THAT_USES_COMMON_BUFFERS, so only one such
	 * thread may use them at a time.
	 */
	protected static ByteBuffer __CommonByteBuffer = ByteBuffer.allocateDirect(2097152);
	
    public ATADiskCommand(ATADisk device) 
    {                                                              
		if (device == null)
			throw new IllegalArgumentException("device");
                                           
		__Disk = device;
        __Timeout = DEFAULT_COMMAND_TIMEOUT;
        __StartTime = 0;
    }
    
    /**
     * Only the sign matters here: a negative result maps to scsiError, and zero or positive maps
     * to scsiOk.
     */
    protected SCSIResult DetermineSCSIResult(int operationResult, long time)
    {        
        SCSIResult result = SCSIResult.scsiOk;

        if (operationResult < 0)
        {
            result = SCSIResult.scsiError;
        }
        
        return result;
    }

    protected int OpenDevice(boolean readMode, boolean writeMode) 
    {
        int deviceId = __Disk.OpenDevice(readMode, writeMode);

        // A return of -1 from the disk means the open failed, and it is raised as an unchecked
        // exception.
        if (deviceId == -1) 
        {    
            throw new UnsupportedOperationException("Open device error: sd" + __Disk.DeviceLetter());
        }
        
        return deviceId;
    }
    
    protected void CloseDevice(int deviceId) 
    {
    	__Disk.Close(deviceId);
    }
    
    /**
     * Returns a 2097152-byte direct buffer that is created once per thread. Position and limit are
     * returned as the last user left them.
     */
    protected ByteBuffer GetByteBuffer()
    {
		Thread currentThread = Thread.currentThread(); 
			
		// We use common arrays in single thread mode (Thread name == THREAD_THAT_USES_COMMON_BUFFERS)
		// for quick creation of cache threads
    	if (currentThread.getName().equals(THREAD_THAT_USES_COMMON_BUFFERS))
    		return __CommonByteBuffer;
    	
        ByteBuffer result = __ThreadToByteBufferMap.get(currentThread);
        
        if (result == null)
        {
	        // Direct ByteBuffer is pointed by JNI as BYTE *. It provides the best performance
	        result = ByteBuffer.allocateDirect(2097152);
			__ThreadToByteBufferMap.put(currentThread, result);
        }
        
        return result;
    }

    protected byte[] GetArrayBuffer()
    {
    	// We use common arrays in single thread mode (Thread name == THREAD_THAT_USES_COMMON_BUFFERS)
		// for quick creation of cache threads    	
		Thread currentThread = Thread.currentThread(); 
		
    	if (currentThread.getName().equals(THREAD_THAT_USES_COMMON_BUFFERS))
    		return __CommonArrayBuffer;
    	
        byte[] result = __ThreadToArrayBufferMap.get(currentThread);
        
        if (result == null)
        {
	        result = new byte[2097152];
			__ThreadToArrayBufferMap.put(currentThread, result);
        }
        
        return result;
    }

    /**
     * Maps SCSI results to emulated error-register values. 4 sets bit 2, which ATAStatus decodes
     * as erabrt; 64 sets bit 6, decoded as erunc. Any other code clears the register.
     */
    protected void EmulateErrorRegister(int scsiCommandResult)
    {
        if (scsiCommandResult == Constants.SCSI_ABRT_ERROR_CODE)
            // No LBA ID (for update sector command)
            __Disk.Channel().EmulateError((byte)4); 
        else if (scsiCommandResult == Constants.SCSI_UNC_ERROR_CODE)
            // Uncorrectable COMRESC error
            __Disk.Channel().EmulateError((byte)64); 
        else if (scsiCommandResult == Constants.SCSI_OTHER_ERROR_CODE)
            // Uncorrectable Read Error
            __Disk.Channel().EmulateError((byte)64); 
        else
            __Disk.Channel().EmulateError((byte)0);
    }

    protected void SetErrorStatus()
    {
        // Sets only status bit 0, which ATAStatus decodes as error.
        __Disk.Channel().EmulateStatus((byte)1);
    }
    
    public void run() 
    {     
        throw new UnsupportedOperationException("Implement in child classes.");
    }

    public boolean IsNew() 
    {
        return __IsNew;
    }
    
    public void MakeOld()
    {
    	__IsNew = false;
    }
    
    /**
     * Should be called when a thread ends; otherwise its buffers stay in both maps.
     */
    public static void RemoveBuffers(Thread thread)
    {
            __ThreadToArrayBufferMap.remove(thread);
    		__ThreadToByteBufferMap.remove(thread);
    }

    public int Timeout() 
    {
        return __Timeout;
    }
    
    public void SetTimeout(int timeout) 
    {
        __Timeout = timeout;
    }
    
    public static long CalculateCommandTime(long startTime)
    {
    	// startTime must come from System.nanoTime(). The elapsed nanoseconds are divided by
    	// NANOSECS_IN_MICROSEC.
    	return (System.nanoTime() - startTime) / CommonConstants.NANOSECS_IN_MICROSEC; 
    }
}
