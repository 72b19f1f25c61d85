/*
 * Drives a USB GPIO board through native methods in the GPIO library to read button states, switch
 * two power lines and signal unit readiness. Each request is a 16-byte command sent to one bulk
 * endpoint. The board's reply is then read back into the same array, and its answer byte sits at
 * index 6. A shared instance comes from Instance(), whose constructor starts the native side.
 * UsbBulkWrite and UsbBulkRead serialize on one lock and re-initialize after failures. Status
 * reads and SetUnitReady wait while the client-operation flag is set, then hold the server flag
 * for the round trip; per-thread command buffers are cached in static hashtables so repeated polls
 * reuse arrays.
 */
package dalmetix.GPIO;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.Helper;
import talvodor.Communication.BinaryDataFormatter;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/**
 * GPIO интерфейси аркылуу кубатты жана баскычтардын абалын башкаруу
 *
 */
public class GPIOMediator {

    /**
     * Base name handed to System.loadLibrary, which maps it to the platform's library file name.
     */
    protected static final String C_LIBRARY_NAME = "GPIO"; //$NON-NLS-1$
    /**
     * Vendor and product ids passed to native Initialize; the product id also picks the board in
     * every bulk call and in Close.
     */
    protected static final int DISKSENSE_GPIO_VENDOR_ID = 42778;
    public static final int DISKSENSE_GPIO_PRODUCT_ID = 62240;
    /**
     * By USB convention 129 (0x81) is IN endpoint 1, read from; 1 is OUT endpoint 1, written to.
     */
    protected static final int READ_ENDPOINT_1 = 129;
    protected static final int WRITE_ENDPOINT_1 = 1;
    /**
     * Every command starts with these two bytes at indexes 0 and 1.
     */
    protected static final char GPIO_FIRST_SIGN = 'G';
    protected static final char GPIO_SECOND_SIGN = 'C';    
    /**
     * Written at index 4 of a command to choose reading or setting a feature.
     */
    protected static final byte GET_FEATURE_COMMAND = 3;
    protected static final byte SET_FEATURE_COMMAND = 4;
    
    /**
     * Feature ids written at index 5; the value, when setting, goes at index 6.
     */
    protected static final byte POWER_FEATURE = 0;
    protected static final byte POWER2_FEATURE = 9;
    protected static final byte BUTTON_FEATURE = 4;
    protected static final byte UNIT_READY_FEATURE = 14;
    
    
    /**
     * Passed as the timeout of every bulk transfer made by this class.
     */
    protected static final int DEFAULT_GPIO_TIMEOUT = 1000;
    public static final int GPIO_COMMON_READ_WRITE_SIZE_LIMIT = 200;
    public static final int GPIO_COMMON_READ_MEASURE_SIZE_LIMIT = 1300;    

    /**
     * Length of every command buffer and of each bulk write and read here.
     */
    protected static final int FEATURE_COMMAND_SIZE = 16; 
    /**
     * Failed writes tolerated before a reload: the third negative result in a row exceeds 2 and
     * triggers it.
     */
    protected static final int MAX_CONSECUTIVE_ERROR_COUNT = 2;    
    
    /**
     * True only when native Initialize returned 0; a write refuses to run and a read throws while
     * it is false.
     */
    protected boolean __IsInitialized;
    
    /**
     * Its deserialization cursor is shared state, so GetResults parses under a lock on it and
     * resets it afterwards.
     */
    protected final BinaryDataFormatter __Formatter;    
    
    protected static GPIOMediator __Instance;
    protected static final Object __InstanceLock = new Object();
    /**
     * Held for each single bulk write or read, so native transfers and the reload logic never run
     * at once.
     */
    protected final Object __OperationLock = new Object();
    private boolean __IsClientOperationPerforming;
    private boolean __IsServerOperationPerforming;    
    
    private final Object __ServerClientOperationLock;


