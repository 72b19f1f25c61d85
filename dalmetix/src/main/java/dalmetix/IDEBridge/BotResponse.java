/*
 * Holds the four fields of a command status reply and rebuilds them from raw bytes. The fields are
 * a signature, a tag, a data residue and a status byte. Both decoders read the same layout: three
 * 4-byte integers followed by one byte, 13 bytes in all. One decoder drives a BinaryDataFormatter
 * over a byte array. The other reads a ByteBuffer at absolute offsets.
 */
package dalmetix.IDEBridge;

import talvodor.Communication.BinaryDataFormatter;

import java.nio.ByteBuffer;

public final class BotResponse {
    private final int __Signature;
    private final int __Tag;
    private final int __DataResidue;
    private final byte __CSWStatus;


     public BotResponse(int signature,int tag,int dataResidue,byte cswStatus)
    {
        this.__Signature=signature;
        this.__Tag=tag;
        this.__DataResidue=dataResidue;
        this.__CSWStatus=cswStatus;
    }
    public byte CSWStatus()
    {
        return __CSWStatus;
    }
    public int DataResidue()
    {
        return __DataResidue;
    }
    public int Signature()
    {
        return __Signature;
    }
    public int  Tag()
    {
        return  __Tag;
    }


    /**
     * The caller supplies the formatter, so Reinitialize runs before the cursor is advanced to
     * startIndex; the four Take calls then read the fields in order.
     */
    public static BotResponse Deserialize(byte[] data, int startIndex, BinaryDataFormatter formatter) {
        if (formatter == null)
            throw new IllegalArgumentException("formatter");
        if (data == null)
            throw new IllegalArgumentException("data");
        // This only checks that startIndex lies inside the array.
        if (startIndex >= data.length)
            throw new IllegalArgumentException("startIndex >= data.length");

        formatter.Reinitialize();
        formatter.IncreaseDeserializationCursor(startIndex);
        int signature = formatter.TakeIntegerBytes(data);
        int tag = formatter.TakeIntegerBytes(data);
        int dataResidue = formatter.TakeIntegerBytes(data);
        byte cswStatus = formatter.TakeByte(data);

        return new BotResponse(signature, tag, dataResidue, cswStatus);
    }


    static BotResponse Deserialize(ByteBuffer buffer, int startIndex)
    {
        if(buffer==null)
            throw  new IllegalArgumentException("buffer");
        if(startIndex >= buffer.capacity())
            throw  new IllegalArgumentException("startIndex >= buffer.capacity()");

        // Absolute getInt/get leave the buffer position untouched and use the buffer's byte order,
        // so startIndex is advanced by hand; with startIndex 0, the fields come from offsets 0, 4,
        // 8 and 12.
        int signature = buffer.getInt(startIndex);
        startIndex+=4;
        int tag = buffer.getInt(startIndex);
        startIndex+=4;
        int dataResidue = buffer.getInt(startIndex);
        startIndex+=4;
        byte cswStatus = buffer.get(startIndex);
        return new BotResponse(signature,tag,dataResidue,cswStatus);
    }

}
