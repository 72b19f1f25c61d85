/*
 * Drives one ATA disk that Linux exposes as a SCSI block device. It finds the /dev/sdX letter in
 * sysfs, registers and unregisters the device with bash commands, opens a native handle, and reads
 * and writes sectors through native pass-through calls run on short-lived helper threads. For
 * disk-to-disk copying it forms a pipeline: a background thread reads the block planned by
 * PlanReadingInCache into a reading cache, ReadSectorsTimeout moves cached buffers into the static
 * __SectorsToWrite table, and WriteSectors hands them to an ATADiskWritingThread whose results are
 * collected and drained by FlushDiskToDiskCopyModeState. Copy buffers come from one static
 * CopyBufferManager shared by all disks, and the wait loops poll GPIO power so that a powered-off
 * source or target ends the operation.
 */
package dalmetix;

import dalmetix.Commands.ATADiskCommand;
import dalmetix.Commands.ScsiReadSectorsCommand;
import dalmetix.Commands.ScsiWriteSectorsCommand;
import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.ATAResult;
import dalmetix.Enums.FillType;
import dalmetix.Enums.HashType;
import dalmetix.Enums.IOMode;
import dalmetix.Enums.MediaScanType;
import dalmetix.Enums.SCSIResult;
import dalmetix.GPIO.GPIOMediator;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.CommonConstants;
import talvodor.Common.CopyBufferAllocationException;
import talvodor.Common.Helper;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Implements ISCSI on top of ATADevice. The public constructor gives each instance a read-ahead
 * thread and a writing thread. Each thread sleeps on its own monitor until a planned read or write
 * is handed to it. Before each handoff the caller waits for the thread to be idle, because the one
 * shared command object is reset for every request.
 */
public class ATADisk  extends ATADevice implements ISCSI
{
    // <editor-fold defaultstate="collapsed" desc="CLASSES">

    protected class ReadInCacheThread extends Thread
    {
        private int __Timeout;
        private boolean __Stopped;
        /**
         * True from the moment a read is allowed until the finally block in run clears it.
         * IsReadingNow reports this flag, so callers see the disk as reading even before the
         * command has started.
         */
        private boolean __IsReadingAllowed;
        /**
         * Taken with System.nanoTime just before the planned command runs, and read back by
         * IsTimeout.
         */
        private long __StartTime;

        private ReadInCacheThread(int timeOut)
        {
            // The letter is read when the thread is built. The thread created by the constructor
            // therefore carries '-' in its name, and only threads created later by RestartThreads
            // can show a resolved letter.
            super("ReadInCache - " + __DeviceLetter);
            __Timeout = timeOut;
            __Stopped = false;
            __IsReadingAllowed = false;
        }

        public void Stop()
        {
            // Setting the allowed flag together with the stop flag lets the wait loop in
            // WaitReadInCacheMonitor exit once the monitor is notified, so run then sees __Stopped
            // and returns.
            __Stopped = true;
            __IsReadingAllowed = true;
        }

        public void SetTimeout(int timeOut)
        {
            __Timeout = timeOut;
            // Also pushes the timeout into the shared planned command. PerformReadingInCache calls
            // this only after it has checked that the command exists.
            __PlannedCacheReadCommand.SetTimeout(timeOut);
        }

        public void SetReadingAllowed()
        {
            __IsReadingAllowed = true;
        }

        public boolean IsReadingNow()
        {
            return __IsReadingAllowed;
        }

        private void PutBlockToReadCache(BlockOfSectors blockOfSectors, CopyBuffer result)
        {
            // The map itself is the lock, the same one TryGetSectorsFromCache and
            // TakeBlockFromReadCache use, so readers never see a half-finished put.
            synchronized (__ReadingCache)
            {
                __ReadingCache.put(blockOfSectors, result);
            }
        }

        private void WaitReadInCacheMonitor() throws InterruptedException
        {
            synchronized (__ReadInCacheMonitor)
            {                
                // The loop repeats the wait after a spurious wakeup or a notify that arrives while
                // reading is not yet allowed. An interrupt during the wait ends run.
                while (!__IsReadingAllowed)
                {
                    __ReadInCacheMonitor.wait();
                }
            }
        }

        public boolean IsTimeout()
        {
            // Elapsed time since __StartTime is divided by MICROSECS_IN_MS and compared with the
            // planned command's own timeout. With the default timeout of 20000, the read counts as
            // timed out once the quotient reaches 20000.
            long time = ATADiskCommand.CalculateCommandTime(__StartTime)/CommonConstants.MICROSECS_IN_MS;            
            return time >= __PlannedCacheReadCommand.Timeout();
        }

        @Override
        public void run()
        {
            // Each pass handles at most one planned read. The finally block marks the command old
            // and drops the allowed flag, so the next pass waits again.
            while (!__Stopped)
            {
                try
                {
                    WaitReadInCacheMonitor();
                }
                catch (InterruptedException ex) 
                {
                    return;
                }

                // PerformReadingInCache allows reading only for a new command, so this skip covers
                // a command that has already run or was cleared by InitializeFields.
                if (__PlannedCacheReadCommand == null || !__PlannedCacheReadCommand.IsNew())
                {
                    continue;
                }

                // The key holds the LBA and block count, with the current wall-clock millisecond
                // as its third value.
                BlockOfSectors blockOfSectors = new BlockOfSectors(
                        __PlannedCacheReadCommand.LBA(),
                        __PlannedCacheReadCommand.LBCount(),
                        new Date().getTime());
                 
                try
                {
                    
                    __StartTime = System.nanoTime();
                    
                    // start reading planned block from the source disk
                    __PlannedCacheReadCommand.run();

                    // A Stop that arrives during the read discards the result instead of caching
                    // it. The finally block still marks the command old.
                    if (__Stopped)
                    {
                        return;
                    }

                    // InitializeFields may clear the planned command while it runs. The cycle then
                    // ends without caching anything.
                    if (__PlannedCacheReadCommand == null)
                    {
                        continue;
                    }

                    CopyBuffer result = (CopyBuffer)__PlannedCacheReadCommand.Result();
                    
                    PutBlockToReadCache(blockOfSectors, result);                    
                }
                catch (Exception e)
                {                    
                    // If the command already produced a buffer, nothing more is cached for this
                    // block. Otherwise a placeholder buffer carrying scsiLinuxDeviceDisabled is
                    // cached, so a later lookup of the block gets a failure result instead of a
                    // miss.
                    Object operationResult = __PlannedCacheReadCommand.Result();
                    if (operationResult != null)
                    {
                        CopyBuffer exceptionBuffer = (CopyBuffer)operationResult;
                        continue;
                    }
                    
                    try
                    {
                        CopyBuffer exceptionBuffer = ATADisk.CopyBufferManager().Allocate();
                        exceptionBuffer.Fill(new SCSIResultWithData(SCSIResult.scsiLinuxDeviceDisabled, 0), 0);
                        
                        PutBlockToReadCache(blockOfSectors, exceptionBuffer);                        
                    }
                    catch (CopyBufferAllocationException ex)
                    {
                        // If no buffer can be allocated, the failure is logged as critical and the
                        // block stays uncached.
                        TalvodorLogger.WriteCritical(ex);
                    }
                }
                finally
                {
                    if (__PlannedCacheReadCommand != null)
                    {
                        __PlannedCacheReadCommand.MakeOld();
                    }
                    
                    __IsReadingAllowed = false;
                }
            }
        }
        
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="VARIABLES">

    // <editor-fold defaultstate="collapsed" desc="Fields">

    public static final boolean ENABLE_BLOCK_LOGGING = false;

    /**
     * Milliseconds that UnregisterInOS sleeps after deleting the device, while it still holds the
     * channel's Linux operation lock.
     */
    protected static final int DEVICE_REGISTRATION_DELAY = 1500;

    /**
     * Both templates run through bash -c. For OS device id 2 on the master, the first becomes
     * "echo 1 > /sys/class/scsi_device/2:0:0:0/device/delete". The second writes channel, target
     * and LUN "0 0 0" to /sys/class/scsi_host/host2/scan.
     */
    protected static final String UNREGISTER_COMMAND_TEMPLATE = "echo 1 > /sys/class/scsi_device/%d%s/device/delete";
    protected static final String REGISTER_COMMAND_TEMPLATE = "echo 0 0 0 > /sys/class/scsi_host/host%d/scan";
    protected static final String BASH_COMMAND = "/bin/bash";
    protected static final String BASH_COMMAND_OPTION = "-c";