    /**
     * Per-thread reusable 16-byte command arrays, one map per feature; Hashtable synchronizes each
     * get and put.
     */
    protected static Hashtable<Thread, byte[]> __ThreadToGetButtonStatusCommandMap = new Hashtable<Thread, byte[]>();
    protected static Hashtable<Thread, byte[]> __ThreadToSourcePowerCommandMap = new Hashtable<Thread, byte[]>();
    protected static Hashtable<Thread, byte[]> __ThreadToTargetPowerCommandMap = new Hashtable<Thread, byte[]>();

    protected int __ProductId;    
    /**
     * Incremented on each negative BulkWrite result and cleared when the count triggers a reload.
     */
    protected int __ConsecutiveErrors;
    /**
     * Makes the "not initialized" write error log once; Initialize() clears it so a later failure
     * logs again.
     */
    protected boolean __IsInitializationErrorLogged; 
    
    /**
     * Adds the working directory to the library search path before loading; if that fails the
     * error is logged and loading is still attempted.
     */
    static
    {
        String currDir = new File(".").getAbsolutePath();
        try
        {
            Helper.AddLibraryDirectory(currDir);
        }
        catch (IOException e)
        {
            TalvodorLogger.WriteError("GPIOMediator static code: " + e.toString());
        }
        
        // Runs at class initialization, so the native methods are bound before any instance
        // exists.
        System.loadLibrary(C_LIBRARY_NAME);
    }
    
    /**
     * Does not open the board: the initialized flag stays false until the first UsbBulkWrite calls
     * Initialize().
     */
    public GPIOMediator() throws GPIOException, IOException
    {
        this.__Formatter = new BinaryDataFormatter();   
            
        this.SetServerOperationPerforming(false);
        this.SetClientOperationPerforming(false);
        
        this.__ServerClientOperationLock = new Object();
    }
    
    /**
     * The boolean argument is ignored; this overload exists to also open the board, and a failed
     * open leaves the flag false rather than throwing.
     */
    public GPIOMediator(boolean dsEthernetConstructor) throws GPIOException, IOException
    {
        this();
        
        this.__ProductId = DISKSENSE_GPIO_PRODUCT_ID;
        this.Initialize();
    }

    /**
     * Returns 0 on success, as Initialize() treats any other value as failure.
     */
    protected final native int Initialize(int gpioProductId, int gpioVendorId);
    protected native void Close(int gpioProductId);
    
    protected native int BulkWrite(int gpioProductId, int endPoint, byte[] bytes, int size, int timeOut);
    /**
     * Returns a packed array (data length, data, result code) that GetResults unpacks.
     */
    protected native byte[] BulkRead(int gpioProductId, int endPoint, byte[] bytes, int size, int timeOut);    
    
    /**
     * Used by the constructor, by writes that find the board closed, and by the reload after
     * repeated write errors.
     */
    private void Initialize()
    {
        int result = Initialize(DISKSENSE_GPIO_PRODUCT_ID, DISKSENSE_GPIO_VENDOR_ID);
        this.__IsInitialized = (result == 0);
        this.__IsInitializationErrorLogged = false;
    }
    
    private byte[] CreateGetFeatureCommand(byte featureId)
    {
        byte[] command = new byte[FEATURE_COMMAND_SIZE];
        
        this.UpdateCommandFields(command, featureId);
        
        return command;
    }

    /**
     * Polls with a short sleep until the client flag is clear, then raises the server flag; it has
     * no timeout, and callers lower the flag in finally.
     */
    private void EnableServerOperationPerforming()
    {
        while (this.__IsClientOperationPerforming)
        {
            Helper.ThreadSleep(0, 100 * 1000);
        }
        
        this.SetServerOperationPerforming(true);
    }
    
    /**
     * Bytes 6 to 15 are zeroed because a reused buffer still holds the previous reply; index 2 is
     * never written and stays as it was.
     */
    private void UpdateCommandFields(byte[] command, byte featureId)
    {
        command[0] = GPIO_FIRST_SIGN;
        command[1] = GPIO_SECOND_SIGN;
        command[3] = (byte)0x01;
        command[4] = GET_FEATURE_COMMAND;
        command[5] = featureId;

        for (int i = 6; i < FEATURE_COMMAND_SIZE; i++)
        {
            command[i] = 0;
        }
    }

