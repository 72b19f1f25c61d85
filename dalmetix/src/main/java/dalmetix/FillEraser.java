/*
 * Runs on its own thread to overwrite sectors from start LBA to end LBA inclusive with either a
 * fixed pattern or each sector's LBA number, up to 4096 sectors per SCSI write. Each block's
 * result, with its write time in milliseconds, goes into a map keyed by the block's first LBA,
 * which another thread drains through the take-out methods. The writer waits while 1000 results
 * are pending and stops after 40 s with no take-out.
 */
package dalmetix;

import dalmetix.Commands.ScsiWriteSectorsCommand;
import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.FillType;
import dalmetix.Enums.SCSIResult;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.CommonConstants;
import talvodor.Common.CopyBufferAllocationException;
import talvodor.Common.Helper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Hashtable;

public class FillEraser extends Thread
{
  private static final int BLOCK_SIZE = 4096;
  private static final long SKIP_SECTORS_DIVIDER = 2000;
  private static final int WRITE_TIMEOUT = 20000; //msec
  private static final int FILL_OR_ERASE_BUFFER_SIZE = 640 * 1024;
  private static final int ERASE_TAKEOUT_TIMEOUT = 40000; //msec
  private static final int ERASE_TAKEOUT_MAX_RESULT_COUNT = 1000;

  private final long __StartLBA;
  private final long __EndLBA;
  private final FillType __Type;
  private final String __Pattern;
  private final ATADisk __Disk;

  private boolean __Stopped;
  /**
   * Pending results keyed by each block's first LBA; it is also the lock for multi-step access.
   */
  private final Hashtable<Long, SCSIResultWithData> __LBAToResultMap;
  private long __LastTakeOutTime;

  private final PatternBuffer __FillOrEraseBuffer;

  /**
   * The thread is a daemon, so it does not keep the JVM alive, and runs at priority 9
   * (NORM_PRIORITY 5 plus 4).
   */
  public FillEraser(ATADisk disk, long startLBA, long endLBA, FillType type, String pattern)
  {
    super("FillEraser");
    if (endLBA < startLBA)
      throw new IllegalArgumentException("FillEraser: endLBA < startLBA");
    if (type == null)
      throw new IllegalArgumentException("type");
    if (disk == null)
      throw new IllegalArgumentException("disk");

    __Disk = disk;
    __StartLBA = startLBA;
    __EndLBA = endLBA;
    __Type = type;
    __Pattern = pattern;
    __Stopped = false;
    __LBAToResultMap = new Hashtable<Long, SCSIResultWithData>();
    __FillOrEraseBuffer = new PatternBuffer(FILL_OR_ERASE_BUFFER_SIZE);
    setDaemon(true);
    setPriority(NORM_PRIORITY + 4);
  }

  /**
   * Waits in 1 ms steps while 1000 or more results are pending; if nothing has been taken out for
   * 40 s it calls Stop, which also ends the wait, so the result is still stored.
   */
  private void PutResultToCache(long currentLBA, SCSIResultWithData res)
  {
    while (__LBAToResultMap.size() >= ERASE_TAKEOUT_MAX_RESULT_COUNT && !__Stopped)
    {
      Helper.ThreadSleep(1);
      // nobody has taken out results for too long
      if ((System.nanoTime() - __LastTakeOutTime) / CommonConstants.NANOSECS_IN_MS >= ERASE_TAKEOUT_TIMEOUT) Stop();
    }
    synchronized (__LBAToResultMap)
    {
      __LBAToResultMap.put(currentLBA, res);
    }
  }

  private boolean IsEndReached(long currentLBA)
  {
    return (currentLBA > __EndLBA);
  }

  /**
   * Sectors left up to and including end LBA, capped at 4096; e.g. at 8192 with end 9999 it gives
   * 9999 - 8192 + 1 = 1808.
   */
  private int CalculateBlockSize(long currentLBA)
  {
    long lbaDifference = __EndLBA - currentLBA + 1;
    int size = (int) ((lbaDifference < BLOCK_SIZE) ? lbaDifference : BLOCK_SIZE);
    return size;
  }

  private void FillByteBufferWithLBANumber(CopyBuffer copyBuffer, long LBA, int LBCount, int bytesPerLB)
  {
    ByteBuffer byteBuffer = copyBuffer.ByteBuffer();
    byte[] byteData = new byte[Constants.STANDARD_SECTOR_SIZE];
    int sectorNumber = 0;
    for (int i=0; i < LBCount; i++)
    {
      sectorNumber = bytesPerLB * i;
      Long currentLBA = new Long(LBA+i);
      String stringLBA = currentLBA.toString();
      stringLBA.getBytes(0, stringLBA.length(), byteData, 0);
      byteBuffer.position(i*Constants.STANDARD_SECTOR_SIZE);
      byteBuffer.put(byteData);
      sectorNumber++;
    }
  }

  /**
   * Puts each sector's decimal LBA at the start of its slot; byteData is sized for the longest
   * number in the block and reused for every sector.
   */
  private void FillByteBufferWithLBANumberOnly(CopyBuffer copyBuffer, long LBA, int LBCount)
  {
    ByteBuffer byteBuffer = copyBuffer.ByteBuffer();
    int maxBytesCount = Helper.CalculateNumberCount(LBA + LBCount);
    byte[] byteData = new byte[maxBytesCount];
    for (int i = 0; i < LBCount; i++)
    {
      byte lastByte = (byte)(LBA % 10);
      // The first sector and any LBA ending in 0 need a full conversion because a carry changes
      // earlier digits: 129 to 130 is rebuilt, while 130 to 131 only bumps the last character.
      if ((i == 0) || (lastByte == 0))
      {
        Helper.ConvertLongToStringBytes(LBA, byteData);
      }
      else
      {
        // only the last digit changes, so bump it in place
        int bytesCount = Helper.CalculateNumberCount(LBA);
        byteData[bytesCount - 1]++;
      }
      byteBuffer.position(i * Constants.STANDARD_SECTOR_SIZE);
      byteBuffer.put(byteData, 0, byteData.length);
      LBA++;
    }

  }

