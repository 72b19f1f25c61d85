/*
 * Runs a disk surface scan on its own thread, issuing read-verify commands over an LBA range of an
 * ATADisk and storing each result in a table keyed by the block's first LBA until a consumer takes
 * it out. run picks the fast sampling walk or the linear/backward walk while holding a class-wide
 * lock, so only one MediaScanner instance scans at a time. A walk ends when it passes the range
 * end, when Stop is called, when the drive status shows a hang, or when no consumer has taken
 * results for the takeout timeout, and it then stores a final marker result. Consumers poll
 * TakeOutResult or TakeOutAllResults, which also refresh the takeout timestamp that keeps the scan
 * running.
 */
package dalmetix;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.ATAResult;
import dalmetix.Enums.MediaScanType;
import dalmetix.Enums.SCSIResult;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.CommonConstants;
import talvodor.Common.Helper;

import java.util.ArrayList;
import java.util.Hashtable;

public class MediaScanner extends Thread
{
    /**
     * Maximum sectors per ReadVerify call and the largest step between block starts.
     */
    private final static int BLOCK_SIZE = 2048;
    /**
     * In fast mode the jump between sampled groups is the sector count divided by this; for
     * example, 4,000,000 sectors gives 2000-sector jumps.
     */
    private final static long SKIP_SECTORS_DIVIDER = 2000;
    private final static int VERIFY_TIMEOUT = 40000;
    /**
     * Milliseconds without any takeout after which scanning stops.
     */
    private final static int MEDIA_SCAN_TAKEOUT_TIMEOUT = 40000;
    /**
     * Cache size at which the scanner waits for consumers; also the most results one
     * TakeOutAllResults call returns.
     */
    private final static int MEDIA_SCAN_TAKEOUT_MAX_RESULT_COUNT = 1000;
    private final static Object __StaticClassLock = new Object();
    
    private final long __StartLBA;
    private final long __EndLBA;    
    private final MediaScanType __Type;
    private final ATADisk __Disk;
    private boolean __Stopped;
    /**
     * Keys are block start LBAs; the final marker uses the stop LBA or __EndLBA + 1.
     */
    private final Hashtable<Long, ATAResultWithData> __LBAToVerifyResultMap;
    /**
     * System.nanoTime stamp, reset at scan start and on every takeout.
     */
    private long __LastTakeOutTime;
    
    public MediaScanner(ATADisk disk, long startLBA, long endLBA, MediaScanType type) {
        super("MediaScanner");
        
        // Equal start and end is allowed and scans a single-LBA range.
        if (endLBA < startLBA) throw new IllegalArgumentException("MediaScanner: endLBA < startLBA");
        if (type == null) throw new IllegalArgumentException("type");
        if (disk == null) throw new IllegalArgumentException("disk");
        
        __Disk = disk;
        __StartLBA = startLBA;
        __EndLBA = endLBA;
        __Type = type;
        __Stopped = false;
        __LBAToVerifyResultMap = new Hashtable<Long, ATAResultWithData>();
    }
    
    /**
     * Polls every 1 ms while the cache is full; after 40 s without a takeout, Stop clears the
     * cache, which ends the wait, and the result is still stored.
     */
    private void PutResultToCache(long currentLBA, ATAResultWithData res) {
        while (__LBAToVerifyResultMap.size() >= MediaScanner.MEDIA_SCAN_TAKEOUT_MAX_RESULT_COUNT)
        {
            // Ждем, пока вынесут результаты
            Helper.ThreadSleep(1);
            // Если результаты не забирали дольше таймаута, прекращаем сканирование
            if ((System.nanoTime() - __LastTakeOutTime) / CommonConstants.NANOSECS_IN_MS >= MEDIA_SCAN_TAKEOUT_TIMEOUT) Stop();
        }
        
        // Locks the map so the put cannot interleave with the iterate-and-remove block in
        // TakeOutAllResults.
        synchronized(__LBAToVerifyResultMap)
        {
            __LBAToVerifyResultMap.put(currentLBA, res);
        }        
    }
    
    // Достигнул ли конца процесс сканирования
    private boolean IsEndReached(long currentLBA) {
        // !!! Важно добавить проверку, а вдруг указан 0-й сектор,
        // нужно не делать вывод, что дошли до конца...
        
        boolean result;
        
        // Linear and Fast walk upward, so they end once past __EndLBA; Backward walks downward and
        // ends below __StartLBA.
        if (__Type == MediaScanType.Linear || __Type == MediaScanType.Fast)
            result = (currentLBA > __EndLBA);
        else if (__Type == MediaScanType.Backward)
            result = (currentLBA < __StartLBA);
        else {
            // Неизвестный тип сканирования
            throw new UnsupportedOperationException("MediaScanType: " + __Type); 
        }
        
        return result;
    }
    