    /**
     * Reads a 4-byte length N, copies N bytes from offset 4 into bytes, skips them, then reads the
     * trailing 4-byte code. For N = 16, data is 4..19 and the code 20..23. bytes must hold at
     * least N bytes, or arraycopy throws.
     */
    private int GetResults(byte[] jniResult, byte[] bytes)
    {
        int result;
        
        synchronized (this.__Formatter)
        {
            // jniResult: маалыматтын узундугу (4 байт), маалымат, андан кийин натыйжа коду
            int arraySize = this.__Formatter.TakeIntegerBytes(jniResult);
            System.arraycopy(jniResult, 4, bytes, 0, arraySize);

            this.__Formatter.IncreaseDeserializationCursor(arraySize);

            result = this.__Formatter.TakeIntegerBytes(jniResult);
            
            // Resets the cursor so the next parse starts at offset 0 again.
            this.__Formatter.Reinitialize();
        }
        
        return result;
    }    
    
    /**
     * The first call from a thread creates and stores a buffer; later calls rewrite its header.
     * Because the read overwrites the buffer with the reply, per-thread buffers keep concurrent
     * callers from sharing one array.
     */
    private byte[] GetFeatureCommand(byte featureId, Hashtable<Thread, byte[]> ThreadToCommandMap)
    {
        Thread currentThread = Thread.currentThread();
        byte[] result = ThreadToCommandMap.get(currentThread);
        if (result == null)
        {
            result = CreateGetFeatureCommand(featureId);
            ThreadToCommandMap.put(currentThread, result);
        }
        else
        {
            UpdateCommandFields(result, featureId);
        }
        
        return result;
    }   
    
    private byte[] GetButtonStatusCommand()
    {
        return GetFeatureCommand(BUTTON_FEATURE, GPIOMediator.__ThreadToGetButtonStatusCommandMap);
    }
    
    private byte[] GetSourcePowerCommand()
    {
        return GetFeatureCommand(POWER_FEATURE, GPIOMediator.__ThreadToSourcePowerCommandMap);
    }
    
    private byte[] GetTargetPowerCommand()
    {
        return GetFeatureCommand(POWER2_FEATURE, GPIOMediator.__ThreadToTargetPowerCommandMap);
    } 

    /**
     * Builds a fresh set-feature command with the value at index 6. It skips the server-flag wait,
     * and the write and read results are ignored.
     */
    protected void SetFeature(byte featureCode, byte value)
    {
        byte[] command = new byte[FEATURE_COMMAND_SIZE];
        command[0] = GPIO_FIRST_SIGN;
        command[1] = GPIO_SECOND_SIGN;
        command[3] = (byte)0x01;
        command[4] = SET_FEATURE_COMMAND; //command
        command[5] = featureCode;
        command[6] = value;
        PerformUsbCommand(command);
    }
    
    /**
     * The read still runs after a failed write. If the board was closed, the write's Initialize()
     * may have opened it, so the read can succeed while the write returned -1.
     */
    protected void PerformUsbCommand(byte[] command)
    {
        this.UsbBulkWrite(DISKSENSE_GPIO_PRODUCT_ID, WRITE_ENDPOINT_1, command, FEATURE_COMMAND_SIZE, DEFAULT_GPIO_TIMEOUT);
        this.UsbBulkRead(DISKSENSE_GPIO_PRODUCT_ID, READ_ENDPOINT_1, command, FEATURE_COMMAND_SIZE, DEFAULT_GPIO_TIMEOUT); 
    }
    
    /**
     * Returns the thread's cached buffer holding the reply, whose index 6 carries button bits. The
     * server flag is cleared even if the read throws.
     */
    protected byte[] GetButtonStatus()
    {
        byte[] command = GetButtonStatusCommand();
                
        try
        {
            this.EnableServerOperationPerforming();
            
            this.UsbBulkWrite(DISKSENSE_GPIO_PRODUCT_ID, WRITE_ENDPOINT_1, command, FEATURE_COMMAND_SIZE, DEFAULT_GPIO_TIMEOUT);
            this.UsbBulkRead(DISKSENSE_GPIO_PRODUCT_ID, READ_ENDPOINT_1, command, FEATURE_COMMAND_SIZE, DEFAULT_GPIO_TIMEOUT);        
        }
        finally        
        {
            SetServerOperationPerforming(false);
        }
        
        return command;
    }

