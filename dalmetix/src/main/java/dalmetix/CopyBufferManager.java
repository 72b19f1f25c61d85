/*
 * Keeps a pool of four copy buffers of one size, made up front, and lends them to callers.
 * Allocate polls for a buffer in the Free state and claims it under a lock on the buffer array,
 * retrying every 2 ms until a time limit. Free and FreeAll return buffers to the pool under the
 * same lock.
 */
package dalmetix;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.CopyBufferAllocationException;
import talvodor.Common.Helper;

public class CopyBufferManager
{
  private static final int BUFFER_COUNT = 4;

  /**
   * The array is also the lock object for claiming and releasing, so finding a free buffer and
   * marking it allocated happen as one step.
   */
  private final CopyBuffer[] __Buffers = new CopyBuffer[BUFFER_COUNT];



 public CopyBufferManager(int copyBufferSize)
  {
    for (int i = 0; i < __Buffers.length; i++) __Buffers[i] = new CopyBuffer(copyBufferSize);
  }

  private void WriteToLog(CopyBuffer[] buffers)
  {
    String text = "";
    for (CopyBuffer copyBuffer : buffers)
      if (!copyBuffer.IsFree())
        text += copyBuffer.hashCode() + ", ";
  }

  /**
   * Returns only once a buffer is claimed; iteration counts attempts 0 through 500 and the check
   * fires at 501, so up to 501 searches with 2 ms sleeps between them run before
   * CopyBufferAllocationException is thrown.
   */
  private CopyBuffer Allocate(CopyBufferState state, int allocationCount) throws CopyBufferAllocationException
  {
    CopyBuffer result = null;
    int iteration = 0;
    int maxIterationCount = 500; // 500*2ms=1s

    while (result == null)
    {
      if (iteration > maxIterationCount) throw new CopyBufferAllocationException("CopyBuffer allocation timeout: " + Thread.currentThread().getName());

      // Search and claim share one lock so two threads cannot take the same free buffer.
      synchronized (__Buffers)
      {
        result = SearchBuffer(CopyBufferState.Free);
        if (result != null)
        {
          result.Allocate(allocationCount);
        }
      }

      if (result == null)
        Helper.ThreadSleep(2);
      iteration++;
    }
    return result;
  }

  private CopyBuffer SearchBuffer(CopyBufferState state)
  {
    for (CopyBuffer copyBuffer : __Buffers)
      if (copyBuffer.State().equals(state))
        return copyBuffer;
    return null;
  }

  private void SleepABit()
  {
    try
    {
      Thread.sleep(2);
    }
    catch (InterruptedException ex)
    {
      TalvodorLogger.WriteError(ex);
    }
  }

  public CopyBuffer Allocate() throws CopyBufferAllocationException
  {
    return Allocate(CopyBufferState.Allocated, 1);
  }

  public CopyBuffer Allocate(int allocationCount) throws CopyBufferAllocationException
  {
    return Allocate(CopyBufferState.Allocated, allocationCount);
  }

  /**
   * Only a buffer held in this pool is freed; an unknown buffer is ignored and null is rejected.
   */
  public void Free(CopyBuffer buffer)
  {
    if (buffer == null) throw new IllegalArgumentException("buffer");

    synchronized (__Buffers)
    {
      for (CopyBuffer copyBuffer : __Buffers)
        if (copyBuffer.equals(buffer))
        {
          buffer.Free();
          break;
        }
    }
  }

  public void FreeAll()
  {
    synchronized (__Buffers)
    {
      // Free is repeated until the buffer reports itself free, not called just once.
      for (CopyBuffer copyBuffer : __Buffers) while (!copyBuffer.IsFree()) copyBuffer.Free();
    }
    TalvodorLogger.WriteInfo("All copy buffers have been made FREE");
  }

  public String GetBuffersState()
  {
    String result = "";
    for (CopyBuffer copyBuffer : __Buffers)
      result += copyBuffer.State().name() + "  ";
    return result;
  }

  public boolean IsAnyBufferAllocated()
  {
    boolean result = false;

    for (CopyBuffer copyBuffer : __Buffers)
      if (copyBuffer.State().equals(CopyBufferState.Allocated))
      {
        result = true;
        break;
      }
    return result;
  }

  public void SetByteArrayTypeToAll()
  {
    synchronized (__Buffers)
    {
      for (CopyBuffer copyBuffer : __Buffers)
      {
        copyBuffer.SetByteArrayType();
      }
    }
  }
}
