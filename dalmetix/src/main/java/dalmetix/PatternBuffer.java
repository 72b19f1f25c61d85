package dalmetix;

import dalmetix.Enums.FillType;

/**
 * Pairs a copy buffer with the fill mode and pattern chosen for it.
 */
public final class PatternBuffer {

    private final CopyBuffer __Buffer;
    private FillType __FillType;
    private String __Pattern;

    public PatternBuffer(int bufferSize) {
        this.__Buffer = new CopyBuffer(2048 * 1024);
        __Buffer.Allocate();
        __Buffer.SetStaticByteBufferType();

        // По умолчанию ничего не будем заполнять (случайная информация);
        __FillType = null;
        // A null fill type with an empty pattern means no fill mode was chosen; SetPatternType is
        // the only way to choose one.
        __Pattern = "";
    }

    /**
     * Установить режим заполнения зоны(повреждения) случайными or нулями или
     * что-то еще
     *
     * @param type
     * @param pattern
     */
    public final void SetPatternType(FillType type, String pattern) {
        // Only the type is checked, so the pattern may be null. Once a type is set, FillType never
        // returns null again.
        if (type == null) {
            throw new IllegalArgumentException("type");
        }

        __FillType = type;
        __Pattern = pattern;
    }

    /**
     * Записать байты в буфер
     *
     * @param position
     * @param bytes
     */
    public final void Fill(int position, byte[] bytes) {
        if (bytes == null) {
            throw new IllegalArgumentException("bytes");
        }

        __Buffer.ByteBuffer().position(position);
        __Buffer.ByteBuffer().put(bytes);
    }

    /**
     * @return the __Buffer
     */
    public final CopyBuffer Buffer() {
        return __Buffer;
    }

    /**
     * @return the __FillType
     */
    public final FillType FillType() {
        return __FillType;
    }

    /**
     * @return the __Pattern
     */
    public String Pattern() {
        return __Pattern;
    }

    public void CopyByteDataToByteBuffer() {
        __Buffer.ByteBuffer().position();
        __Buffer.ByteBuffer().put(__Buffer.ByteData());
    }
}
