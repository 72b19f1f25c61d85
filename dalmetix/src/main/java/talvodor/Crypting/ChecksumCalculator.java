/*
 * Runs hash updates on a worker thread, one block at a time. A producer hands over a byte array or
 * a CopyBuffer with Update, and run feeds it to a Digest and then clears it so IsRunning turns
 * false again. Update does not notify anything, so the caller must notify the monitor passed to
 * the constructor to wake the thread. A hashed CopyBuffer is returned to ATADisk's buffer manager.
 * Stop sets the flag, drops any pending block and wakes the thread so it can return.
 */
package talvodor.Crypting;

import dalmetix.ATADisk;
import dalmetix.CopyBuffer;
import dalmetix.Enums.HashType;

import talvodor.Common.TalvodorLogger;

import java.nio.ByteBuffer;

public final class ChecksumCalculator extends Thread {

	private Digest __Digest;
	/**
	 * Volatile so the worker thread sees a block set by another thread; a non-null value means a
	 * block is waiting to be hashed.
	 */
	private volatile byte[] __CurrentBytes;
	private CopyBuffer __CopyBuffer;
	private volatile ByteBuffer __CurrentByteBuffer;
	private long __LBA;
	private int __CurrentSize;
	private boolean __Stopped;
	private final Object __Monitor;
	
	public ChecksumCalculator(HashType hashType, Object runMonitor) {
		super("ChecksumCalculator");
		if (hashType == null)
			throw new IllegalArgumentException("hashType");
		__CurrentBytes = null;
		__CurrentByteBuffer = null;
		__Monitor = runMonitor;
		__Digest = new Digest(hashType);
	}
	
	public DigestState GetState() {
		return __Digest.GetState();
	}
	
	public String GetChecksum() {
	    return __Digest.GetFinalDigest();
	}
	
	public int DigestSize() {
	    return __Digest.DigestSize();
	}
	
	public void SetState(DigestState digestState) {
		if (digestState == null)
			throw new IllegalArgumentException("state");
		__Digest.Resume(digestState);
	}
	
	public void Update(byte[] bytes, int count) {
	    if (bytes == null)
	        throw new IllegalArgumentException("bytes");
        __CurrentSize = count;
        __CurrentBytes = bytes;
    }
	
	public void Update(CopyBuffer copyBuffer, int count) {
        if (copyBuffer == null)
            throw new IllegalArgumentException("copyBuffer");
        // Rejects a new CopyBuffer while the previous one has not yet been hashed and cleared by
        // run.
        if (__CurrentByteBuffer != null)
            throw new UnsupportedOperationException("ChecksumCalculator.Update() attempt");
        __CopyBuffer = copyBuffer;
        __CurrentSize = count;
        __CurrentByteBuffer = copyBuffer.ByteBuffer();
    }
	
	public boolean IsRunning() {
		return __CurrentBytes != null || __CurrentByteBuffer != null;
	}
	
	public void Stop() {
		__Stopped = true;
		__CurrentBytes = null;
		__CurrentByteBuffer = null;
		synchronized (__Monitor) {
			__Monitor.notify();
		}
	}
	
	public void run() {
		while (!__Stopped) {
			try {
				synchronized (__Monitor) {
					// Waits until a block is pending, checking the stop flag before and after each
					// wait so Stop's notify ends the thread.
					while (!IsRunning()) {
						if (__Stopped)
							return;
						__Monitor.wait();
						if (__Stopped)
							return;
					}
				}
			} catch (Exception ex) {
				TalvodorLogger.WriteError(ex);
			} 
			try {				
				if(__CurrentByteBuffer != null) {
					__Digest.UpdateByteBuffer(__CurrentByteBuffer, __CurrentSize);
					// Only CopyBuffer blocks are freed here; byte-array blocks are simply dropped
					// afterwards.
					ATADisk.CopyBufferManager().Free(__CopyBuffer);
				 }
				else
					__Digest.Update(__CurrentBytes, __CurrentSize);
			} catch (Exception ex) {
				TalvodorLogger.WriteError(ex);
			} finally {	
				// Cleared even when hashing throws, so the next loop waits for a new block instead
				// of hashing the same one again.
				__CopyBuffer = null;
				__CurrentBytes = null;
				__CurrentByteBuffer = null;
			}
		}
	}
}
