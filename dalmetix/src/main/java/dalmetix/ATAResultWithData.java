/*
 * Carries a command outcome, an integer result, a long result and data bytes. ReadVerify puts
 * elapsed microseconds in the integer field, and VerifySectors puts total microseconds in the long
 * field.
 */
package dalmetix;

import dalmetix.Enums.ATAResult;

public class ATAResultWithData
{
    private ATAResultWithData()
    {
        __Data = new byte[0];
    }

    public ATAResultWithData(ATAResult ataResult, int intResult)
    {
        this();
        if (ataResult == null) throw new IllegalArgumentException("ataResult");
        __AtaResult = ataResult;
        __IntegerResult = intResult;
    }
    
    public ATAResultWithData(ATAResult ataResult, int intResult, long longResult)
    {
    	this(ataResult, intResult);
        __LongResult = longResult;
    }
            
    public ATAResultWithData(ATAResult ataResult, int transferredBytes, byte[] data)
    {
        this(ataResult, transferredBytes);
        // Null data becomes an empty array here, while the (int, byte[]) constructor rejects null.
        if (data == null) data = new byte[0];
        __Data = data;
    }

    /**
     * This constructor leaves AtaResult null and keeps the data array, so callers that compare
     * AtaResult need another constructor.
     */
    public ATAResultWithData(int intResult, byte[] data)
    {
        if (data == null) throw new IllegalArgumentException("data");
        __IntegerResult = intResult;
        __Data = data;
    }

    public ATAResult AtaResult() { return __AtaResult; }

    public int IntegerResult() { return __IntegerResult; }
    
    public long LongResult() { return __LongResult; }

    public byte[] Data() { return __Data; }    
    
    void SetIntegerResult(int value)
    {
        __IntegerResult = value;
    }
    
    void SetLongResult(long value)
    {
        __LongResult = value;
    }
    
    private ATAResult __AtaResult;
    private int __IntegerResult;
    private long __LongResult;
    private byte[] __Data;
}