  private void Execute(ATADeviceLocation location) throws CopyBufferAllocationException
  {
    long currentLBA = __StartLBA;
    int blockSize = CalculateBlockSize(currentLBA);
    BlockOfSectors block = new BlockOfSectors(currentLBA, blockSize);
    __LBAToResultMap.clear();
    __LastTakeOutTime = System.nanoTime();
    boolean isDiskHangUp = false;

    __Disk.SetByteBufferUsageMode();
    __FillOrEraseBuffer.SetPatternType(__Type, __Pattern);
    // Pattern content does not depend on the LBA, so it is written into the buffer once here; only
    // LBANumber is refreshed for each block inside the loop.
    if (__Type == FillType.Pattern)
      Helper.FillCopyBufferWithPattern(__FillOrEraseBuffer.Buffer(), block, Constants.STANDARD_SECTOR_SIZE, FillType.Pattern, __Pattern);
    else
      FillByteBufferWithLBANumber(__FillOrEraseBuffer.Buffer(), block.LBA(), (int)block.LBCount(), Constants.STANDARD_SECTOR_SIZE);

    try
    {
      do
      {
        if (IsEndReached(currentLBA)) break;
        if (__Stopped) break;

        long startTime = System.currentTimeMillis();

        if (__Type == FillType.LBANumber)
          FillByteBufferWithLBANumberOnly(__FillOrEraseBuffer.Buffer(), currentLBA, blockSize);

        if (__Stopped) break;
        ScsiWriteSectorsCommand command = new ScsiWriteSectorsCommand(__Disk, __FillOrEraseBuffer.Buffer(), (byte) 0, currentLBA, blockSize, (byte)0, Constants.STANDARD_SECTOR_SIZE);
        __Disk.SetWritingMode(true);
        command.run();
        __Disk.SetWritingMode(false);
        SCSIResultWithData res = (SCSIResultWithData) command.Result();

        // Time for the whole step, fill included, in milliseconds, carried as the integer
        // subresult.
        int operationTime = (int) (System.currentTimeMillis() - startTime);
        res.SetIntegerSubresult(operationTime);

        PutResultToCache(currentLBA, res);

        if (__Stopped) break;
        currentLBA += blockSize;
        blockSize = CalculateBlockSize(currentLBA);
        block = new BlockOfSectors(currentLBA, blockSize);
        // Same 40 s take-out check as in PutResultToCache, made after every block so a vanished
        // consumer ends the run even when the map is not full.
        long currentTakeOutTime = System.nanoTime();
        int time = (int)((currentTakeOutTime - __LastTakeOutTime) / CommonConstants.NANOSECS_IN_MS);
        // nobody has taken out results for too long
        if (time >= ERASE_TAKEOUT_TIMEOUT)
        {
          isDiskHangUp = true;
          break;
        }
      } while (true);
      if (isDiskHangUp)
      {
        Stop();
      }
    }
    finally
    {
      __Disk.SetWritingMode(false);
      __Disk.ClearByteBufferUsageMode();
      // Result one past end LBA tells the consumer the writer has finished, stored whether the
      // loop ends normally, by stop or by an exception inside the try.
      PutResultToCache(__EndLBA + 1, new SCSIResultWithData(SCSIResult.scsiOk, 0));
    }
  }

  /**
   * Any exception from Execute, such as a buffer allocation failure, is logged and ends the
   * thread.
   */
  public void  run()
  {
    try
    {
      ATADeviceLocation location = __Disk.Location();
      Execute(location);
    }
    catch (Exception e)
    {
      TalvodorLogger.WriteError(e);
    }
  }

  /**
   * Only sets the flag; the writer sees it at its next check and finishes the current command
   * first.
   */
  public void Stop()
  {
    __Stopped = true;
  }

  /**
   * Refreshes the take-out time even when nothing is found, so polling alone keeps the writer from
   * timing out; returns null if no result exists for that LBA, otherwise removes it.
   */
  public SCSIResultWithData TakeOutResult(long LBA)
  {
    __LastTakeOutTime = System.nanoTime();
    SCSIResultWithData result = __LBAToResultMap.get(LBA);
    if (result != null)
    {
      __LBAToResultMap.remove(LBA);
    }
    return result;
  }

  /**
   * Returns at most 1000 results per call, in Hashtable key order rather than LBA order; each is
   * stamped with its LBA through SetLongResult because the map key is not returned.
   */
  public SCSIResultWithData[] TakeOutAllResults()
  {
    __LastTakeOutTime = System.nanoTime();
    ArrayList<SCSIResultWithData> result;
    int currentResultCount = 0;
    synchronized (__LBAToResultMap)
    {
      Object[] LBAs = __LBAToResultMap.keySet().toArray();
      result = new ArrayList<SCSIResultWithData>(LBAs.length);
      for (int i=0; i < LBAs.length; i++)
      {
        Long LBA = (Long)LBAs[i];
        SCSIResultWithData scsiRes = __LBAToResultMap.get(LBA);
        scsiRes.SetLongResult(LBA);
        result.add(scsiRes);
        currentResultCount++;
        __LBAToResultMap.remove(LBA);
        if (currentResultCount >= ERASE_TAKEOUT_MAX_RESULT_COUNT)
          break;
      }
    }
    return Helper.ConvertToArray(result, SCSIResultWithData.class);
  }
}
