/*
 * Worker thread that performs disk writes on request. It waits on a shared monitor until writing
 * is allowed, runs the current command if it is new, and passes the written bytes to an optional
 * ChecksumCalculator. It then records the result in the disk's written-sector cache and marks the
 * command old. The caller sets the command, then sets writing allowed and notifies the monitor.
 * Stop ends the loop and tears down the calculator.
 */
package dalmetix;

import dalmetix.Commands.ScsiWriteSectorsCommand;
import dalmetix.Enums.HashType;
import dalmetix.Enums.SCSIResult;

import talvodor.Common.TalvodorLogger;
import talvodor.Crypting.ChecksumCalculator;
import talvodor.Crypting.DigestState;

public class ATADiskWritingThread extends Thread
{
    public ATADiskWritingThread(ATADisk disk, Object monitor, int timeOut)
    {
        super("ATADiskWritingThread - " + disk.DeviceLetter());
        if (disk == null) throw new IllegalArgumentException("disk");
        if (monitor == null) throw new IllegalArgumentException("monitor");
        __TimeOut = timeOut;
        __Stopped = false;
        __IsWritingAllowed = false;
        __Disk = disk;
        __Monitor = monitor;
        __ChecksumCalculator = null;
        __ChecksumMonitor = new Object();
    }

    /**
     * Polls every 10 ms until the calculator finishes its previous block; an interrupt is logged
     * and polling continues.
     */
    private void WaitForHashCalculation()
    {
        while (__ChecksumCalculator.IsRunning())
        {
            try
            {
                sleep(10);
                // Another thread may null the calculator through Clear or StopChecksumCalculator,
                // which ends the wait.
                if (__ChecksumCalculator == null) return;
            }
            catch (InterruptedException ex)
            {
                TalvodorLogger.WriteError(ex);
            }
        }
    }

    void Clear()
    {
        if (__ChecksumCalculator != null) __ChecksumCalculator.Stop();
        __ChecksumCalculator = null;
    }

    void CreateCalculator(HashType hashType)
    {
        if (hashType == null) throw new IllegalArgumentException("hashType");
        // Each calculator gets a new monitor, and UpdateHashCalculation and StopChecksumCalculator
        // notify it to wake the calculator.
        __ChecksumMonitor = new Object();
        __ChecksumCalculator = new ChecksumCalculator(hashType, __ChecksumMonitor);
        __ChecksumCalculator.start();
    }

    void UpdateChecksumCalculationState(byte[] checksumState)
    {
        if (checksumState == null) throw new IllegalArgumentException("checksumState");
        if (__ChecksumCalculator != null)
        {
            DigestState state = new DigestState(__ChecksumCalculator.DigestSize() + 16, checksumState);
            __ChecksumCalculator.SetState(state);
        }
    }

    /**
     * Returns an empty array when no calculator exists; otherwise it waits for pending data before
     * reading the digest state.
     */
    byte[] GetChecksum()
    {
        byte[] result = new byte[0];
        if (__ChecksumCalculator != null)
        {
            WaitForHashCalculation();
            DigestState state = __ChecksumCalculator.GetState();
            result = state.GetState();
        }
        return result;
    }
    
    void UpdateHashCalculation(ScsiWriteSectorsCommand command)
    {
        if (command == null) throw new IllegalArgumentException("command");
        if (__ChecksumCalculator != null)
        {
            WaitForHashCalculation();
            // Checked again because StopChecksumCalculator can null the calculator while
            // WaitForHashCalculation sleeps.
            if (__ChecksumCalculator != null)
            {            	
                // The length fed to the calculator is LBCount times BytesPerLB, for example 8
                // blocks of 512 bytes give 4096 bytes.
                if (__Disk.IsInDiskToDiskCopyMode())
                     __ChecksumCalculator.Update(command.CopyBuffer(), (command.LBCount() * command.BytesPerLB()));                 
                else
                     __ChecksumCalculator.Update(command.ByteData(), (command.LBCount() * command.BytesPerLB()));
                synchronized (__ChecksumMonitor)
                {
                    __ChecksumMonitor.notify();
                }
            }
        }
    }

    
    public SCSIResultWithData Result() { return __Result; }

    /**
     * Setting the allow flag lets a woken wait loop fall through to a __Stopped check instead of
     * waiting again; nothing here notifies __Monitor.
     */
    public void Stop()
    {
        __Stopped = true;
        __IsWritingAllowed = true;      
        StopChecksumCalculator();
    }
    
    public void StopChecksumCalculator()
    {
        if (__ChecksumCalculator != null)
        {
            __ChecksumCalculator.Stop();
            synchronized (__ChecksumMonitor)
            {
                __ChecksumMonitor.notify();
            }
        }
        __ChecksumCalculator = null;
    }

    public void SetTimeOut(int timeOut)
    {
        this.__TimeOut = timeOut;
    }

    /**
     * The run loop waits on __Monitor, so the caller must also notify that monitor, or the thread
     * keeps sleeping.
     */
    public void SetWritingAllowed()
    {
        __IsWritingAllowed = true;
    }

    public ScsiWriteSectorsCommand Command() { return __Command; }
    public void SetCommand(ScsiWriteSectorsCommand command)
    {
        if (command == null) throw new IllegalArgumentException("command");
        __Command = command;
    }

    public boolean IsWritingNow() { return __IsWritingAllowed; }

    public void run()
    {
        while (!__Stopped)
        {
            try
            {
                // Each round starts from an ok result with 0, so Result reports a fresh value per
                // write.
                __Result = new SCSIResultWithData(SCSIResult.scsiOk, 0);
                synchronized (__Monitor)
                {
                    while (!__IsWritingAllowed)
                        __Monitor.wait();
                }
            }
            catch (InterruptedException ex)
            {
                // An interrupt while waiting ends the thread.
                return;
            }
            try
            {
                // A missing or already-run command skips the write, but finally still clears the
                // flag so the thread waits again.
                if ((__Command == null) || (!__Command.IsNew())) continue;
                __Disk.Channel().TurnOnIRQ(); // Turn on IRQ of HDD
                if (__Stopped) return;
                __Command.run();
                if (__Stopped)
                {                   
                    return;
                }
                if (__Command == null) continue;
                UpdateHashCalculation(__Command);
                __Result = (SCSIResultWithData) __Command.Result();
                __Disk.AddWrittenSectorToCache(__Result, __Command.LBA());
                // The copy buffer is freed only when no calculator exists, because a calculator
                // has just been handed that buffer.
                if ((__ChecksumCalculator == null) && (__Command.CopyBuffer() != null))
                    __Command.CopyBuffer().Free(); // free from memory
            }
            finally
            {
                // MakeOld keeps the same command from running twice, and clearing the flag returns
                // the thread to waiting.
                if (__Command != null) __Command.MakeOld();
                __IsWritingAllowed = false;
            }
        }
    }
    
    boolean IsChecksumBeingCalculated()
    {
        return __ChecksumCalculator != null;
    }
    
    boolean Stopped()
    {
        return __Stopped;
    }

    private ScsiWriteSectorsCommand __Command;
    private final ATADisk __Disk;
    private int __TimeOut;
    private final Object __Monitor;
    private boolean __IsWritingAllowed;
    private boolean __Stopped;
    private SCSIResultWithData __Result;
    private ChecksumCalculator __ChecksumCalculator;
    private Object __ChecksumMonitor;
}
