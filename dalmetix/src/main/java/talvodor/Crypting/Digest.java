/*
 * Wraps a native hash implementation loaded from the Crypto library. Create selects the algorithm
 * by the HashType ordinal, Update feeds bytes through a direct ByteBuffer, and GetState and Resume
 * save and restore the running native state. All instances share one static 2 MiB direct buffer
 * for byte-array input.
 */
package talvodor.Crypting;

import dalmetix.Enums.HashType;

import talvodor.Common.Helper;

import java.nio.ByteBuffer;

public class Digest {
	private static final String C_LIBRARY_NAME = "Crypto";
	
	private HashType __Type;
    /**
     * Saved state is the digest size plus these 16 bytes, for example htMD5 gives 16 + 16 = 32
     * bytes.
     */
    public static final int ADDITIONAL_STATE_BYTES = 16;
	private static ByteBuffer __UpdateBuffer;
	
	static {
		System.loadLibrary(C_LIBRARY_NAME);
		// Direct, so native code can address its memory; it is static and therefore shared by
		// every Digest in the process.
		__UpdateBuffer = ByteBuffer.allocateDirect(2*1024*1024);
	}
	
	public  Digest(HashType type) {
		if(type == null)
			throw new IllegalArgumentException("type");
		__Type = type;		
		__UpdateBuffer.clear();
		Create(TypeAsInt());
	}
	
	private native int Create(int typeAsInt);
    private native int Update(ByteBuffer bytes, int count);	
    private native int Resume(int type, byte[] state, int count);	
    private native byte[] GetState(int type, int size);	
    private native byte[] GetFinalResult();
    
    private int TypeAsInt() {
       // The ordinal goes to native code, so reordering HashType constants changes which algorithm
       // each type selects.
       return __Type.ordinal();
    }
    
    void Update(byte[] bytes, int count) {
    	if(bytes == null)
    		throw new IllegalArgumentException("currentBytes");
    	// Byte arrays are copied into the shared buffer from position 0, so count above 2 MiB
    	// throws BufferOverflowException, and count above bytes.length throws
    	// IndexOutOfBoundsException.
    	__UpdateBuffer.position(0);
        __UpdateBuffer.put(bytes, 0, count);    
    	Update(__UpdateBuffer, count);
    }
    
    void UpdateByteBuffer(ByteBuffer byteBuffer, int count) {
	    if (byteBuffer == null)
            throw new IllegalArgumentException("byteBuffer");
        // The position is reset so native code reads from the buffer start; only count bytes are
        // hashed.
        byteBuffer.position(0);
        Update(byteBuffer, count);
    }
    
    void Resume(DigestState digestState) {    
    	byte[] bytes = digestState.Bytes();   
        Resume(TypeAsInt(), bytes, (int)digestState.BytesCount());        
    }
    
    /**
     * These sizes set how many bytes GetState asks native code for, on top of
     * ADDITIONAL_STATE_BYTES.
     */
    int DigestSize() {
        switch(__Type) {
            case htMD5:
                return 16;
            case htSHA1:
                return 20;
            case htSHA224:
                return 32;
            case htSHA256:
                return 32;
            case htSHA384:
                return 64;
            case htSHA512:
                return 64;
            default:
                throw new UnsupportedOperationException(__Type.toString());
        } 
    }
    
    DigestState GetState() {
    	int bytesCount = this.DigestSize() + ADDITIONAL_STATE_BYTES;    	
    	byte[] state = GetState(TypeAsInt(), bytesCount);
    	DigestState digestState = new DigestState(state, bytesCount); 
    	return digestState;
    }
    
    String GetFinalDigest() {    	
    	// the state is saved and restored so hashing can go on after the final result is read
    	DigestState stateBeforeFinalDigest = GetState();
    	byte[] result = GetFinalResult();
    	Resume(stateBeforeFinalDigest);
    	String digest = Helper.ConvertBytesToHexString(result);
    	return digest;    	
    }
}