    /**
     * A disk's sysfs directory is the prefix, the OS device id and a suffix. The suffix selects
     * target 0 for the master and target 1 for the slave, as GetDirectorySuffix shows.
     */
    protected static final String SCSI_DEVICE_DIRECTORY_PREFIX = "/sys/class/scsi_device/";
    protected static final String SCSI_DEVICE_DIRECTORY_SUFFIX = ":0:0:0";
    protected static final String SCSI_SLAVE_DEVICE_DIRECTORY_SUFFIX = ":0:1:0";
    public static final String SCSI_DEVICE_FILE_PREFIX = "/dev/sd";  
    protected static final String SCSI_DEVICE_FILE_SHORT_PREFIX = "sd";
    protected static final String SCSI_DEVICE_SUBDIRECTORY = "/device";
    protected static final String SCSI_DEVICE_BLOCK_SUBDIRECTORY = "/device/block";
    /**
     * Entry-name prefix for the alternate sysfs layout. In that layout the device directory itself
     * holds an entry such as "block:sdb", instead of a block subdirectory holding "sdb".
     */
    protected static final String SCSI_DEVICE_FILE_SHORT_PREFIX_CENT_OS = "block:sd";    
    /**
     * Marks an unresolved device letter. IsRegisteredInOS, RegisterIfNotAvailable and OpenDevice
     * try to resolve the letter again whenever they find this value.
     */
    protected static final char NO_DEVICE_LETTER = '-';

    
    /**
     * Milliseconds, used as the timeout for both worker threads and for reading commands.
     */
    public static final int DEFAULT_TIMEOUT = 20000;
    public static final int READ_WRITE_SLEEP_TIME_FOR_GPIO = 100000;   
    
    /**
     * Per-disk lock, so the power check and abort handling in InterruptThreadIfAborted run one
     * call at a time.
     */
    private final Object __LockObject;
    /**
     * Static, so opening and closing handles is serialized across all disks, not only within one
     * disk.
     */
    private static final Object __OpenCloseDeviceLockObject = new Object();

    /**
     * Read-ahead results keyed by block. The read-ahead thread fills it and lookups empty it, each
     * inside synchronized(__ReadingCache).
     */
    private final HashMap<BlockOfSectors, CopyBuffer> __ReadingCache;
    /**
     * Results the writing thread reports through AddWrittenSectorToCache.
     * FlushDiskToDiskCopyModeState drains them. Access is guarded by synchronizing on the list.
     */
    private final ArrayList<SCSIResultWithData> __WritingCache;

    /**
     * These three are static and shared by all disks: the buffers waiting to be written in copy
     * mode, the buffer manager, and the last read buffer kept outside copy mode. Clearing the
     * table or calling FreeAll from any disk affects every other disk.
     */
    protected static final Hashtable<BlockOfSectors, CopyBuffer> __SectorsToWrite = new Hashtable<BlockOfSectors, CopyBuffer>();
    protected static CopyBufferManager __CopyBufferManager;
    protected static CopyBuffer __ReadBufferToBeSent;

    /**
     * The single read command reused for every read-ahead. SetReadingCommand resets it, and the
     * read-ahead thread runs it once while IsNew holds.
     */
    private ScsiReadSectorsCommand __PlannedCacheReadCommand;
    private ReadInCacheThread __ReadInCacheThread;
    private ATADiskWritingThread __WritingThread;
 
    /**
     * Monitors the worker threads wait on. Notify them only after setting the matching allowed or
     * stopped flag, or the woken thread goes back to waiting.
     */
    private final Object __ReadInCacheMonitor;
    private final Object __WritingMonitor;
    
    protected String __DeviceBlockFolder;
    protected char __DeviceLetter;

    protected String __UnreadableSectorsPattern;
    protected boolean __DiskToDiskCopyMode;
    
    /**
     * The buffer most recently handed to the writing thread, and its LBA. WriteSectors falls back
     * to this buffer when a block is missing from __SectorsToWrite. AddWrittenSectorToCache clears
     * both once a full-size result for that LBA arrives.
     */
    private CopyBuffer __LastNotWrittenData;
    private long __LastNotWrittenLBA;
    private ScsiWriteSectorsCommand __WritingCommand;   
    /**
     * Native handle, -1 while closed. OpenDevice reuses a positive value instead of reopening.
     */
    private int __DeviceHandle;
    
    private MediaScanner __MediaScanner;
    /**
     * Set only while a direct read or write runs in a helper thread, so IsDiskReading and
     * IsDiskWriting also report these operations.
     */
    private boolean __IsReadingUsingCommonThread;
    protected boolean __IsWritingUsingOtherThreads;
    protected boolean __IsInByteBufferUsageMode = false;
    
    private FillEraser __FillEraser;

    // </editor-fold>

    // </editor-fold>    

    // <editor-fold defaultstate="collapsed" desc="CONSTRUCTORS">

    public ATADisk(ATAChannel channel,
            ATADeviceLocation location,
            int deviceId,
            byte[] identifyData)
    {
        super(channel, location, deviceId, identifyData);
        
        // The static buffer manager must exist before StartWritingThread, which calls FreeAll on
        // it. If another disk created the manager first, that one is reused and the size 2097152
        // given here is ignored.
        CreateCopyBufferManagerIfNotExists(2097152);        
        __LockObject = new Object();
        __IsReadingUsingCommonThread = false;
        __IsWritingUsingOtherThreads = false;
        
        // Initialize touches only the path, letter, pattern and handle fields, so it can run
        // before the caches and monitors below exist.
        Initialize();      
        
        __ReadingCache = new HashMap<BlockOfSectors, CopyBuffer>();        
        __ReadInCacheMonitor = new Object();
        // Each thread starts only after its cache and monitor are assigned, because the thread
        // uses them as soon as it runs.
        StartReadInCacheThread();
        
        __WritingCache = new ArrayList<SCSIResultWithData>();        
        __WritingMonitor = new Object();
        StartWritingThread();       
        
    }

