package dalmetix;

import dalmetix.Enums.SCSIResult;

/**
 * Outcome of a SCSI operation: status, byte count, optional data, two numeric results and an
 * optional exception. ByteData is never null, since every constructor starts with the private one
 * and the data-taking ones reject null.
 */
public class SCSIResultWithData {
    protected SCSIResult __SCSIResult;
    protected long __LongResult;
    protected int __IntegerResult;
    protected int __BytesProcessed;
    protected byte[] __ByteData;
    protected Exception __Exception;
    
    /**
     * Runs first in every constructor chain, so a result without data carries an empty array.
     */
    private SCSIResultWithData() {
        // Создаем пустой массив, если результат не содержить данные
        __ByteData = new byte[0];
    }
    
    /**
     * Represents a result with Exception object and SCSIResult == scsiError
     * 
     * @param exception Exception object
     */
    public SCSIResultWithData(Exception exception) {
        this();
        
        if (exception == null) {
            throw new IllegalArgumentException("exception");
        }
        
        __Exception = exception;
        // Error results always report zero bytes, and both numeric results stay zero.
        __SCSIResult = SCSIResult.scsiError;
        __BytesProcessed = 0;
    }

    /**
     * Represents a result with SCSIResult value without data or subsequent result
     * 
     * @param scsiResult Data processing result
     * @param bytesProcessed Amount of processed bytes
     */
    public SCSIResultWithData(SCSIResult scsiResult, int bytesProcessed) {
        this();
        
        if (scsiResult == null) {
            throw new IllegalArgumentException("scsiResult");
        }
        
        __SCSIResult = scsiResult;
        __BytesProcessed = bytesProcessed;
    }
    
    /**
     * Represents a result with SCSIResult value and result data
     * 
     * @param scsiResult Data processing result
     * @param byteData Data that result from processing
     * @param bytesProcessed Amount of processed bytes
     */
    public SCSIResultWithData(SCSIResult scsiResult, byte[] byteData, int bytesProcessed) {
        // Chained first, so a null scsiResult is reported before a null byteData.
        this(scsiResult, bytesProcessed);
        
        if (byteData == null) {
            throw new IllegalArgumentException("byteData");
        }
                
        __ByteData = byteData;
    }
    
    /**
     * Represents a result with SCSIResult value and result data
     * 
     * @param scsiResult Data processing result
     * @param byteData Data that result from processing
     * @param bytesProcessed Amount of processed bytes
     * @param longResult Long result value
     */
    public SCSIResultWithData(SCSIResult scsiResult, byte[] byteData, int bytesProcessed, long longResult) {
        this(scsiResult, byteData, bytesProcessed);
        
        __LongResult = longResult;
    }
    
    /**
     * Represents a result with integer result value and amount of processed bytes
     */
    public SCSIResultWithData(int integerResult, int bytesProcessed) {
        // The integer goes into LongResult, not IntegerSubresult. SCSIResult and Exception stay
        // null here, so toString returns "null".
        this();
        
        __LongResult = integerResult;
        __BytesProcessed = bytesProcessed;
    }
    
    /**
     * Represents a result with SCSIResult value, long result and integer subresult value
     * 
     * @param scsiResult Data processing result
     * @param bytesProcessed Amount of processed bytes
     * @param longResult Long result value
     * @param integerResult Integer subresult, e.g. Program/Erase countdown or number of retries
     */
    public SCSIResultWithData(SCSIResult scsiResult, int bytesProcessed, long longResult, int integerResult) {
        this(scsiResult, bytesProcessed);
        
        __LongResult = longResult;        
        __IntegerResult = integerResult;
    }
    
    /**
     * Amount of processed bytes
     */
    public final int BytesProcessed() {
        return __BytesProcessed;
    }
    
    /**
     * A result / subresult or service value
     */
    public final long LongResult() {
        return __LongResult;
    }
    
    /**
     * A result / subresult or service value
     */
    public final int IntegerSubresult() {
        return __IntegerResult;
    }
    
    /**
     * Returns the held array itself, so caller changes show up in this result.
     */
    public final byte[] ByteData() {
        return __ByteData;
    }

    public final SCSIResult SCSIResult() {
        return __SCSIResult;
    }

    public final Exception Exception() {
        return __Exception;
    }
    
    /**
     * Package-private, unlike SetLongResult, so only this package can change the subresult.
     */
    void SetIntegerSubresult(int integerResult) {
        __IntegerResult = integerResult;
    }
    
    public final void SetLongResult(long longResult) {
        __LongResult = longResult;
    }
    
    @Override
    public String toString() {
        return String.valueOf(__SCSIResult);
    }
}
