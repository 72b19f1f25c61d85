/*
 * Wraps a native USB library as a lazily created singleton: loading the class adds the working
 * directory to the library path and loads the native library, and each wrapper forwards to a
 * native call with the fixed product ID. One lock serialises the wrapped native calls, so bulk and
 * control transfers from all threads run one at a time. Byte-array reads come back as a packed
 * array that GetResults unpacks into the caller's buffer and a status code, while ByteBuffer
 * variants return an int directly. Control and reset wrappers reduce results to success flags;
 * bulk wrappers return the raw native result.
 */
package dalmetix.IDEBridge;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.Helper;
import talvodor.Communication.BinaryDataFormatter;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class USB {
    /**
     * Timeout for every control transfer; bulk transfers take the caller's timeout instead.
     */
    private static final int TIMEOUT = 500;
    /**
     * Endpoint addresses: 0x86 is IN endpoint 6 (bit 7 set for device-to-host), 0x02 is OUT
     * endpoint 2.
     */
    public static final int READ_ENDPOINT = 0x86;
    public static final int WRITE_ENDPOINT = 0x02;

    protected static USB __Instance;
    /**
     * Guards singleton creation and also serialises each wrapped native call below.
     */
    protected static final Object __InstanceLock = new Object();

    static protected final String C_LIBRARY_NAME = "IDEBridge";
    protected final BinaryDataFormatter __Formatter = new BinaryDataFormatter();
    protected final int __ProductId;

    static {
        String currDir = new File(".").getAbsolutePath();
        // A failure to add the directory is only logged; loadLibrary then throws
        // UnsatisfiedLinkError if the library cannot be found, which fails initialisation of this
        // class.
        try {
            Helper.AddLibraryDirectory(currDir);
        } catch (IOException e) {
            TalvodorLogger.WriteError("USB static code: " + e.toString());
        }
        System.loadLibrary(C_LIBRARY_NAME);

    }

    /**
     * Instances come only from Instance() and are always bound to the bridge product ID.
     */
    private USB() {
        __ProductId = MSCBOTDevice.IDE_BRIDGE_PRODUCT_ID;
    }


    protected final native int Initialize(int productId, int vendorId);

    protected native void Close(int productId);

    protected native int BulkWrite(int productId, int endPoint, byte[] bytes, int length, int timeOut);

    /**
     * Returns a packed array decoded by GetResults, not a plain count; a null return makes Read
     * throw.
     */
    protected native byte[] BulkRead(int productId, int endPoint, byte[] data, int length, int timeOut);

    protected native int ControlWriteMessage(
            int productId, int requestType, int request, int value, int index, byte[] data, int length, int timeOut);

    protected native byte[] ControlReadMessage(
            int productId, int requestType, int request, int value, int index, byte[] data, int length, int timeOut);

    protected native int Reset(int productId);

    protected native int ResetEndpoint(int productId, int endPoint);

    protected native int GetEndpointStatus(int productId, int endPoint);

    protected native int BulkWriteDirectBuffer(int productId, int endPoint, ByteBuffer buffer, int length, int timeOut);

    protected native int BulkReadDirectBuffer(int productId, int endPoint, ByteBuffer buffer, int length, int timeOut);


    // The native result holds the data size, the data and the status code
    private int GetResults(byte[] jniResult, byte[] data) {
        int result;
        // The formatter keeps a read cursor between calls, so parsing is locked on it and the
        // formatter is reinitialised at the end.
        synchronized (__Formatter) {
            // The size sits at offset 0 and the data starts at offset 4; e.g. size 3 puts data in
            // bytes 4 to 6 and the status after it, and a size larger than data makes arraycopy
            // throw IndexOutOfBoundsException.
            int arraySize = __Formatter.TakeIntegerBytes(jniResult);
            System.arraycopy(jniResult, 4, data, 0, arraySize);
            __Formatter.IncreaseDeserializationCursor(arraySize);

            result = __Formatter.TakeIntegerBytes(jniResult);

            __Formatter.Reinitialize();
        }
        return result;
    }


    /**
     * A non-negative native result counts as success; the same rule holds for USBReset and
     * GetEndpointStatus below.
     */
    boolean USBResetPipe(int endPoint) {
        int result;
        synchronized (__InstanceLock) {
            result = ResetEndpoint(__ProductId, endPoint);
        }
        return result >= 0;
    }

    boolean USBReset() {
        int result;
        synchronized (__InstanceLock) {
            result = Reset(__ProductId);
        }
        return result >= 0;
    }

    boolean GetEndpointStatus(int endPoint) {
        int result;
        synchronized (__InstanceLock) {
            result = GetEndpointStatus(__ProductId, endPoint);
        }
        return result >= 0;
    }

    /**
     * Returns the native result unchanged, which BotCommand treats as an error when negative; a
     * null array throws before any native call.
     */
    int Write(byte[] bytes, int length, int timeOut) {
        if (bytes == null) {
            throw new IllegalArgumentException("bytes");
        }

        int result;
        synchronized (__InstanceLock) {
            result = BulkWrite(__ProductId, WRITE_ENDPOINT, bytes, length, timeOut);
        }
        return result;
    }

    /**
     * The returned int is the status field of the packed native result, which BotCommand uses as
     * the received byte count or a negative error; a null native result throws
     * UnsupportedOperationException.
     */
    int Read(byte[] bytes, int length, int timeOut) {
        if (bytes == null) {
            throw new IllegalArgumentException("bytes");
        }
        int result = -1;

        synchronized (__InstanceLock) {
            final byte[] jniResult = BulkRead(__ProductId, READ_ENDPOINT, bytes, length, timeOut);
            if (jniResult != null) {
                result = GetResults(jniResult, bytes);
            } else {
                throw new UnsupportedOperationException("UsbBulkRead(): jniResult == null");
            }
        }

        return result;
    }

    /**
     * The native return value is the result as is, and this code leaves the buffer's position and
     * limit unchanged.
     */
    int Read(ByteBuffer buffer, int length, int timeOut) {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer");
        }

        int result;
        synchronized (__InstanceLock) {
            result = BulkReadDirectBuffer(__ProductId, READ_ENDPOINT, buffer, length, timeOut);
        }

        return result;
    }

    int Write(ByteBuffer buffer, int length, int timeOut) {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer");
        }

        int result;
        synchronized (__InstanceLock) {
            result = BulkWriteDirectBuffer(__ProductId, WRITE_ENDPOINT, buffer, length, timeOut);
        }

        return result;
    }

    /**
     * Success means a non-negative native result; the timeout is always TIMEOUT.
     */
    boolean ControlWrite(int requestType, int request, int value, int index, byte[] data, int length) {
        if (data == null) {
            throw new IllegalArgumentException("bytes");
        }
        boolean result;
        synchronized (__InstanceLock) {
            final int jniResult = ControlWriteMessage(__ProductId, requestType, request, value, index, data, length, TIMEOUT);
            result = (jniResult >= 0);

        }
        return result;
    }

    /**
     * Unlike ControlWrite, success needs a status above zero, so a status of 0 counts as failure;
     * GetResults copies the reply into data.
     */
    boolean ControlRead(int requestType, int request, int value, int index, byte[] data, int length) {
        if (data == null) {
            throw new IllegalArgumentException("bytes");
        }
        boolean result;
        synchronized (__InstanceLock) {
            int jniResult = -1;
            final byte[] bytes = ControlReadMessage(__ProductId, requestType, request, value, index, data, length, TIMEOUT);
            if (bytes != null) {
                jniResult = GetResults(bytes, data);
            } else {
                throw new UnsupportedOperationException("UsbBulkRead(): jniResult == null");
            }
            result = (jniResult > 0);

        }
        return result;
    }


    /**
     * The second null check under the lock makes threads racing on the first call create one
     * instance.
     */
    public static USB Instance() {
        if (__Instance == null) {
            synchronized (__InstanceLock) {
                if (__Instance == null) {
                    __Instance = new USB();
                }
            }
        }
        return __Instance;
    }
}