    /**
     * Creates a disk without the copy buffer manager and without
     * starting the reading and writing threads.
     */
    protected ATADisk(ATAChannel channel,
            ATADeviceLocation location,
            int deviceId,
            byte[] identifyData,
            boolean notUsedParameter)
    {
        super(channel, location, deviceId, identifyData);
               
        // The static buffer manager is not created here. It stays null unless a disk built with
        // the public constructor has already created it.
        __LockObject = new Object();            
        __ReadingCache = new HashMap<BlockOfSectors, CopyBuffer>();
        __WritingCache = new ArrayList<SCSIResultWithData>();        
        __ReadInCacheMonitor = new Object();
        __WritingMonitor = new Object();
  
        Initialize();
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="METHODS">
    
    // <editor-fold defaultstate="collapsed" desc="Native Methods">
        
        public native void Test(int timeout);

        /**
         * Creates a file descriptor by deviceName.
         * @param deviceName Letter of the device to open.
         * @param readMode Open the device for reading.
         * @param writeMode Open the device for writting.
         * @return Device handle that represents the file descriptor
         * for the device, or a negative value on failure.
         */
        protected native int OpenDevice(char deviceName, boolean readMode, boolean writeMode);

        /**
         * Closes a file descriptor using its device handle.
         * @param deviceHandle The device handle.
         */
        protected native void CloseDevice(int deviceHandle);

        /**
         * Returns the Inquiry page of a device.
         * @param deviceHandle The device handler.
         * @param id The address ID.
         * @param pageCode The page code requested.
         * @param allocationLength The allocation length.
         * @param timeout The time out.
         * @return A buffer representing the Inquiry page.
         */
        public native ByteBuffer ScsiInquiry(int deviceHandle, byte id, byte pageCode,
                short allocationLength, byte timeout);

        /**
         * Reads sectors from the device into the specified buffer.
         * @param byteBuffer The input/output byte buffer
         * @param deviceHandle The device handle.
         * @param LBA48Supported Indicates that the 48 bits LBA command set should be used.
         * @param useDMA Indicates whether to use the DMA command or PIO command.
         * @param LBA LBA of the first sector to read.
         * @param LBCount Number of sectors to read.
         * @param bytesPerLB Size of the logical blocks.
         * @param timeout Time out.
         * @return Negative number indicates error.
         */
     public native int ReadPassThrough(ByteBuffer byteBuffer, int deviceHandle, boolean LBA48Supported,
        boolean useDMA, long LBA, int LBCount, int bytesPerLB, int timeout);
     
        /**
         * Submits a READ SECTOR command to the designated device.
         * @param byteBuffer The input/output byte buffer
         * @param deviceHandle The device handle.
         * @param LBA48Supported Indicates that the 48 bits LBA command set should be used.
         * @param LBA LBA of the first sector to read.
         * @param LBCount Number of sectors to read.
         * @param bytesPerLB Size of the logical blocks.
         * @return Negative number indicates error.
         */
        public native int ScsiRead(ByteBuffer byteBuffer, int deviceHandle, boolean LBA48Supported,
                long LBA, int LBCount, int bytesPerLB);

        /**
         * Returns the READ CAPACITY of a device.
         * @param deviceHandle The device handle.
         * @param LUN The logical unit number.
         * @param control The control byte.
         * @param LBA The Logical Block Address pointer.
         * @return A buffer representing the result of the command.
         */
        public native ByteBuffer ScsiReadCapacity(int deviceHandle, byte LUN, byte control, long LBA);

        /**
         * Submits a VERIFY command to specified device.
         * @param deviceHandle The device handle.
         * @param LBA48Supported Indicates whether the LBA must be 48 bit or not.
         * @param LUN The logical unit number.
         * @param LBA The Logical Block Address at which to start.
         * @param LBCount The number of logical blocks to verify.
         * @param control The control byte.
         */
        public native double ScsiVerify(int deviceHandle, boolean LBA48Supported, byte LUN, long LBA, int LBCount, byte control);

        /**
         * Submits a WRITE command to the designated device.
         * @param deviceHandle The device handle.
         * @param LBA48Supported Indicates that the 48 bits LBA command set should be used.
         * @param buffer The data to write.
         * @param LBA The LBA at which to start.
         * @param LBCount The number of logical blocks to write.
         * @param bytesPerLB Size of the logical blocks.
         */
        public native int ScsiWrite(int deviceHandle, boolean LBA48Supported, ByteBuffer buffer,
                long LBA, int LBCount, int bytesPerLB);
        
        /**
         * Submits a WRITE(10) command to the designated device.
         *
         * @param deviceHandle The device handle.
         * @param isExtended Whether the extended command is used.
         * @param buffer The data to write.
         * @param lun The logical unit number.
         * @param LBA The LBA at which to start.
         * @param LBCount The number of logical blocks to write
         * @param bytesPerLB Size of the logical blocks.
         */
        public native int ScsiWrite10(int deviceHandle, boolean isExtended, byte[] buffer,
                byte lun, long LBA, int LBCount, int bytesPerLB);  
        

        /**
         * Compares two native ByteBuffers
         * @param bufferA The first ByteBuffer to be compared.
         * @param bufferB The second ByteBuffer to be compared.
         * @param offset An offset in the buffers.
         * @param size The number of bytes to compare.
         */
        public static native boolean CompareByteBuffers(ByteBuffer bufferA,
                ByteBuffer bufferB, int offset, int size);

        /**
         * Fills the buffer with random data.
         * @param buffer The ByteBuffer to fill.
         * @param bufferSize The size, in bytes, of the buffer to fill.
         */
        public static native void FillRandomly(ByteBuffer buffer, int bufferSize);

        // </editor-fold>
        
        private void Initialize()
        {
            // Starting state: block folder in the first sysfs layout, no letter, unreadable
            // sectors filled with the pattern "0", and no open handle.
            SetFedoraDeviceBlockFolder();
            __DeviceLetter = NO_DEVICE_LETTER;   
            __UnreadableSectorsPattern = "0";
            __DeviceHandle = -1;
        }
        
        private boolean IsLastNotWrittenBlockWasWritten(long LBA, SCSIResultWithData result)
        {
            // True when the writing thread's result belongs to the held last-not-written buffer:
            // same LBA, and bytes processed equal to that buffer's data size. A shorter result
            // leaves the buffer held, so WriteSectors can fall back to it.
            return __LastNotWrittenData != null &&
                    __LastNotWrittenLBA == LBA &&
                    result.BytesProcessed() == __LastNotWrittenData.DataSize();
        }
        
        private void StartReadInCacheThread()
        {
            // Drops all cached read-ahead data and the static sent-buffer reference before a fresh
            // thread starts, one priority step below maximum.
            __ReadingCache.clear();
            __ReadBufferToBeSent = null;
            
            __ReadInCacheThread = new ReadInCacheThread(DEFAULT_TIMEOUT);
            __ReadInCacheThread.setPriority(Thread.MAX_PRIORITY - 1);
            __ReadInCacheThread.start();
        }
                              
        private void SetWritingCommand(CopyBuffer copyBuffer, byte lun, long LBA, int lbCount,
                byte control, int bytesPerLogicalBlock)
        {
            // The single write command object is reused, so it must not be reset while the writing
            // thread is still running it. WriteSectors waits on IsWritingNow before calling this.
            if (__WritingCommand == null)
            {
                __WritingCommand = new ScsiWriteSectorsCommand(this, copyBuffer, lun,
                        LBA, lbCount, control, bytesPerLogicalBlock);
            }
            else
            {
                __WritingCommand.Set(copyBuffer, lun, LBA, lbCount, control, bytesPerLogicalBlock);
            }
        }
        
        private void StartWritingThread()
        {
            // Clears the static pending-write table and frees every copy buffer in the shared
            // manager before the new writing thread starts.
            __SectorsToWrite.clear();
            __CopyBufferManager.FreeAll();
            
            __WritingThread = new ATADiskWritingThread(this, __WritingMonitor, DEFAULT_TIMEOUT);
            __WritingThread.start();              
            __WritingThread.setPriority(Thread.MAX_PRIORITY - 1);      
        }
                  
        protected void SetFedoraDeviceBlockFolder()
        {
            // For OS device id 2 on the master this gives
            // /sys/class/scsi_device/2:0:0:0/device/block. GetDirectorySuffix throws for any
            // location other than master or slave.
            __DeviceBlockFolder = SCSI_DEVICE_DIRECTORY_PREFIX + __OSDeviceId + GetDirectorySuffix()
                    + SCSI_DEVICE_BLOCK_SUBDIRECTORY;
        }
        
        /**
         * Clears all reading and writing caches and frees all copy buffers
         */
        private void ClearAllCaches()
        {
            // Unlike ClearCaches, this also drops the writing results and the writing thread's
            // state, and returns every copy buffer to the manager. No buffer handed out earlier
            // may be used afterwards.
            __SectorsToWrite.clear();
            
            __ReadingCache.clear();
            __ReadBufferToBeSent = null;
                      
            __WritingCache.clear();
            if (__WritingThread != null)
            {
                __WritingThread.Clear();
            }
                  
            __CopyBufferManager.FreeAll();
        }
        
        protected void InitializeFields()
        {
            // With the planned command dropped, the next SetReadingCommand builds a new one. The
            // read-ahead thread checks for null after running the old one.
            __PlannedCacheReadCommand = null;            
            __LastNotWrittenData = null;
        }
        
        /**
         * Stops the reading and writing threads and starts new ones
         */
        protected void RestartThreads()
        {
            // Each thread is stopped, woken through its monitor, given 200 ms to exit and
            // interrupted if it is still alive. ATADiskCommand.RemoveBuffers is called with the
            // thread beforehand. New threads are then started, which clears the read cache and
            // frees all copy buffers.
            __ReadInCacheThread.Stop();
            ATADiskCommand.RemoveBuffers(__ReadInCacheThread);            
            try
            {
                synchronized (__ReadInCacheMonitor)
                {
                    __ReadInCacheMonitor.notify();
                }
                
                Thread.sleep(200);

                if (__ReadInCacheThread.isAlive())
                {
                    __ReadInCacheThread.interrupt();
                }
                
                __WritingThread.Stop();
                ATADiskCommand.RemoveBuffers(__WritingThread);
                
                synchronized (__WritingMonitor)
                {
                   __WritingMonitor.notify(); 
                }
                
                Thread.sleep(200);
                
                if (__WritingThread.isAlive())
                {
                    __WritingThread.interrupt();
                }
            }
            catch (InterruptedException e)
            {
                // An interrupt during a sleep skips the remaining shutdown steps, but new threads
                // are still started below.
                TalvodorLogger.WriteError(e);          
            }
            StartReadInCacheThread();
            StartWritingThread();
        }
        
        protected String GetDirectorySuffix()
        {
            String directorySuffix;

            // Master maps to ":0:0:0" and slave to ":0:1:0". Any other location throws
            // UnsupportedOperationException naming it.
            if (__Location.equals(ATADeviceLocation.dlMaster))
            {
                directorySuffix = SCSI_DEVICE_DIRECTORY_SUFFIX;
            }
            else if (__Location.equals(ATADeviceLocation.dlSlave))
            {
                directorySuffix = SCSI_SLAVE_DEVICE_DIRECTORY_SUFFIX;
            }
            else
            {
                throw new UnsupportedOperationException(__Location.toString());
            }

            return directorySuffix;
        }
        
        protected String GetCentOsDeviceBlockPath()
        {
            String directorySuffix;
            directorySuffix = GetDirectorySuffix();
            // Alternate layout, e.g. /sys/class/scsi_device/2:0:0:0/device. InitializeDeviceLetter
            // searches this listing for an entry such as "block:sdb".
            return SCSI_DEVICE_DIRECTORY_PREFIX + __OSDeviceId + directorySuffix
                    + SCSI_DEVICE_SUBDIRECTORY;                    
        }

        private boolean IsDiskReading()
        {
            // Used by GetPowerOnChannel to decide whether to sleep 1 ms after a power check.
            return __IsReadingUsingCommonThread
                    || (__ReadInCacheThread != null
                        && __ReadInCacheThread.IsReadingNow());
        }
        
        private boolean IsDiskWriting()
        {
            return __IsWritingUsingOtherThreads
                    ||(__WritingThread != null
                        && __WritingThread.IsWritingNow());
        }
        
        protected void InitializeDeviceLetter(boolean throwException) throws UnsupportedOperationException
        {                     
            // Tries the block folder first and falls back to the device folder. The letter is the
            // single character right after the matched prefix, so "sdb" or "block:sdb" gives 'b'.
            // If neither folder exists, it throws when asked to and otherwise returns with the
            // letter unchanged. __DeviceBlockFolder is left pointing at the last path tried.
            SetFedoraDeviceBlockFolder();    
            
            File deviceBlockFile = new File(__DeviceBlockFolder);        
            if (!deviceBlockFile.exists())
            {
                __DeviceBlockFolder = GetCentOsDeviceBlockPath();
                deviceBlockFile = new File(__DeviceBlockFolder);
                if (!deviceBlockFile.exists())
                {
                    if (throwException)
                    {
                        throw new UnsupportedOperationException("Disk is not detected as SCSI-device: '" +
                                __DeviceBlockFolder + "' doesn't exist");                                    
                    }
                    
                    return;  
                }
                else
                {
                    // list() runs only after exists() succeeds, and the first matching entry sets
                    // the letter.
                    String[] fileList = deviceBlockFile.list();
                    for (String file : fileList)
                    {  
                        if (file.startsWith(SCSI_DEVICE_FILE_SHORT_PREFIX_CENT_OS))
                        {
                            __DeviceLetter = file.charAt(SCSI_DEVICE_FILE_SHORT_PREFIX_CENT_OS.length());
                            TalvodorLogger.WriteInfo("Drive letter was set to '" + __DeviceLetter + "'");
                            break;
                        }           
                    }
                    
                    return;
                }
            }
            
            String[] fileList = deviceBlockFile.list();
            for (String file : fileList)
            {  
                if (file.startsWith(SCSI_DEVICE_FILE_SHORT_PREFIX))
                {
                    __DeviceLetter = file.charAt(SCSI_DEVICE_FILE_SHORT_PREFIX.length());                        
                    TalvodorLogger.WriteInfo("Drive letter was set to '" + __DeviceLetter + "'");
                    break;
                }
                else if (file.startsWith(SCSI_DEVICE_FILE_SHORT_PREFIX_CENT_OS))
                {
                    __DeviceLetter = file.charAt(SCSI_DEVICE_FILE_SHORT_PREFIX_CENT_OS.length());
                    TalvodorLogger.WriteInfo("Drive letter was set to '" + __DeviceLetter + "'");
                    break;
                }           
            }
        }
        
        boolean WaitReading()
        {
            // Blocks until the read-ahead thread clears its flag. Each pass checks power, and
            // GetPowerOnChannel sleeps 1 ms while the disk is busy, which paces the loop. On power
            // loss the threads are restarted and the disk is unregistered. The method returns
            // false on every exit.
            boolean isReadingNow = __ReadInCacheThread.IsReadingNow();
    
            while (isReadingNow)
            {                
                SCSIResult scsiResult = GetPowerOnChannel();

                if (scsiResult != SCSIResult.scsiOk)
                {
                    RestartThreads();
                    UnregisterIfAvailable();
                    isReadingNow = false;
                    break;
                }
                    
                isReadingNow = __ReadInCacheThread.IsReadingNow();
            }
            
            return isReadingNow;
        }
        
        /**
         * Waits for reading to finish, checking power every 100 iterations
         */
        boolean WaitReadingWithRarePowerChecks()
        {
            boolean isReadingNow = __ReadInCacheThread.IsReadingNow();
            int currentIteration = 0;
            
            while (isReadingNow)
            {                
                SCSIResult scsiResult = null;
                
                // With a 1 ms sleep on each pass, power is checked on passes 0, 100, 200 and so
                // on, roughly every 100 ms plus the time the check takes.
                if (currentIteration % 100 == 0)
                {
                    scsiResult = GetPowerOnChannel();

                    if (scsiResult != SCSIResult.scsiOk)
                    {
                        RestartThreads();
                        UnregisterIfAvailable();
                        isReadingNow = false;
                        break;
                    }
                }
                
                Helper.ThreadSleep(1);
                currentIteration++;
                    
                isReadingNow = __ReadInCacheThread.IsReadingNow();
            }
            
            return isReadingNow;
        }
            
        protected SCSIResult RunInThread(ATADiskCommand command)
        {
            // Runs the command on a daemon helper thread and polls it until it terminates. Each
            // poll goes through InterruptThreadIfAborted, which checks power and the channel's
            // abort flag. The callers set the busy flags first, so every poll also sleeps 1 ms
            // inside GetPowerOnChannel.
            Thread thread =
                    new Thread(command, ATADiskCommand.THREAD_THAT_USES_COMMON_BUFFERS);
                    
            thread.setDaemon(true);
            thread.setPriority(Thread.MAX_PRIORITY - 1);
            thread.start();
            
            SCSIResult result = SCSIResult.scsiOk;

            while (IsThreadRunning(thread))
            {
                // After the first non-OK result no more checks are made. The loop only waits for
                // the interrupted thread to terminate, and that first result is returned.
                if (result == SCSIResult.scsiOk)
                {
                    result = InterruptThreadIfAborted(thread);
                }
            }
            
            return result;
        }
 
        protected CopyBuffer ProcessReadingResult(ScsiReadSectorsCommand command, long lba, int lbCount, int bytesPerLB)
        {
            // In copy mode the buffer goes to __SectorsToWrite for WriteSectors to pick up.
            // Otherwise it becomes the static sent buffer, and the previous one is freed unless it
            // is the same object.
            CopyBuffer result = (CopyBuffer)command.Result();
            
            if (__DiskToDiskCopyMode)
            {
                AddSectorsToWrite(result, lba, lbCount, bytesPerLB);                
            }
            else
            {
                if (__ReadBufferToBeSent != null && __ReadBufferToBeSent != result)
                {
                    __CopyBufferManager.Free(__ReadBufferToBeSent);
                }
                
                __ReadBufferToBeSent = result;
            }

            return result;
        }
        
        private CopyBuffer TryGetSectorsFromCache(long lba, int lbCount, int bytesPerLB)
        {
            // A hit removes the entry and passes ownership of the buffer the same way
            // ProcessReadingResult does. Outside copy mode the previously sent buffer is freed
            // first. An empty cache returns null without changing anything.
            CopyBuffer result = null;

            synchronized (__ReadingCache)
            {
                if (__ReadingCache.isEmpty())
                {
                    return null;
                }

                BlockOfSectors blockOfSectors =
                        new BlockOfSectors(lba, lbCount, 0);

                result = __ReadingCache.get(blockOfSectors);

                if (!__DiskToDiskCopyMode &&
                        __ReadBufferToBeSent != null)
                {
                    __CopyBufferManager.Free(__ReadBufferToBeSent);
                }

                if (result != null)
                {
                    __ReadingCache.remove(blockOfSectors);

                    if (__DiskToDiskCopyMode)
                    {
                        AddSectorsToWrite(result, lba, lbCount, bytesPerLB);
                    }
                    else
                    {
                        __ReadBufferToBeSent = result;
                    }
                }

                return result; 
            }
 
        }
        
        CopyBuffer TakeBlockFromReadCache(BlockOfSectors block)
        {
            // Removes the entry and returns it, so the caller now owns the buffer. Returns null
            // for an empty cache or a miss.
            if (block == null)
            {
                throw new IllegalArgumentException("block");
            }
            
            CopyBuffer result = null;
            
            synchronized (__ReadingCache)
            {               
                if (__ReadingCache.isEmpty())
                {
                    return null;
                }

                result = __ReadingCache.get(block);
                __ReadingCache.remove(block);
            }
            
            return result;
        }
        
        void PerformReadingInCache(int timeOut)
        {  
            // Wakes the read-ahead thread only if a planned command exists and has not yet run.
            // The timeout is applied to both the thread and the command.
            if (__PlannedCacheReadCommand == null || ! __PlannedCacheReadCommand.IsNew())
            {
                return;
            }

            __ReadInCacheThread.SetTimeout(timeOut);
            __ReadInCacheThread.SetReadingAllowed();
            
            synchronized (__ReadInCacheMonitor)
            {
                __ReadInCacheMonitor.notify();
            }  
        }
        
        private void SetReadingCommand(byte lun, long LBA, int lbCount, byte devCtrl,
                int bytesPerLB, IOMode mode)
        {
            // Set restores DEFAULT_TIMEOUT. A timeout passed later to PerformReadingInCache
            // overrides it for this read.
            if (__PlannedCacheReadCommand == null)
            {
                __PlannedCacheReadCommand = new ScsiReadSectorsCommand(this, lun, LBA, lbCount,
                        devCtrl, bytesPerLB, mode);  
            }
            else
            {
                __PlannedCacheReadCommand.Set(lun, LBA, lbCount, devCtrl, bytesPerLB, mode, DEFAULT_TIMEOUT);
            }
        }
         
        protected void AddSectorsToWrite(CopyBuffer copyBuffer, long LBA,
                int lbaCount, int bytesPerLB)
        {
            // Free buffers are skipped. The buffer's result is rebuilt with an empty byte array
            // but keeps the same code, byte count and long result. For a failed read with a
            // non-empty pattern, lbaCount blocks of bytesPerLB bytes are filled with the pattern,
            // so the written copy carries the pattern where data could not be read.
            if (copyBuffer.IsFree())
            {
                return;
            }

            SCSIResultWithData scsiResultWithData = new SCSIResultWithData(
                    copyBuffer.SCSIResultWithData().SCSIResult(),
                    new byte[0],
                    copyBuffer.SCSIResultWithData().BytesProcessed(),
                    copyBuffer.SCSIResultWithData().LongResult());
            
            copyBuffer.Fill(scsiResultWithData,
                    copyBuffer.SCSIResultWithData().BytesProcessed());

            if (!copyBuffer.SCSIResultWithData().SCSIResult().equals(SCSIResult.scsiOk))
            {
                if (MustUnreadableSectorsBeWritten())
                {
                    // Static buffers keep their data in a ByteBuffer and others in a byte array,
                    // so the matching fill overload is used.
                    if (copyBuffer.IsStaticByteBuffer())
                    {
                        Helper.FillByteDataWithPattern(copyBuffer.ByteBuffer(), __UnreadableSectorsPattern, lbaCount, bytesPerLB);        
                    }
                    else
                    {
                        Helper.FillByteDataWithPattern(copyBuffer.ByteData(), __UnreadableSectorsPattern, lbaCount, bytesPerLB);        
                    }
                }
            }
                
            // Keyed by LBA and count with 0 as the third value, the same form WriteSectors and
            // RemoveBlockFromSectorsToWrite use for lookups.
            BlockOfSectors blockOfSectors = new BlockOfSectors(LBA, lbaCount, 0);            
            __SectorsToWrite.put(blockOfSectors, copyBuffer);
        }
        
        protected void CreateCopyBufferManagerIfNotExists(int copyBufferSize)
        {
            // Only the first call creates the static manager. Sizes given in later calls are
            // ignored.
            if (__CopyBufferManager == null)
            {
                __CopyBufferManager = new CopyBufferManager(copyBufferSize);
            }
        }
        
        public static CopyBufferManager CopyBufferManager()
        {
            return __CopyBufferManager;
        }

        SCSIResult InterruptThreadIfAborted(Thread thread)
        {
            // Under the per-disk lock, a power-off reading marks the channel aborted. Any aborted
            // channel is then reported as scsiAborted, the flag is cleared, the thread is
            // interrupted and the disk is unregistered. A power-off therefore reaches the caller
            // as scsiAborted, not as the power result.
            SCSIResult scsiResult = SCSIResult.scsiOk;
    
            synchronized (__LockObject)
            {          
                scsiResult = GetPowerOnChannel();

                if (scsiResult != SCSIResult.scsiOk)
                {
                    Channel().__Aborted = true;
                }
                
                if (Channel().__Aborted)
                {
                    scsiResult = SCSIResult.scsiAborted;

                    Channel().ClearAborted();
                        
                    thread.interrupt();
                    
                    UnregisterIfAvailable();
                }
            }

            return scsiResult;
        }
        
        boolean IsThreadRunning(Thread thread)
        {
            // Any state other than TERMINATED counts as running, including NEW, BLOCKED and
            // WAITING.
            return !thread.getState().equals(Thread.State.TERMINATED);
        }
        
        @Override
        public boolean IsRegisteredInOS()
        {
            // Registration requires both the sysfs class directory and /dev/sdX. The letter is
            // resolved first if it is unknown. If it stays '-', the path checked is /dev/sd-.
            String directorySuffix = GetDirectorySuffix();
            File classFile = new File(SCSI_DEVICE_DIRECTORY_PREFIX + __OSDeviceId
                    + directorySuffix);

            if (DeviceLetter() == NO_DEVICE_LETTER)
            {
                InitializeDeviceLetter(false);            
            }

            File deviceFile = new File(SCSI_DEVICE_FILE_PREFIX +
                    DeviceLetter());

            return classFile.exists() && deviceFile.exists();
        }

        public int DeviceHandle()
        {
            return __DeviceHandle;
        }
        
        void UnregisterInOS() throws IOException
        {    
            // Under the channel's Linux operation lock, the handle is closed and both the static
            // pending-write table and the read cache are cleared before the device is deleted. The
            // lock is held through the 1500 ms sleep, so registration calls for the same channel
            // wait behind it.
            synchronized (__Channel.LinuxOperationLock())
            {     
                Close(__DeviceHandle);
                __SectorsToWrite.clear();
                __ReadingCache.clear();

                String directorySuffix = GetDirectorySuffix();
                String command = String.format(UNREGISTER_COMMAND_TEMPLATE, __OSDeviceId,
                        directorySuffix);

                Process p = Runtime.getRuntime().exec(new String[] {BASH_COMMAND,
                    BASH_COMMAND_OPTION, command});

                try
                {
                    p.waitFor();
                }
                catch (InterruptedException ex)
                {
                    TalvodorLogger.WriteError("ATADisk.UnregisterInOS: " + ex.toString());
                }
                finally
                {
                    // The letter is reset even when the wait is interrupted, because the delete
                    // command has already been started by then.
                    __DeviceLetter = NO_DEVICE_LETTER;
                }

                Helper.ThreadSleep(DEVICE_REGISTRATION_DELAY);
            }
        }

        void RegisterInOS() throws IOException
        {
            synchronized (__Channel.LinuxOperationLock())
            {
                // Rescans channel 0, target 0, LUN 0 of the host numbered by the OS device id. The
                // new letter is not read here.
                String command = String.format(REGISTER_COMMAND_TEMPLATE, __OSDeviceId);

                Process p = Runtime.getRuntime().exec(new String[] {BASH_COMMAND,
                    BASH_COMMAND_OPTION, command});

                try
                {
                    p.waitFor();
                }
                catch (InterruptedException ex)
                {
                    TalvodorLogger.WriteError("ATADisk.RegisterInOS: " + ex.toString());
                }
                catch (IllegalMonitorStateException ex)
                {
                    // The IllegalMonitorStateException is logged as a warning and not rethrown.
                    TalvodorLogger.WriteWarning("ATADisk.RegisterInOS: Didn't manage to wait till the end of p.wait()");
                }       
            }
        }
        
        /*
         * Special methods for disk to disk copy command
         */

        public boolean PlanReadingInCache(byte lun, ATADeviceLocation location,
                long LBA, int lbCount, byte devCtrl, int bytesPerLB, IOMode mode)        {
            
            // The planned command is reused, so the previous read-ahead must have finished before
            // it is reset. WaitReading returns false on every exit.
            boolean result = WaitReading();
                        
            // This only stores the command. The read starts when a later ReadSectorsTimeout
            // succeeds and calls PerformReadingInCache.
            SetReadingCommand(lun, LBA, lbCount, devCtrl, bytesPerLB, mode);    
            
            return result;
        }
        
        /**
         * Prepares all resources for disk-to-disk copying
         * @param unreadableSectorsPattern Pattern to fill unreadable blocks with.
         * If empty string, unreadable blocks aren't filled with a pattern
         * @param calculateHash Whether a hash of the copied data is calculated
         * @param hashType Type of the hash to calculate
         */
        @Override
        public void InitializeDiskToDiskCopying(String unreadableSectorsPattern,
                boolean calculateHash, HashType hashType)
        {
            if (unreadableSectorsPattern == null)
            {
                throw new IllegalArgumentException("unreadableSectorsPattern");
            }
            if (hashType == null)
            {
                throw new IllegalArgumentException("hashType");
            }
            
            __UnreadableSectorsPattern = unreadableSectorsPattern;
            __DiskToDiskCopyMode = true;         
            
            // Clearing frees every copy buffer, so a copy starts with empty caches and no pending
            // buffers. Because the table and manager are static, this holds for all disks.
            ClearAllCaches();
            if (calculateHash)
            {
                __WritingThread.CreateCalculator(hashType);
            }
        }
        
        void RemoveBlockFromSectorsToWrite(long LBA, int lbCount)
        {
            // Frees the buffer of a block that will not be written. A missing block is only logged
            // as a warning.
            BlockOfSectors blockOfSectors = new BlockOfSectors(LBA, lbCount, 0);
            
            CopyBuffer copyBuffer = __SectorsToWrite.get(blockOfSectors);
            if (copyBuffer == null)
            {
                TalvodorLogger.WriteWarning("RemoveBlockFromSectorsToWrite(): CopyBuffer is not found in __SectorsToWrite");                
            }
            
            __SectorsToWrite.remove(blockOfSectors);
            
            if (copyBuffer != null)
            {
                __CopyBufferManager.Free(copyBuffer);          
            }     
        }
               
        boolean IsChecksumBeingCalculated()
        {
            return __WritingThread.IsChecksumBeingCalculated();
        }
        
        /**
         * Updates checksum state for resuming checksum calculation
         * @param checksumState Saved checksum state
         */
        @Override
        void UpdateChecksumCalculationState(byte[] checksumState)
        {
            if (checksumState == null)
            {
                throw new IllegalArgumentException("checksumState");
            }
            
            __WritingThread.UpdateChecksumCalculationState(checksumState); 
        }
        
        @Override
        byte[] GetChecksumCalculationState()
        {
            return __WritingThread.GetChecksum();
        }
        
        /**
         * Resets disk-to-disk copy mode and all caches
         * @return Checksum of disk-to-disk copied data from the writing thread
         */
        @Override
        public byte[] StopDiskToDiskCopying()
        {
            // The checksum is read before the calculator is stopped and before ClearAllCaches
            // resets the writing thread.
            byte[] result = __WritingThread.GetChecksum();
            
            __WritingThread.StopChecksumCalculator();
            __DiskToDiskCopyMode = false;

            ClearAllCaches();
            return result;
        }
        
        public void ChangeDiskToDiskCopyMode(boolean value)
        {
            // Unlike InitializeDiskToDiskCopying and StopDiskToDiskCopying, this flips the mode
            // without clearing caches or touching the hash calculator.
            __DiskToDiskCopyMode = value;
        }
        
        @Override
        void Uninstall()
        {
            // Only the read-ahead thread is flagged to stop here; the writing thread keeps
            // running.
            if (__ReadInCacheThread != null)
            {
                __ReadInCacheThread.Stop();            
            }
            
            ClearAllCaches();
        }
        
        void AddWrittenSectorToCache(SCSIResultWithData result, long LBA)
        {
            if (result == null)
            {
                throw new IllegalArgumentException("result");
            }
            
            // The lock on __WritingCache also covers the last-not-written fields, so the check,
            // the reset and the append happen together.
            synchronized (__WritingCache)
            {
                if (IsLastNotWrittenBlockWasWritten(LBA, result))
                {
                    __LastNotWrittenLBA = -1;
                    __LastNotWrittenData = null;
                }                
                __WritingCache.add(result);
            }
        }       
           
        /**
         * Clears and returns all data from __WritingCache.
         * @return All data from __WritingCache together with the state of
         * the writing thread
         */
        @Override
        SCSIWritingResultSet FlushDiskToDiskCopyModeState()
        {
            SCSIWritingResultSet result = null;
            
            // Copy and clear happen under one lock, so a result added meanwhile lands either in
            // this snapshot or in the next one.
            synchronized (__WritingCache)
            {
                SCSIResultWithData[] resultsWithData = Helper.ConvertToArray(__WritingCache,
                        SCSIResultWithData.class);
                        
                result = new SCSIWritingResultSet(resultsWithData, __WritingThread.IsWritingNow());
                    
                __WritingCache.clear();
            }
                     
            return result;
        }
        
        @Override
        public void UnregisterIfAvailable() 
        {
            // The base-class step runs first. The SCSI device is then deleted only if sysfs and
            // /dev still show it. An IOException from starting bash is logged, not thrown.
            super.UnregisterIfAvailable();
            
            try
            {
                if (IsRegisteredInOS()) UnregisterInOS();
            }
            catch (IOException ex)
            {
                TalvodorLogger.WriteError("ATADisk.UnregisterIfAvailalble: " + ex.toString());
            }
        }
        
        @Override
        public void RegisterIfNotAvailable() 
        {
            super.RegisterIfNotAvailable();
            
            try 
            {
                // Read-ahead data is dropped first, since the device may be about to be
                // re-registered.
                synchronized(__ReadingCache)
                {
                    __ReadingCache.clear();
                }
                       
                if (__DeviceLetter == NO_DEVICE_LETTER)
                {
                    InitializeDeviceLetter(false);
                }                    
                
                if (!IsRegisteredInOS())
                {
                    // The letter is reset before the rescan so the old letter is not reused. It is
                    // resolved again below. If sysfs has no entry yet, it stays '-' and OpenDevice
                    // resolves it later.
                    __DeviceLetter = NO_DEVICE_LETTER;
                    RegisterInOS();
                }
                
                if (__DeviceLetter == NO_DEVICE_LETTER)
                {
                    InitializeDeviceLetter(false);
                }                        
                
                // Drops the planned read and the last-not-written buffer, so no command or buffer
                // from before re-registration is used.
                InitializeFields();                                    
            }             
            catch (IOException ex)
            {
                TalvodorLogger.WriteError("ATADisk.RegisterIfNotAvailable: " + ex.toString());       
            } 
        }

        public int OpenDevice(boolean readMode, boolean writeMode)
        {
            synchronized(__OpenCloseDeviceLockObject)
            {
                // A positive stored handle is returned as is, whatever modes are requested now.
                if (__DeviceHandle > 0)
                {
                    return __DeviceHandle;
                }

                if (__DeviceLetter == NO_DEVICE_LETTER)
                {
                    InitializeDeviceLetter(false);
                }         

                if (__DeviceLetter == NO_DEVICE_LETTER)
                {
                    throw new UnsupportedOperationException("Drive letter is not initialized. " +
                            "Disk must be registered by one of InsightHelper methods.");
                }    
                int deviceHandle = -1;            
                int tryings = 0;
                
                // Up to 10 attempts. A failure after all of them throws, with a message that
                // depends on whether /dev/sdX exists.
                while (deviceHandle < 0 && tryings < 10)
                {
                    deviceHandle = OpenDevice(__DeviceLetter, readMode, writeMode);
                    tryings++;
                    // Only -1 triggers the 500 ms pause, giving at most about 5 s of waiting.
                    // Other negative values are retried at once.
                    if (deviceHandle == -1)
                    {
                        Helper.ThreadSleep(500);
                    }
                }

                if (deviceHandle < 0)
                {
                    final File deviceFile = new File(SCSI_DEVICE_FILE_PREFIX + __DeviceLetter);
                    if (deviceFile.exists())
                    {
                        throw new UnsupportedOperationException("Unable to open device: deviceId < 0 after OpenDevice()");
                    }
                    else
                    {
                        throw new UnsupportedOperationException("Unable to open device. Device file '" + SCSI_DEVICE_FILE_SHORT_PREFIX + __DeviceLetter + "' doesn't exist!");
                    }
                }

                __DeviceHandle = deviceHandle;
                return deviceHandle;
            }
        }

        public void Close(int deviceHandle)
        {
            // Negative handles are ignored. A close sets the stored handle to -1 whichever handle
            // was passed.
            if (deviceHandle < 0)
            {
                return;
            }
            
            synchronized(__OpenCloseDeviceLockObject)
            {            
                CloseDevice(deviceHandle);
                __DeviceHandle = -1;
            }
        }
    
        /**
         * Returns the device letter.
         * @return The device letter, '-' if device is not initialized.
         */
        public char DeviceLetter()
        {
            return __DeviceLetter;
        }        
        
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="ISCSI implementation">
                
        @Override
        public byte[] Inquiry(byte LUN, ATADeviceLocation location, byte pageCode, short allocationLength,
                byte control) throws ATADeviceException
        {
            throw new UnsupportedOperationException("Inquiry");
        }

        @Override
        public SCSIResultWithData ReadCapacity(byte LUN, ATADeviceLocation location, byte control, long LBA)
            throws ATADeviceException
        {
            throw new UnsupportedOperationException("ReadCapacity");
        }
            
        @Override
        public SCSIResultWithData ReadSectors(byte LUN, ATADeviceLocation location, long LBA, int lbCount,
                byte control, int bytesPerLB) throws ATADeviceException 
        {
            // Plain reads use DMA mode and DEFAULT_TIMEOUT.
            return ReadSectorsTimeout(LUN, location, LBA, lbCount, control, bytesPerLB, IOMode.DMA, DEFAULT_TIMEOUT);
        }

        /**
         * Writes data to the specified device.
         * @param byteData The data to write.
         * @param LUN The logical unit number.
         * @param location The location of the disk: ATADeviceLocation.Master,
         * ATADeviceLocation.Slave, etc.
         * @param LBA The LBA at which to start.
         * @param lbCount The number of logical blocks to write
         * @param control The control byte.
         * @param bytesPerLB Size of the logical blocks.
         * @return The result of the writing.
         * @throws ATADeviceException in case of critical errors
         */
        @Override    
        public SCSIResultWithData WriteSectors(byte[] byteData, byte LUN, ATADeviceLocation location,
            long LBA, int lbCount, byte control, int bytesPerLB) throws ATADeviceException 
        {                          
            SCSIResultWithData result;
            
            if (location == null)
            {
                throw new IllegalArgumentException("location");
            }
            
            if (byteData == null)
            {
                throw new IllegalArgumentException("byteData");
            }
            
            // <editor-fold defaultstate="collapsed" desc="Disk to disk copy mode">
            
            if (__DiskToDiskCopyMode)
            {
                // Used to get data from reading cache to feed WritingThread
                BlockOfSectors blockOfSectors = new BlockOfSectors(LBA, lbCount, 0);
                // The buffer is removed from the table before the write runs. From here on the
                // writing thread, or the last-not-written fallback, owns it.
                CopyBuffer readingBuffer = __SectorsToWrite.get(blockOfSectors);
                
                __SectorsToWrite.remove(blockOfSectors);
                
                // If the block was never read, the buffer handed over last is passed on again with
                // this call's LBA and count. If there is none, scsiTimeout with zero bytes is
                // returned.
                if (readingBuffer == null)
                {                   
                    TalvodorLogger.WriteWarning(blockOfSectors.toString() + ". " +
                    "WriteSectors(): readingBuffer is null. It wasn't found in __Sectors to write");
                    
                    if (__LastNotWrittenData == null)
                    {
                        TalvodorLogger.WriteInfo("Block of sectors was not read: LBA - " + LBA + ", LBCount = " + lbCount);
                        return new SCSIResultWithData(SCSIResult.scsiTimeout, 0);                        
                    }
                                        
                    readingBuffer = __LastNotWrittenData;
                    __LastNotWrittenData = null;
                    __LastNotWrittenLBA = -1;                                        
                }
                else
                {
                    // Kept until AddWrittenSectorToCache sees a full-size result for this LBA.
                    __LastNotWrittenData = readingBuffer;                    
                    __LastNotWrittenLBA = LBA;
                }
                                  
                // Waits for the previous write to finish, since the shared write command is reset
                // next. On power loss both threads restart and the power result is returned with
                // zero bytes.
                while (__WritingThread.IsWritingNow())        
                {
                    SCSIResult scsiResult = GetPowerOnChannel();

                    if (scsiResult != SCSIResult.scsiOk)
                    {
                        RestartThreads();
                        return new SCSIResultWithData(scsiResult, 0);
                    }
                }       
                
                SetWritingCommand(readingBuffer, LUN, LBA, lbCount, control, bytesPerLB);
                                
                __WritingThread.SetCommand(__WritingCommand);                             
                __WritingThread.SetWritingAllowed();
                synchronized (__WritingMonitor)
                {
                    __WritingMonitor.notify();
                }

                // Returns before the data is written. The size reported is the planned byte count,
                // e.g. 256 blocks of 512 bytes give 131072. Actual outcomes arrive later through
                // FlushDiskToDiskCopyModeState.
                result = new SCSIResultWithData(SCSIResult.scsiOk, 
                        __WritingCommand.LBCount() * __WritingCommand.BytesPerLB());
            }
            
            // </editor-fold>           

            else
            {
                ScsiWriteSectorsCommand command = new ScsiWriteSectorsCommand(this, byteData,
                        LUN, LBA, lbCount, control, bytesPerLB);
                        
                // write sector on the disk
                SCSIResult scsiResult = SCSIResult.scsiError;
                                
                try
                {
                    // Outside copy mode the write runs synchronously in a helper thread. The flag
                    // makes GetPowerOnChannel pace the wait loop and is cleared even if the
                    // command throws.
                    __IsWritingUsingOtherThreads = true;
                    scsiResult = RunInThread(command);
                }
                finally
                {
                    __IsWritingUsingOtherThreads = false;
                }
                
                // Power-off results end the call with zero bytes. Any other result, including
                // scsiAborted, falls through to the command's own result.
                if (scsiResult == SCSIResult.sourcePowerOff ||
                        scsiResult == SCSIResult.targetPowerOff)
                {
                    return new SCSIResultWithData(scsiResult, 0);
                }
                    
                // get result of command
                result = (SCSIResultWithData)command.Result();
                
                // When a hash is being computed, directly written data is fed into it as well.
                if (__WritingThread.IsChecksumBeingCalculated())
                {
                    __WritingThread.UpdateHashCalculation(command);
                }
            }
            
            // An exception captured inside the result is rethrown as ATADeviceException.
            if (result.Exception() != null)
            {
                throw new ATADeviceException(result.Exception());
            }
            
            return result; 
        }
        
        public SCSIResultWithData WriteSectors(CopyBuffer copyBuffer, byte LUN,
                ATADeviceLocation location, long LBA, int lbCount, byte control, int bytesPerLB)
                throws ATADeviceException 
        {                          
            SCSIResultWithData result;
            
            if (location == null)
            {
                throw new IllegalArgumentException("location");
            }
            
            if (copyBuffer == null)
            {
                throw new IllegalArgumentException("copyBuffer");
            }
            
                        
            // Writes a copy buffer directly, with no copy-mode path and no hash update. The
            // outcome comes only from the command's result.
            ScsiWriteSectorsCommand command = new ScsiWriteSectorsCommand(this, copyBuffer,
                        LUN, LBA, lbCount, control, bytesPerLB);
                                
            try
            {
                __IsWritingUsingOtherThreads = true;
                RunInThread(command);
            }
            finally
            {
                __IsWritingUsingOtherThreads = false;
            }
                    
            // get result of command
            result = (SCSIResultWithData)command.Result();
                
            if (result.Exception() != null)
            {
                throw new ATADeviceException(result.Exception());
            }
            
            return result; 
        }
    
        @Override        
        public SCSIResultWithData ReadSectorsTimeout(byte LUN, ATADeviceLocation location, long LBA, int lbCount,
            byte control, int bytesPerLB, IOMode mode, int timeout) throws ATADeviceException 
        {                       
            if (location == null)
            {
                throw new IllegalArgumentException("location");
            }
            
            if (mode == null)
            {
                throw new IllegalArgumentException("mode");
            }
            
            // A pending channel abort is consumed and reported as scsiAborted before any I/O
            // starts.
            if (Channel().IsAborted())
            {
                Channel().ClearAborted();
                return new SCSIResultWithData(SCSIResult.scsiAborted, 0);
            }
            
            // A hit returns the cached result at once, and a miss reads synchronously below. After
            // any OK read the planned read-ahead is started, so the next block is read while the
            // caller handles this one.
            CopyBuffer copyBuffer = TryGetSectorsFromCache(LBA, lbCount, bytesPerLB);
            
            if (copyBuffer != null)
            {               
                // A buffer that is already free, e.g. after ClearAllCaches, holds no data, so
                // scsiOk with zero bytes is returned.
                if (copyBuffer.IsFree())
                {
                    return new SCSIResultWithData(SCSIResult.scsiOk, 0);
                }
                
                if (SCSIResult.scsiOk.equals(copyBuffer.SCSIResultWithData().SCSIResult()))
                {
                    PerformReadingInCache(timeout);
                }
                
                // A hit returns the stored result as is, including the scsiLinuxDeviceDisabled
                // placeholder, and does not rethrow a captured exception.
                return copyBuffer.SCSIResultWithData();    
            }

            ScsiReadSectorsCommand command;
                                	
            command = new ScsiReadSectorsCommand(this, LUN, LBA, lbCount, control,
                    bytesPerLB, mode, timeout);
            
            SCSIResult scsiResult;
                
            try
            {
                // ProcessReadingResult runs before the abort check, so even an aborted read's
                // buffer is filed according to the current mode.
                __IsReadingUsingCommonThread = true;
                // read sector from the disk
                scsiResult = RunInThread(command);
                // get result of command
                copyBuffer = ProcessReadingResult(command, LBA, lbCount, bytesPerLB);  
 
                if (scsiResult == SCSIResult.sourcePowerOff ||
                        scsiResult == SCSIResult.targetPowerOff ||
                        scsiResult == SCSIResult.scsiAborted)
                {
                    return new SCSIResultWithData(scsiResult, 0);
                }
            }
            finally
            {
                __IsReadingUsingCommonThread = false;
            }  

            if (copyBuffer.IsFree())
            {
                return new SCSIResultWithData(SCSIResult.scsiOk, 0);
            }
            
            if (SCSIResult.scsiOk.equals(copyBuffer.SCSIResultWithData().SCSIResult()))
            {
                PerformReadingInCache(timeout);
            }
            
            // Only the uncached path rethrows an exception captured inside the result.
            if (copyBuffer.SCSIResultWithData().Exception() != null)
            {
                throw new ATADeviceException(copyBuffer.SCSIResultWithData().Exception());
            }
            
            return copyBuffer.SCSIResultWithData();            
        }
        
        void MediaScanStart(Long startLBA, Long endLBA, MediaScanType mediaScanType)
        {
            // Any previous scanner is stopped first, so at most one runs on this disk.
            MediaScanEnd();
            
            __MediaScanner = new MediaScanner(this,
                        startLBA,
                        endLBA,
                        mediaScanType);
            
            __MediaScanner.start();        
        }

        void MediaScanEnd()
        {
            if (__MediaScanner != null)
            {
                __MediaScanner.Stop();
                __MediaScanner = null;
            }
        }

        /**
         * Wait till specified needed block will be read from the source disk.
         * @param LBA 
         * @return ATAResultWithData from media scanner queue if it contains result
         * or ATAResultWithData about timeout if result didn't come from source disk
         */
        ATAResultWithData MediaScanRead(Long LBA)
        {
            ATAResultWithData result = null;
            final int TIMEOUT = 30000;
            int timePassed = 0;
            
            // Polls the scanner every 5 ms for up to 30000 ms, which is at most 6000 polls. An
            // interrupted sleep does not count toward the limit. With no result it returns
            // ataRDYTimeout with zero bytes.
            while (result == null &&
                    timePassed < TIMEOUT)               
            {
                result = __MediaScanner.TakeOutResult(LBA);
    
                try
                {

                    Thread.sleep(5);
                    timePassed += 5;
                }
                catch (InterruptedException ex)
                {
                    TalvodorLogger.WriteError(ex);
                }     
            }
            
            if (result == null)
            {
                result = new ATAResultWithData(ATAResult.ataRDYTimeout, 0);
            }
            
            return result;
        }

        /**
         * Takes out all results for all ready sectors.
         * @return All results of the media scanner
         */
        ATAResultWithData[] MediaScanFlushResults()
        {       
            // Returns an empty array when no scan was started or after MediaScanEnd.
            if (__MediaScanner == null)
            {
                return new ATAResultWithData[0];
            }
            
            return __MediaScanner.TakeOutAllResults();
        }

        void StartFillEraser(Long startLBA, Long endLBA, FillType type, String fillString)
        {
            // A running eraser is stopped before a new one starts over the given range.
            StopFillEraser();
            
            __FillEraser = new FillEraser(this, startLBA, endLBA, type, fillString);
            __FillEraser.start();
        }
        
        void StopFillEraser()
        {
            // The field keeps the stopped eraser, so FlushFillEraserResults can still collect its
            // results.
            if (__FillEraser != null)
            {
                __FillEraser.Stop();
            }   
        }
        
        SCSIResultWithData[] FlushFillEraserResults()
        {
            SCSIResultWithData[] result = new SCSIResultWithData[0];     
            
            if (__FillEraser != null)
            {                
                // Results are drained first, then power is checked. On power loss the eraser is
                // stopped, the current operation is aborted (which restarts the threads), and the
                // eraser is passed to InterruptThreadIfAborted. With the power still off, that
                // call marks the channel aborted and interrupts the eraser thread.
                result = __FillEraser.TakeOutAllResults();              
            
                if (GetPowerOnChannel() == SCSIResult.sourcePowerOff ||
                        GetPowerOnChannel() == SCSIResult.targetPowerOff)
                {
                    FillEraser fillEraser = __FillEraser;
                    StopFillEraser();
                    AbortCurrentOperation();
                    InterruptThreadIfAborted(fillEraser);
                }
            }
                    
            return result;
        }

        /**
         * 
         * @param value If true, the disk is treated as being written by other threads
         */
        void SetWritingMode(boolean value)
        {
            // Lets another component mark the disk as busy, so GetPowerOnChannel paces polling
            // with 1 ms sleeps.
            __IsWritingUsingOtherThreads = value;
        }

        @Override
        void Stop()
        {
            // Ends all background work: scanner, eraser and both threads. The stop flags are set
            // before the monitors are notified, so a waiting thread wakes, sees its flag and
            // exits. The handle is closed last.
            MediaScanEnd();            
            StopFillEraser();
            
            if (__ReadInCacheThread != null)
            {
                __ReadInCacheThread.Stop();                
            }
            if (__WritingThread != null)
                {
                    __WritingThread.Stop();
                }
                
            synchronized(__ReadInCacheMonitor)
            {
                __ReadInCacheMonitor.notify();
            }
            synchronized(__WritingMonitor )
            {
                __WritingMonitor.notify();
            }
            
            Close(__DeviceHandle);            
        }
        
        public void SetByteBufferUsageMode()
        {
            // Only a mode flag; within this class it is just set, cleared and reported.
            __IsInByteBufferUsageMode = true;
        }
        
        public void ClearByteBufferUsageMode()
        {
            __IsInByteBufferUsageMode = false;            
        }
        
        public boolean IsInByteBufferUsageMode()
        {
            return __IsInByteBufferUsageMode;
        }  
        
        @Override
        public boolean IsInDiskToDiskCopyMode()
        {
            return __DiskToDiskCopyMode;
        }
        
        @Override
        public void AbortCurrentOperation()
        {
            super.AbortCurrentOperation();
            // Restarting drops all read-ahead and pending-write buffers along with the threads.
            RestartThreads();
        }

        // Checks the power of the channel's device twice before reporting it as off
    	public SCSIResult GetPowerOnChannel()
    	{
    		boolean isPowerOn = false;

    		// Target channels read the target's power and others read the source's. A first "off"
    		// reading is repeated once, and off is reported only if both readings agree. While
    		// this disk reads or writes, a 1 ms sleep follows, which paces every polling loop that
    		// calls this.
    		if (__Channel.IsTarget())
    		{
    			isPowerOn = GPIOMediator.Instance().TargetDevicePower();

    			if (!isPowerOn)
    			{
    				isPowerOn = GPIOMediator.Instance().TargetDevicePower();
    			}
    			if (!isPowerOn)
    			{
    				return SCSIResult.targetPowerOff;
    			}
    		}
    		else
    		{
    			isPowerOn = GPIOMediator.Instance().SourceDevicePower();
    			if (!isPowerOn)
    			{
    				isPowerOn = GPIOMediator.Instance().SourceDevicePower();
    			}

    			if (!isPowerOn)
    			{
    				return SCSIResult.sourcePowerOff;
    			}
    		}

    			if (IsDiskReading() || IsDiskWriting())
    			{            
    				Helper.ThreadSleep(1);                   
    			}

    		return SCSIResult.scsiOk;
    	}

        // <editor-fold defaultstate="collapsed" desc="Identify data fields">
        
        public String SerialNumber()
        {
            byte[] serialNumberBytes = new byte[20];
            // ATA IDENTIFY words 10 to 19 hold the 20-character serial, with the two characters of
            // each word stored in swapped order. Swapping back and trimming the padding gives the
            // text.
            System.arraycopy(__IdentifyData, 20, serialNumberBytes, 0, serialNumberBytes.length);
            Helper.SwapWordBytes(serialNumberBytes);
            return new String(serialNumberBytes).trim();
        }
        
        public String Model()
        {
            byte[] bytes = new byte[40];
            // Model string: words 27 to 46, 40 characters, decoded the same way.
            System.arraycopy(__IdentifyData, 54, bytes, 0, bytes.length);
            Helper.SwapWordBytes(bytes);
            return new String(bytes).trim();
        }
        
        public String FirmwareRevision()
        {
            byte[] bytes = new byte[8];
            // Firmware revision: words 23 to 26, 8 characters, decoded the same way.
            System.arraycopy(__IdentifyData, 46, bytes, 0, bytes.length);
            Helper.SwapWordBytes(bytes);
            return new String(bytes).trim();
        }
        
        public String ToModelString()
        {
            return Model() + ", " + FirmwareRevision() + ", " + SerialNumber();
        }
        
        @Override
        public boolean equals(Object obj)
        {
            if (!(obj instanceof ATADisk))
            {
                return false;
            }
            
            ATADisk other = (ATADisk)obj;
            // Disks are equal when model, firmware and serial all match, regardless of channel or
            // location.
            return other.Model().equals(Model())
                    && other.FirmwareRevision().equals(FirmwareRevision())
                    && other.SerialNumber().equals(SerialNumber());
        }
    
        @Override
        public int hashCode() 
        {
            // A constant hash keeps hashCode consistent with equals: disks that are equal by their
            // identify strings always share a hash.
            int hash = 7;
            return hash;
        }


        // </editor-fold>

        public boolean MustUnreadableSectorsBeWritten()
        {
            // An empty pattern turns off filling of unreadable sectors; the default "0" keeps it
            // on.
            return __UnreadableSectorsPattern.length() > 0;
        }
        
        public void ChangeDiskToDiskCopyUnreadablePattern(String pattern)
        {
            // Changes the fill pattern during a copy without clearing caches. Null is rejected,
            // and an empty pattern turns filling off.
            if (pattern == null)
            {
                throw new IllegalArgumentException("pattern");
            }
            
            __UnreadableSectorsPattern = pattern;
        }
     
        /**
         * Clears read and writing caches.
         */
        public void ClearCaches()
        {
            // Unlike ClearAllCaches, buffers are only removed from the maps and not returned to
            // the manager. The writing results and the writing thread are left alone.
            synchronized(__ReadingCache)
            {
                __ReadingCache.clear();
            }
            synchronized(__SectorsToWrite)
            {
                __SectorsToWrite.clear();
            }
            
            TalvodorLogger.WriteInfo("ReadInCache and SectorToWrite caches were cleared");
        }
         
        public int DoReadSectors(ByteBuffer byteBuffer, int deviceHandle, boolean LBA48Supported,
                boolean useDMA, long LBA, int LBCount, int bytesPerLB, int timeout, int lun, int control)
        {
            // Adapter for the native ReadPassThrough, which returns a negative number on error.
            return ReadPassThrough(byteBuffer, deviceHandle, LBA48Supported, useDMA, LBA,
                    LBCount, bytesPerLB, timeout);
        }
            
        public int DoWriteSectors(ByteBuffer byteBuffer, int deviceHandle, boolean LBA48Supported,
                long LBA, int LBCount, int bytesPerLB, int lun, int control)
        {
            // Adapter for the native ScsiWrite. Unlike the read adapter, it passes no timeout.
            return ScsiWrite(deviceHandle, LBA48Supported, byteBuffer, LBA, LBCount, bytesPerLB);
        }
        
        // </editor-fold>    

}