    /**
     * Double-checked lazy creation. If the constructor throws GPIOException or IOException, it is
     * logged and null is returned, and a later call tries again.
     */
    public static GPIOMediator Instance()
    {
        if (GPIOMediator.__Instance == null)
        {
            synchronized (GPIOMediator.__InstanceLock)
            {
                if (GPIOMediator.__Instance == null)
                {
                    try
                    {
                        GPIOMediator.__Instance = new GPIOMediator(true);
                    }
                    catch (GPIOException ex)
                    {
                        TalvodorLogger.WriteCritical(ex);
                    }
                    catch (IOException ex)
                    {
                        TalvodorLogger.WriteCritical(ex);
                    }
                }
            }
        }
        
        return GPIOMediator.__Instance;
    }

    /**
     * When the board is closed it logs once, tries Initialize() and returns -1, even if that retry
     * succeeded. Example: results -1, -1, -1 raise the counter to 1, 2, 3, and at 3 the board is
     * reloaded and the counter reset.
     */
    public final int UsbBulkWrite(int gpioProductId, int endPoint, byte[] bytes, int size, int timeOut)
    {
        synchronized (this.__OperationLock)
        {
            if (bytes == null)
            {
                throw new IllegalArgumentException("bytes");
            }
            
            if (!this.__IsInitialized)
            {
                if (!this.__IsInitializationErrorLogged)
                {
                    TalvodorLogger.WriteCritical("Unable to do GPIO writing. GPIO is not initialized");
                    this.__IsInitializationErrorLogged = true;
                }
                
                this.Initialize();
                return -1;
            }
            
            int result = BulkWrite(gpioProductId, endPoint, bytes, size, timeOut);
            if (result < 0)
            {
                this.__ConsecutiveErrors++; 
                if (this.__ConsecutiveErrors > MAX_CONSECUTIVE_ERROR_COUNT)
                {
                    TalvodorLogger.WriteWarning("Reloading GPIO...");
                    this.Initialize();
                    this.__ConsecutiveErrors = 0;
                }
            }
            
            return result;
        }
    }
    
    /**
     * Unlike a write it never retries initialization: a closed board or a null native result
     * throws UnsupportedOperationException. It returns the board's result code from GetResults.
     */
    public final int UsbBulkRead(int gpioProductId, int endPoint, byte[] bytes, int size, int timeOut)
    {
        synchronized (this.__OperationLock)
        {
            if (bytes == null)
            {
                throw new IllegalArgumentException("bytes");
            }
            
            if (!this.__IsInitialized)
            {
                throw new UnsupportedOperationException("Unable to do GPIO reading. GPIO is not initialized");
            }
        
            byte[] jniResult = BulkRead(gpioProductId, endPoint, bytes, size, timeOut);
            if (jniResult == null) throw new UnsupportedOperationException("UsbBulkRead(): jniResult == null");            

            return this.GetResults(jniResult, bytes);
        }
    }

    /**
     * command.length equals FEATURE_COMMAND_SIZE here; index 6 carries 1 for ready and 0
     * otherwise.
     */
    public void SetUnitReady(boolean isReady)
    {
        byte[] command = new byte[FEATURE_COMMAND_SIZE];
        command[0] = GPIO_FIRST_SIGN;
        command[1] = GPIO_SECOND_SIGN;
        command[3] = (byte)0x01;
        command[4] = SET_FEATURE_COMMAND; //command
        command[5] = UNIT_READY_FEATURE;
        command[6] = (byte)(isReady ? 1 : 0);

        try
        {
            this.EnableServerOperationPerforming();

            this.UsbBulkWrite(DISKSENSE_GPIO_PRODUCT_ID, WRITE_ENDPOINT_1, command, command.length,
                DEFAULT_GPIO_TIMEOUT);
            this.UsbBulkRead(DISKSENSE_GPIO_PRODUCT_ID, READ_ENDPOINT_1, command, command.length,
                DEFAULT_GPIO_TIMEOUT);
        }
        finally
        {
            SetServerOperationPerforming(false);
        }
    }

