/*
 * Base class for one ATA channel. It holds a master slot and a slave slot, the owning controller,
 * an abort flag and a shared timer, and it does register access through IATAChannel methods that
 * subclasses implement. WaitRDY polls a device's status until it reports ready. A timer task
 * estimates the elapsed time during that poll, and the wait ends early once AbortCurrentOperation,
 * called from another thread, sets the abort flag. Both slots start as ATAUnknownDevice
 * placeholders with OS id 0, and the null-checking setters replace them.
 */
package dalmetix;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.ATAResult;
import dalmetix.Enums.IDERegister;
import dalmetix.Enums.PortCommutation;

import java.util.Timer;
import java.util.TimerTask;

public abstract class ATAChannel  implements IATAChannel
{
    public ATAChannel(ATAController controller)
    {
        __Aborted = false;
       __Controller = controller;
       __Devices = new ATADevice[2];
       // Index 0 is the master and index 1 the slave; MasterDevice, SlaveDevice, both setters and
       // OSDeviceIdsString rely on that order.
       __Devices[0] = new ATAUnknownDevice(this, ATADeviceLocation.dlMaster, 0);
       __Devices[1] = new ATAUnknownDevice(this, ATADeviceLocation.dlSlave, 0);       
    }
    
    void ClearAborted()
    {
        __Aborted = false;
    }

    /**
     * Timeout is compared with a counter that grows by 10 every 10 ms, so it is in milliseconds
     * with 10 ms steps: a timeout of 1000 ends the wait after the counter reaches 1010, about 101
     * ticks. Locking __Timer keeps concurrent waits from sharing __Counter.
     */
    public ATAResult WaitRDY(ATADeviceLocation location, final int timeout)
    {
        synchronized(__Timer)
        { // A timer task counts the elapsed milliseconds while the status is polled
            ATAStatus status = ReadStatusImmediate(location);
            __Counter = 0;
            TimerTask timerTask = new TimerTask()
            {
               @Override
               public void run()
               {
                    __Counter += WAIT_READY_COUNTER_INTERVAL;
               }
            };
            __Timer.schedule(timerTask, 0, WAIT_READY_COUNTER_INTERVAL);
            try
            {
                // The device counts as ready only when it is not busy, RDY and DRSC are set, and
                // IsValid accepts the status.
                while (status.busy || !status.ready || !status.drsc || !status.IsValid())
                {
                    status = ReadStatusImmediate(location);
                    if (__Counter > timeout) break;
                    if (__Aborted)
                    {
                        // The flag is consumed here, so one AbortCurrentOperation cancels only one
                        // wait and later waits run normally.
                        __Aborted = false;
                        __Counter = 0;
                        return ATAResult.ataUserAborted;
                    }
                }
                // Readiness is checked again because the loop can stop on the timeout just as the
                // last read showed ready; in that case the result is ataOk.
                if (__Counter > timeout && (status.busy || !status.ready || !status.drsc || !status.IsValid()))
                    return ATAResult.ataRDYTimeout;
            }
            finally
            {
                // Cancelling and purging on every exit path removes the counter task from the
                // shared Timer, so repeated waits do not pile up tasks.
                timerTask.cancel();
                __Timer.purge();
            }
        }
        return ATAResult.ataOk;
    }

    public void TurnOnIRQ()
    {
        // In ATA this register is the device control register when written; a zero leaves its
        // interrupt-disable bit clear.
        WriteB(IDERegister.irAlt, (byte) 0); 
    }

    protected static final int WAIT_READY_COUNTER_INTERVAL = 10;
    public ATAController Controller() { return __Controller; }
    public ATADevice[] Devices() { return __Devices; }
    
    public ATADevice MasterDevice() { return __Devices[0]; }
    
    public ATADevice SlaveDevice() { return __Devices[1]; }
    
    public void SetMasterDevice(ATADevice master) 
    { 
        if (master == null) throw new IllegalArgumentException("device");
        __Devices[0] = master; 
    }

    public void SetSlaveDevice(ATADevice slave) 
    { 
        if (slave == null) throw new IllegalArgumentException("device");
        __Devices[1] = slave; 
    }

    public void AbortCurrentOperation() 
    { 
       __Aborted = true; 
    }
    
    /**
     * The location is not read; one flag serves both devices on the channel.
     */
    public void CancelAbortCurrentOperation(ATADeviceLocation location)
    {    	
       __Aborted = false;         
    }

    public boolean IsAborted() { return __Aborted; }

    public PortCommutation Port() { return __Port; }

    public String OSDeviceIdsString()
    { 
        return __Devices[0].OSDeviceIdString() + " " + __Devices[1].OSDeviceIdString();
    }

    public boolean IsTarget()
    {
        // True only for a SATA port whose controller has at least two channels, when this channel
        // is the one at index 1.
        return ((__Port.equals(PortCommutation.SATA))&& (__Controller.Channels().size() > 1) && (equals(__Controller.Channels().get(1))));
    }
    
   public void EmulateError(byte errorMask)
   {
	   __ErrorEmulationMask = errorMask;
   }

   public void EmulateStatus(byte statusMask)
   {
	   __StatusEmulationMask = statusMask;
   }
   
   public Object LinuxOperationLock()
   {
	   return __LinuxOperationLock;
   }

   public static final int STATUS_MONITOR_REREAD_INTERVAL = 30; 
   protected ATADevice[] __Devices;
   protected ATAController __Controller;
   protected boolean __Aborted;
   protected final Timer __Timer = new Timer();
   protected PortCommutation __Port;
   /**
    * Written by the timer thread and read by the polling loop in WaitRDY.
    */
   protected int __Counter;
   protected byte __StatusEmulationMask;
   protected byte __ErrorEmulationMask;
   protected final Object __LinuxOperationLock = new Object();
}