    /**
     * Returns the signed distance to lastLBA, clamped to BLOCK_SIZE and negated for Backward; for
     * example, Linear from 1000 to 2500 gives 1500, from 0 to 10000 gives 2048, Backward from 5000
     * to 0 gives -2048, and the result is 0 once currentLBA equals lastLBA.
     */
    private long CalculateVerifiedBlockChange(long currentLBA, long lastLBA) {
        long lbaDifference = (__Type.equals(MediaScanType.Backward)) ? (currentLBA - lastLBA) : (lastLBA - currentLBA);
        long size = (lbaDifference < BLOCK_SIZE) ? lbaDifference : BLOCK_SIZE;
        
        long result = __Type.equals(MediaScanType.Backward) ? -size : size;
        
        return result;
    }
    
    /**
     * ataOk maps to scsiOk, ataERR to scsiError, and every other ATAResult to scsiTimeout, all
     * with 0 bytes processed and the ATA integer result as the long result.
     */
    private SCSIResultWithData ConvertATAResultToSCSIResult(ATAResultWithData ataResult) {
        SCSIResultWithData result; 
        switch(ataResult.AtaResult()) {
            case ataOk: result = new SCSIResultWithData(SCSIResult.scsiOk, 0); break;
            case ataERR: result = new SCSIResultWithData(SCSIResult.scsiError, 0); break;
            // или aremNoResponse ?
            default: result = new SCSIResultWithData(SCSIResult.scsiTimeout, 0);
        }
        
        result.SetLongResult(ataResult.IntegerResult());
        
        return result;
    }
    