    /**
     * True only when the reply's byte 6 is exactly 1; any other value, including a stale zero
     * after a failed transfer, gives false.
     */
    public boolean SourceDevicePower()
    {
        byte[] command = GetSourcePowerCommand();
                
        try
        {
            this.EnableServerOperationPerforming();
            
            this.UsbBulkWrite(DISKSENSE_GPIO_PRODUCT_ID, WRITE_ENDPOINT_1, command, FEATURE_COMMAND_SIZE, DEFAULT_GPIO_TIMEOUT);
            this.UsbBulkRead(DISKSENSE_GPIO_PRODUCT_ID, READ_ENDPOINT_1, command, FEATURE_COMMAND_SIZE, DEFAULT_GPIO_TIMEOUT);        
        }
        finally        
        {
            SetServerOperationPerforming(false);
        }
        
        return (command[6] == 1);        
    }
    
    public boolean TargetDevicePower()
    {
        byte[] command = GetTargetPowerCommand();
                
        try
        {
            this.EnableServerOperationPerforming();
            
            this.UsbBulkWrite(DISKSENSE_GPIO_PRODUCT_ID, WRITE_ENDPOINT_1, command, FEATURE_COMMAND_SIZE, DEFAULT_GPIO_TIMEOUT);
            this.UsbBulkRead(DISKSENSE_GPIO_PRODUCT_ID, READ_ENDPOINT_1, command, FEATURE_COMMAND_SIZE, DEFAULT_GPIO_TIMEOUT);        
        }
        finally        
        {
            SetServerOperationPerforming(false);
        }
        
        return (command[6] == 1);
    }
    
    public final boolean IsClientOperationPerforming()
    {
        return __IsClientOperationPerforming;
    }    

    /**
     * While true, status reads and SetUnitReady block in EnableServerOperationPerforming.
     */
    public final void SetClientOperationPerforming(boolean value)
    {
       __IsClientOperationPerforming = value;
    }

    public final boolean IsServerOperationPerforming()
    {
        return __IsServerOperationPerforming;
    }
    
    /**
     * Raised by EnableServerOperationPerforming and lowered in the finally blocks around each
     * server round trip.
     */
    public final void SetServerOperationPerforming(boolean value)
    {
       __IsServerOperationPerforming = value;
    }

    /**
     * Bit 0 of byte 6 is power-on, bit 1 power-off, bit 2 cancel; each of these checks makes its
     * own USB round trip, so checking all three takes three separate samples.
     */
    public boolean PowerOnPressed()
    {
        byte[] command = GetButtonStatus();
        return (command[6] & 0x01) == 0x01;
    }
    
    public boolean PowerOffPressed()
    {
        byte[] command = GetButtonStatus();
        return (command[6] & 0x02) == 0x02;
    }
    
    public boolean CancelPressed()
    {
        byte[] command = GetButtonStatus();
        return (command[6] & 0x04) == 0x04;
    }
    
    public void Stop()
    {
        this.Close(DISKSENSE_GPIO_PRODUCT_ID);
    }

    public boolean IsInitialized()
    {
        return this.__IsInitialized;
    }
    
    /**
     * Sends 1 or 0 through SetFeature without waiting on the client flag.
     */
    public void SetSourceDevicePower(boolean value)
    {
        this.SetFeature(POWER_FEATURE, value ? (byte)0x01 : 0);
    }
    
    public void SetTargetDevicePower(boolean value)
    {
        this.SetFeature(POWER2_FEATURE, value ? (byte)0x01 : 0);
    }
    
    public final Object ServerClientOperationLock()
    {
        return __ServerClientOperationLock;
    }
}
