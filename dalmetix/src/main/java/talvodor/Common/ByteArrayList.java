/*
 * Growable byte buffer with two modes. Non-fixed lists own their array and grow it on demand by
 * copying. Fixed lists borrow one large per-thread array from a static map, so every fixed list
 * created on the same thread writes into the same memory and never grows. Each list also carries a
 * synchronized list of link holder objects that callers add and remove to track who is still using
 * the buffer; NoLinks reports when none remain.
 */
package talvodor.Common;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class ByteArrayList{
	private static final int STARTING_CACHE_SIZE = 8900000;
	private static final DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");
	public static boolean USE_VERBOSE_LOGGING = false;
	
	/**
	 * Backing array; only its first __Size bytes are content, and the rest may hold stale data.
	 */
	private byte[] __Bytes;
	private int __Size;
	private Date __LastAllocationTime;
	/**
	 * When true, the array is the thread's shared cache and EnsureCapacity does nothing.
	 */
	private boolean __Fixed;
	//Underlying array is reused by all ByteArrayLists with "fixed" parameter in constructor set true.
	//It allocates more space as necessary and expects to be reused by whatever thread it creates.
	private static final Hashtable<Thread, byte[]> __ThreadToFixedCacheMap = new Hashtable<Thread, byte[]>();
	
	private final List<Object> __Links = Collections.synchronizedList(new ArrayList<Object>());

	//Do not modify this class without making sure underlying byte array in all constructors gets allocated
	private ByteArrayList(){
	}
	
	public ByteArrayList(boolean fixed){
		this(4096, fixed);
	}
	
	/**
	 * For fixed lists, capacity only matters when it exceeds the thread's cached array; then a new
	 * array of exactly that size replaces the cache for this thread. For example, a request for
	 * 10,000,000 bytes on a thread holding the 8,900,000-byte cache swaps it for a 10,000,000-byte
	 * array, while fixed lists created earlier keep the old one.
	 */
	public ByteArrayList(int capacity, boolean fixed){
		this();

		__Bytes = null;
		if(fixed){
			byte[] bytes = __ThreadToFixedCacheMap.get(Thread.currentThread());
			if(bytes == null){
				//Cache is allocated once per thread and reused by all fixed lists created in that thread.
				bytes = new byte[STARTING_CACHE_SIZE];
				__ThreadToFixedCacheMap.put(Thread.currentThread(), bytes);
			}

			if(bytes.length < capacity){
				__ThreadToFixedCacheMap.remove(Thread.currentThread());
				bytes = new byte[capacity];
				__ThreadToFixedCacheMap.put(Thread.currentThread(), bytes);
			}
			__Bytes = bytes;
		}
		
		if(__Bytes == null){
			__Bytes = new byte[capacity];
		}
		__Size = 0;
		__Fixed = fixed;
	}
	
	/**
	 * Wraps the given array without copying it; the size is the full array length and the list is
	 * non-fixed.
	 */
	public ByteArrayList(byte[] byteData){
		this();
		
		if(byteData == null){
			throw new IllegalArgumentException("byteData");
		}
		__Bytes = byteData;
		__Size = __Bytes.length;
	}
	
    private final void RangeCheck(int i) {
        if (i < 0 || i >= __Size)
            throw new IndexOutOfBoundsException("Index: "+i+" Size: "+__Size);
    }
	
	/**
	 * Grows to exactly the requested capacity rather than by a multiple, and copies only the first
	 * __Size bytes.
	 */
	private final void EnsureCapacity(int capacity){
		if(__Fixed){
			return;
		}
		
        if (__Bytes.length < capacity) {
            byte[] nbytes = new byte[capacity];
            System.arraycopy(__Bytes, 0, nbytes, 0, __Size);
            __Bytes = nbytes;
        }
	}
	
	public final byte Get(int i) {
		RangeCheck(i);
		
		return __Bytes[i];
	}
	
	public final void Set(int i, byte b){
		RangeCheck(i);
		
		__Bytes[i] = b;
	}
	
	public final int Size(){
		return __Size;
	}

	/**
	 * Only resets the size; old bytes stay in the array until later adds overwrite them.
	 */
	public final void Clear(){
		__Size = 0;
	}
	
	/**
	 * Adds one more byte at the end of list
	 */
	public final void Add(byte b){
		if(!__Fixed){
			EnsureCapacity(__Size + 1);
		}
		
		// A fixed list holds at most its cached array's length; adding past that throws
		// ArrayIndexOutOfBoundsException from the array store.
		__Bytes[__Size++] = b;
	}
	
	public final void Add(byte[] bytes, int start, int length){
		if(!__Fixed){
			EnsureCapacity(__Size + length);
		}
		
		System.arraycopy(bytes, start, __Bytes, __Size, length);
		__Size += length;
	}
	
	public final void Add(byte[] bytes){
		Add(bytes, 0, bytes.length);
	}
	
	public final InputStream getAsInputStream() {
		// ByteArrayInputStream reads the live backing array, so writes made before the stream is
		// consumed are visible through it.
		return new ByteArrayInputStream(__Bytes, 0, __Size);
	}
	
	public final byte[] ToArray(){
		byte[] bytes = new byte[__Size];
		System.arraycopy(__Bytes, 0, bytes, 0, __Size);
		
		return bytes;
	}
	
	/**
	 * Looks the cache up by the calling thread, so the result can differ from this list's own
	 * array if a larger fixed list was created later or if another thread calls it.
	 */
	public final byte[] FixedCache(){
		if(__Fixed)
		{
			byte[] bytes = __ThreadToFixedCacheMap.get(Thread.currentThread());
			if(bytes == null)
			{
				String message = "FixedCache is null for thread "+Thread.currentThread().getName();
				throw new UnsupportedOperationException(message);
			}	
			return bytes;
		}	
		else
		{
			String message = "Trying to access Fixed cache of non-fixed ByteArrayList";
			throw new UnsupportedOperationException(message);
		}	
	}
	
	/**
	 * Returns the backing array itself, including any unused bytes beyond Size().
	 */
	public byte[] AsArray(){
		return __Bytes;
	}
	
	public final void Add(ByteArrayList byteList){
		if(byteList == null){
			throw new IllegalArgumentException("byteList");
		}
		
		Add(byteList.__Bytes, 0, byteList.__Size);
	}
	
	/**
	 * The same holder can be added more than once, and RemoveLink drops only one occurrence per
	 * call.
	 */
	public final void AddLink(Object linkHolder){
		if(linkHolder == null){
			throw new IllegalArgumentException("linker");
		}
		
		__Links.add(linkHolder);
		if(USE_VERBOSE_LOGGING){
			TalvodorLogger.Write(toString() + " linked in " + Thread.currentThread().getName());
		}
	}
	
	public final void RemoveLink(Object linkHolder){
		if(linkHolder == null){
			throw new IllegalArgumentException("linker");
		}
		
		__Links.remove(linkHolder);
		if(USE_VERBOSE_LOGGING){
			TalvodorLogger.Write(toString() + " unlinked in " + Thread.currentThread().getName());
		}
	}
	
	public final boolean ContainsLink(Object potentialLinkHolder){
		if(potentialLinkHolder == null){
			throw new IllegalArgumentException("potentialLinkHolder");
		}
		
		return __Links.contains(potentialLinkHolder);
	}

	public final boolean NoLinks(){
		return __Links.size() == 0;
	}
	
	@Override
	public String toString(){
		return String.format("%d: [%s, %d] Links: %s", hashCode(), __Fixed ? "fixed" : "non-fixed", __Size, __Links.toString());
	}

	public final boolean IsFixed() {
		return __Fixed;
	}

	/**
	 * Reads dataSize bytes from the buffer's start whatever its previous position was; afterwards
	 * the buffer's position is dataSize.
	 */
	public final void Add(ByteBuffer byteBuffer, int dataSize) {
		if(byteBuffer == null)
		{
			throw new IllegalArgumentException("sourceByteBuffer");
		}	
		EnsureCapacity(__Size + dataSize);
		byteBuffer.position(0);
		byteBuffer.get(__Bytes,__Size,dataSize);
		__Size+=dataSize;
		
	}
	
	/**
	 * Only stored here, and read back through LastAllocationTime.
	 */
	public void SetLastAllocationTime(){
		__LastAllocationTime = new Date();
	}
	
	public Date LastAllocationTime(){
		return __LastAllocationTime;
	}
}