    private void ScanLinearOrBackward(final ATADeviceLocation location) {
        // Backward starts at __EndLBA and heads toward __StartLBA.
        long currentLBA = (__Type.equals(MediaScanType.Backward) ? __EndLBA : __StartLBA);
        final long lastLBA = (__Type.equals(MediaScanType.Backward) ? __StartLBA : __EndLBA);
                
        long verifyChange = CalculateVerifiedBlockChange(currentLBA, lastLBA);
        // Исключаю обращение на неизвестный сектор,
        // верификация такого, естественно, вернет ошбку.
        if (__Type.equals(MediaScanType.Backward)) {
            // Moves to the start of the first block so it ends at __EndLBA; for the range
            // 0..10000, the step is -2048, giving 7952 and then 7953 after the +1, so 2048 sectors
            // cover 7953..10000.
            currentLBA += verifyChange;

            // Поскольку секторы с номерами меньше 2048 в обратном порядке они
            // изменяют не на 2048, а на 2047 (1-2048 = -2047)
            if (currentLBA > BLOCK_SIZE - 1 && Math.abs(verifyChange) == BLOCK_SIZE) {
                currentLBA += 1;
            }
        }
        
        // The takeout timeout counts from the start of the scan.
        __LastTakeOutTime = System.nanoTime();
                        
        boolean isDiskHangUp = false;
        boolean isScanFailed = false;

        try {

        while (true) {
                        
            if (IsEndReached(currentLBA)) break;
            
            // Если поток уведомлен, то прекращаем выполнение
            if (__Stopped) break;
            
            long verifySize = Math.abs(verifyChange);
            
            // A clamped step shorter than a block is a distance, so one sector is added to include
            // the far endpoint; for Linear 0..2500 the second block starts at 2048 with step 452
            // and verifies 453 sectors, 2048..2500. At LBA 0 on a range of at least 2048 sectors
            // no sector is added, because a backward step that lands on 0 already counts sector 0.
            if (verifySize < BLOCK_SIZE && (currentLBA != 0 || __EndLBA < BLOCK_SIZE)) verifySize++;
            
            // Checked before every verify; busy, not ready, or no DRSC counts as a hang, stops the
            // scan, and the finally block stores ataHangUp.
            ATAStatus status = __Disk.ReadStatusImmediate();
            if (status.busy || !status.ready || !status.drsc) {
                isDiskHangUp = true;
                this.Stop(); // Не читаем дальше.
                break;
            }            

            if (__Stopped) break;

            // verifySize is at most 2049, so the short cast keeps its value.
            ATAResultWithData res = __Disk.ReadVerify(location, currentLBA, (short)verifySize, MediaScanner.VERIFY_TIMEOUT);
                
            PutResultToCache(currentLBA, res);
            
            // Если поток уведомлен, то прекращаем выполнение
            if (__Stopped) break;
            
            if (__Type == MediaScanType.Linear)
            {
                // Linear advances after the read; with a zero step it moves one past the end so
                // IsEndReached can finish the walk.
                currentLBA += verifyChange;

                // Если указан 0-й сектор (startLBA=0) и дополнительно указан тип 
                // перехода до конца линейно, то единственную точку, 0-й сектор,
                // надо исключить при переходе к последей точке begin=endLBA.

                // В случае обратного порядка "Backward", получим 0-й, т.е. тот же адрес. В этом случае не надо
                if (verifyChange == 0) currentLBA++;
            }
            
            verifyChange = CalculateVerifiedBlockChange(currentLBA, lastLBA);

            if (__Type == MediaScanType.Backward)
            {
                // Backward recomputes the step from the start of the block just read, so the next
                // block ends one sector below it; for example, from 7953 the step is -2048, giving
                // the block 5905..7952. A zero step drops currentLBA below __StartLBA so the walk
                // ends.
                currentLBA += verifyChange;

                // В случае и последнего адреса в обратном порядке, надо исключить
                // начало begin и последнюю точку endLBA=0.
                if (verifyChange == 0)
                {
                    // в результате получится 0,отрицательное число, его надо исключить
                    currentLBA--;
                }                
            }
            
            // Если результаты не забирали дольше таймаута, прекращаем сканирование
            long currentTakeOutTime = System.nanoTime();
            int time = (int)((currentTakeOutTime - __LastTakeOutTime) / CommonConstants.NANOSECS_IN_MS);
            // Stop clears the cache and the next loop check exits.
            if (time >= MEDIA_SCAN_TAKEOUT_TIMEOUT) {
                Stop();
            }
        }
        
        } catch (RuntimeException e) {
            isScanFailed = true;
            throw e;
        } finally {
            // Always stores one final marker at the current LBA: ataHangUp after a status hang,
            // ataERR if an exception escaped, otherwise ataOk.
            if (isDiskHangUp) {
                PutResultToCache(currentLBA, new ATAResultWithData(ATAResult.ataHangUp, 0));
            } else {
                PutResultToCache(currentLBA, new ATAResultWithData(isScanFailed ? ATAResult.ataERR : ATAResult.ataOk, 0));
            }
        }
    }
    
