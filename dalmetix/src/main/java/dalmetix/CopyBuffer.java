/*
 * Wraps a reusable transfer buffer that owns both a heap byte array and a direct ByteBuffer of the
 * same capacity, together with the SCSI result that last filled it. A caller marks it in use with
 * Allocate, stores a result and size with one of the Fill methods, and releases it with Free. The
 * type flag set by the Fill methods tells readers whether ByteData or ByteBuffer holds the current
 * data. Free only returns the buffer to the Free state once every allocation has been freed.
 */
package dalmetix;

import java.nio.ByteBuffer;

public class CopyBuffer
{
    /**
     * Both storages are created here at the same size. The buffer starts free and of byte-array
     * type.
     */
    public CopyBuffer(int copyBufferSize)
    {
        if (copyBufferSize <= 0)
        {
            throw new IllegalArgumentException("copyBufferSize <= 0");
        }

        __State = CopyBufferState.Free;
        __ByteData = new byte[copyBufferSize];
        __StaticByteBuffer = ByteBuffer.allocateDirect(copyBufferSize);
        __SCSIResultWithData = null;
        __Type = CopyBufferType.ByteArray;
        __ThreadAllocator = null;
    }

    public byte[] ByteData()
    {
        return __ByteData;
    }

    public ByteBuffer ByteBuffer()
    {
        return __StaticByteBuffer;
    }

    public boolean IsStaticByteBuffer()
    {
        return __Type.equals(CopyBufferType.StaticByteBuffer);
    }

    public int DataSize()
    {
        return __DataSize;
    }

    public final CopyBufferState State()
    {
        return __State;
    }

    public final SCSIResultWithData SCSIResultWithData()
    {
        return __SCSIResultWithData;
    }

    /**
     * Sets the count to 1 and, unlike the counted overload, does not record the allocating thread.
     */
    public void Allocate()
    {
        __State = CopyBufferState.Allocated;
        __AllocationCount = 1;
    }

    /**
     * With a count of N, Free must be called N times before the buffer is free again. The calling
     * thread is recorded for toString.
     */
    public void Allocate(int allocationCount)
    {
        if (allocationCount <= 0)
        {
            throw new IllegalArgumentException("Allocate(): allocationCount <= 0");
        }

        __AllocationCount = allocationCount;

        __State = CopyBufferState.Allocated;

        __ThreadAllocator = Thread.currentThread();
    }

    /**
     * Copies the first dataSize bytes into the internal array. If dataSize is larger than either
     * array, System.arraycopy throws IndexOutOfBoundsException.
     */
    public void FillByteArray(SCSIResultWithData resultWithData, byte[] byteData, int dataSize)
    {
        if (resultWithData == null)
        {
            throw new IllegalArgumentException("resultWithData");
        }
        if (byteData == null)
        {
            throw new IllegalArgumentException("byteData");
        }

        System.arraycopy(byteData, 0, __ByteData, 0, dataSize);

        __Type = CopyBufferType.ByteArray;

        Fill(resultWithData, dataSize);
    }

    /**
     * Copies nothing, so the data is expected to be in ByteData() already.
     */
    public void FillByteArray(SCSIResultWithData resultWithData, int dataSize)
    {
        __Type = CopyBufferType.ByteArray;

        Fill(resultWithData, dataSize);
    }

    public void FillStaticByteBuffer(SCSIResultWithData resultWithData, int dataSize)
    {
        if (resultWithData == null)
        {
            throw new IllegalArgumentException("resultWithData");
        }

        __Type = CopyBufferType.StaticByteBuffer;

        Fill(resultWithData, dataSize);
    }

    /**
     * The last result is kept separately because Free clears the current result, and toString
     * still shows the last one.
     */
    public void Fill(SCSIResultWithData resultWithData, int dataSize)
    {
        __SCSIResultWithData = resultWithData;
        __LastSCSIResultWithData = resultWithData;
        __DataSize = dataSize;
    }

    /**
     * For example, after Allocate(2), the first Free leaves the buffer Allocated with count 1, and
     * the second Free sets it to Free and clears the result.
     */
    public void Free()
    {
        __AllocationCount--;

        if (__AllocationCount <= 0)
        {
            __State = CopyBufferState.Free;
            __SCSIResultWithData = null;
        }
    }

    public boolean IsFree()
    {
        return CopyBufferState.Free.equals(__State);
    }

    public void SetStaticByteBufferType()
    {
        __Type = CopyBufferType.StaticByteBuffer;
    }

    public void SetByteArrayType()
    {
        __Type = CopyBufferType.ByteArray;
    }

    /**
     * Writes the source's remaining bytes starting at position 0 and advances both buffers'
     * positions. It does not change the data size or the stored result. A source with more
     * remaining bytes than the capacity makes put throw BufferOverflowException.
     */
    public void FillByteBuffer(ByteBuffer byteData)
    {
        if (byteData == null)
        {
            throw new IllegalArgumentException("byteData");
        }

        SetStaticByteBufferType();

        __StaticByteBuffer.position(0);
        __StaticByteBuffer.put(byteData);
    }

    public ByteBuffer StaticByteBuffer()
    {
        return __StaticByteBuffer;
    }

    /**
     * Covers the whole capacity of the current storage, in 512-byte sectors starting at 0, and
     * drops any partial sector. For example, 65536 bytes give (0,128).
     */
    public BlockOfSectors CreateBlockOfSectors()
    {
        return IsStaticByteBuffer()?
                new BlockOfSectors(0, __StaticByteBuffer.capacity() / Constants.STANDARD_SECTOR_SIZE):
                new BlockOfSectors(0, __ByteData.length / Constants.STANDARD_SECTOR_SIZE);
    }

    /**
     * Shows the state name, then the allocating thread's name if one was recorded, then the last
     * SCSI result if there is one.
     */
    @Override
    public String toString()
    {
        String state = __State.name();

        state = (__ThreadAllocator == null)? state:state + " - " + __ThreadAllocator.getName();
        state = (__LastSCSIResultWithData == null)? state:state + " - " + __LastSCSIResultWithData.toString();

        return state;
    }

    private CopyBufferState __State;
    private volatile int __AllocationCount;
    private SCSIResultWithData __SCSIResultWithData;
    private SCSIResultWithData __LastSCSIResultWithData;
    private final byte[] __ByteData;
    private int __DataSize;
    private Thread __ThreadAllocator;
    private ByteBuffer __StaticByteBuffer;
    private CopyBufferType __Type;
}