    /**
     * Samples the range: verifies up to two blocks, jumps ahead by skipChange, verifies up to
     * three more, and repeats.
     */
    private void ScanFast(ATADeviceLocation location) {
        
        long currentLBA = __StartLBA;
        long lastLBA = __EndLBA;
        
        long verifyChange = CalculateVerifiedBlockChange(currentLBA, lastLBA);
        
        __LastTakeOutTime = System.nanoTime();
        
        long skipChange = __Type.equals(MediaScanType.Fast) ? __Disk.SectorCount() / MediaScanner.SKIP_SECTORS_DIVIDER : 0;        
        boolean isDiskHangUp = false;
        boolean isScanFailed = false;
        
        try {

            while (!IsEndReached(currentLBA)) {

                if (__Stopped) break;

                for (int i = 0; i < 2; i++) {
                    // Unlike the linear walk, this verifies exactly the step length, with no extra
                    // endpoint sector.
                    long verifySize = Math.abs(verifyChange);

                    ATAStatus status = __Disk.ReadStatusImmediate();
                    if (status.busy || !status.ready || !status.drsc) {
                        isDiskHangUp = true;
                        this.Stop(); // Не читаем дальше.
                        // Returning here still runs the finally block, which records the hang.
                        return;
                    }

                    if (__Stopped) return;

                    ATAResultWithData res = __Disk.ReadVerify(location, currentLBA, (short) verifySize, MediaScanner.VERIFY_TIMEOUT);
                    PutResultToCache(currentLBA, res);

                    if (__Stopped) return;

                    currentLBA += verifyChange;
                    verifyChange = CalculateVerifiedBlockChange(currentLBA, lastLBA);
                    // A zero step means lastLBA is reached, so this group stops.
                    if (verifyChange == 0) {
                        break;
                    }
                }
                
                currentLBA += skipChange;

                // A jump past the range ends the scan.
                if (currentLBA > lastLBA) break;

                verifyChange = CalculateVerifiedBlockChange(currentLBA, lastLBA);
                if (verifyChange == 0) {
                    break;
                }

                for (int i = 0; i < 3; i++) {
                    long verifySize = Math.abs(verifyChange);

                    ATAStatus status = __Disk.ReadStatusImmediate();
                    if (status.busy || !status.ready || !status.drsc) {
                        isDiskHangUp = true;
                        this.Stop(); // Не читаем дальше.
                        return;
                    }

                    if (__Stopped) return;

                    ATAResultWithData res = __Disk.ReadVerify(location, currentLBA, (short) verifySize, MediaScanner.VERIFY_TIMEOUT);
                    PutResultToCache(currentLBA, res);
                    if (__Stopped) return;

                    currentLBA += verifyChange;
                    verifyChange = CalculateVerifiedBlockChange(currentLBA, lastLBA);
                    if (verifyChange == 0) {
                        break;
                    }
                }

                long currentTakeOutTime = System.nanoTime();
                int time = (int) ((currentTakeOutTime - __LastTakeOutTime) / CommonConstants.NANOSECS_IN_MS);
                // The timeout is checked once per sampling round.
                if (time >= MEDIA_SCAN_TAKEOUT_TIMEOUT) {
                    Stop();
                    break;
                }
            } 
        } catch (RuntimeException e) {
            isScanFailed = true;
            throw e;
        } finally {
            if (isDiskHangUp) {
                PutResultToCache(currentLBA, new ATAResultWithData(ATAResult.ataHangUp, 0));
            } else {
                // Keyed one past the range, so the marker cannot replace a block result, because
                // every block key is at most __EndLBA.
                PutResultToCache(__EndLBA + 1, new ATAResultWithData(isScanFailed ? ATAResult.ataERR : ATAResult.ataOk, 0));
            }
        }
    }
 
    @Override
    public void run() {
        // Exceptions, including those rethrown by the scans after their markers are stored, are
        // logged and not propagated.
        try {
            // The static lock serialises scans across all MediaScanner instances.
            synchronized(MediaScanner.__StaticClassLock) {
                final ATADeviceLocation location = __Disk.Location();

                if (__Type.equals(MediaScanType.Fast)) {
                    ScanFast(location);
                } else {
                    ScanLinearOrBackward(location);
                }
            }
        } catch (Exception e) {
            TalvodorLogger.WriteError(e);
        }
    }
    
    /**
     * May be called from consumer threads; clearing drops unread results and frees a producer
     * waiting in PutResultToCache.
     */
    public void Stop() {
        __Stopped = true;
        __LBAToVerifyResultMap.clear();
    }
    
    /**
     * Exact-key lookup; returns null if that block has not finished, and still refreshes the
     * takeout timestamp.
     */
    public ATAResultWithData TakeOutResult(long LBA) {
        __LastTakeOutTime = System.nanoTime();
        
        ATAResultWithData result = __LBAToVerifyResultMap.get(LBA);
        
        if (result != null) {
            __LBAToVerifyResultMap.remove(LBA);
        }

        return result;
    }
    
    /**
     * Removes up to 1000 results in Hashtable key order, not LBA order, writing each key into the
     * result's long result so the caller knows its LBA.
     */
    public ATAResultWithData[] TakeOutAllResults() {
        __LastTakeOutTime = System.nanoTime();
        
        ArrayList<ATAResultWithData> result;
        
        synchronized(__LBAToVerifyResultMap) {
            int currentResultCount = 0;
            
            Object[] LBAs = __LBAToVerifyResultMap.keySet().toArray();
            result = new ArrayList<ATAResultWithData>(LBAs.length);

            for (int i = 0; i < LBAs.length; i++) {
                Long LBA = (Long)(LBAs[i]);
                
                ATAResultWithData ataRes = __LBAToVerifyResultMap.get(LBA);
                ataRes.SetLongResult(LBA);
                
                result.add(ataRes);
                currentResultCount++;
                
                __LBAToVerifyResultMap.remove(LBA);
                
                if (currentResultCount >= MediaScanner.MEDIA_SCAN_TAKEOUT_MAX_RESULT_COUNT) {
                    break;
                }
            }
        }
        
        return Helper.ConvertToArray(result, ATAResultWithData.class);
    }    
}
