/*
 * Converts command packets to a flat byte layout and back. The layout is a header (command name,
 * three index bytes and an exception flag) followed by a sequence of typed, optionally named data
 * values, and object and array values nest recursively. Writing builds fresh byte lists through
 * Serialize(DataPacket), SerializeBaseData and the per-type Serialize overloads. Reading walks one
 * input array with the shared __DeserializationCursor, which every Take and Deserialize method
 * moves past what it consumed, so fields must be read in exactly the order the writer emitted
 * them. Because the cursor, the scratch buffers and the name cache live in the instance, one
 * instance decodes one byte stream at a time.
 */
package talvodor.Communication;

import talvodor.Common.ByteArrayList;
import talvodor.Common.BytesKeyMap;
import talvodor.Common.Helper;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BinaryDataFormatter {

    protected static final int MAX_NAME_LENGTH = 512;
    
    /**
     * Position in the array being decoded. Each read starts here and advances it by the bytes it
     * consumed, so a nested value continues exactly where its parent's header ended. Only
     * Deserialize, DeserializeBaseData, DeserializeCommandName and Reinitialize set it back to 0.
     */
    protected int __DeserializationCursor;
    /**
     * Reusable fixed-width scratch buffers. A read copies 4, 16, 1, 2 or 8 bytes into the matching
     * buffer and decodes from there, so a buffer's contents are valid only until the next read
     * that uses it.
     */
    protected byte[] __IntegerBuffer;
    protected byte[] __EnumLengthBuffer;
    protected byte[] __DecimalBuffer;
    protected int[] __DecimalIntBuffer;
    protected byte[] __ReferenceIdBuffer;
    protected byte[] __BooleanBuffer;
    protected byte[] __ShortBuffer;
    protected byte[] __LongBuffer;
    protected final Charset __Charset;

    /**
     * Package-level accessors return the very arrays that later reads overwrite, not copies.
     */
    final byte[] BooleanBuffer() { return __BooleanBuffer; }
    final byte[] DecimalBuffer() { return __DecimalBuffer; }
    final int[] DecimalIntBuffer() { return __DecimalIntBuffer; }
    final byte[] EnumLengthBuffer() { return __EnumLengthBuffer; }
    final byte[] IntegerBuffer() { return __IntegerBuffer; }
    final byte[] ReferenceIdBuffer() { return __ReferenceIdBuffer; }

    public BinaryDataFormatter() {
        __IntegerBuffer = new byte[4];
        __EnumLengthBuffer = new byte[4];
        __DecimalBuffer = new byte[16];
        __DecimalIntBuffer = new int[4];
        __ReferenceIdBuffer = new byte[4];
        __BooleanBuffer = new byte[1];
        __ShortBuffer = new byte[2];
        __LongBuffer = new byte[8];

        // ISO-8859-1 decodes each byte to the char with the same code 0–255. This is the inverse
        // of the string writer, which keeps each char's low eight bits, so strings limited to
        // those chars round-trip unchanged.
        __Charset = Charset.forName("ISO-8859-1");
    }
    
    /**
     * Writes the class's canonical name as an int length prefix followed by one byte per
     * character; the reader resolves this name through CommunicationClassMapping.GetServerClass.
     * The type needs a canonical name: getCanonicalName returns null for anonymous and local
     * classes, and the length() call then throws NullPointerException.
     */
    void AddTypeNameOfObject(Class elementsType, ByteArrayList result) {
        final String typeName = elementsType.getCanonicalName();
        final byte[] typeNameLengthBytes = Serialize(typeName.length());
        final byte[] typeNameBytes = Serialize(typeName);
        result.Add(typeNameLengthBytes);
        result.Add(typeNameBytes);
    }

    /**
     * Value body of an object field: the type name, a member count, then each member as a full
     * named data value, so DeserializeObject can rebuild the members by name. A null member array
     * is written as a count of 0 instead of failing.
     */
    byte[] SerializeObject(DataValue[] dataValues, Class type) {
        final ByteArrayList result = new ByteArrayList(false);

        AddTypeNameOfObject(type, result);

        //elements count
        final byte[] elementsCountBytes = Serialize(dataValues == null ? 0 : dataValues.length);
        result.Add(elementsCountBytes);

        if (dataValues != null)
        {
            //serialize data values
            for (DataValue dataValue : dataValues)
            {
                byte[] dataValueBytes = Serialize(dataValue, false);
                result.Add(dataValueBytes);
            }
        }

        return result.ToArray();
    }

    /**
     * Value body of an array field: one type byte for the element class, the element type name
     * when elements are mapped object classes, the count, then each element. The reader consumes
     * the type byte and the name in DeserializeDataValue and the count in DeserializeArray.
     * dataValues must not be null, because its length is read directly.
     */
    byte[] SerializeArray(DataValue[] dataValues, Class elementsType) {
        ByteArrayList result = new ByteArrayList(false);

        //array element data type
        final byte typeByte = GetDataFieldType(elementsType);
        //DATA TYPE
        result.Add(typeByte);
        //TYPE NAME (for objects)
        if (CommunicationClassMapping.IsObjectType(elementsType))
        {
            AddTypeNameOfObject(elementsType, result);
        }

        //elements count
        final byte[] elementsCountBytes = Serialize(dataValues.length);
        result.Add(elementsCountBytes);

        //serialize data values
        for (DataValue dataValue : dataValues)
        {
            // Elements are written with isArrayElement true, so they carry no name. If ints encode
            // to 4 bytes, as the 4-byte reads assume, an int element costs 1 type byte + 4 length
            // bytes + 4 value bytes = 9 bytes.
            final byte[] dataValueBytes = Serialize(dataValue, true);
            result.Add(dataValueBytes);
        }

        return result.ToArray();
    }

    // Serialized data sequence:
    //  Command name length (integer)
    //  Command name 
    //  Controller index (1 byte)
    //  Channel index (1 byte)
    //  Device index (1 byte)
    //  Is exception (boolen)
    void SerializeBaseData(String command, byte controllerIndex, byte channelIndex, byte deviceIndex, boolean isException, ByteArrayList result) {
        // Appends the header in the order DeserializeBaseData reads it. The length prefix is taken
        // from the command before Crypter.Encode, but the bytes written are the encoded ones, and
        // DeserializeName reads back exactly prefix-many bytes. The layout therefore stays aligned
        // only while encoding keeps the character count. A null result or command throws
        // IllegalArgumentException.
        if (result == null) throw  new IllegalArgumentException("result");
        if (command == null) throw  new IllegalArgumentException("command");

        final byte[] nameLength = Serialize(command.length());
        result.Add(nameLength);
        command = Crypter.Encode(command);
        final byte[] name = Serialize(command);
        result.Add(name);
        result.Add(controllerIndex);
        result.Add(channelIndex);
        result.Add(deviceIndex);
        final byte[] isExceptionBytes = Serialize( isException);
        result.Add(isExceptionBytes);
    }

    // Serialized data sequence:
    //  Command name length (integer)
    //  Command name 
    //  Controller index (1 byte)
    //  Channel index (1 byte)
    //  Device index (1 byte)
    //  Is exception (boolen)
    int SerializeBaseData(String command, byte controllerIndex, byte channelIndex, byte deviceIndex, boolean isException, ByteBuffer result) {
        if (result == null) throw  new IllegalArgumentException("result");
        if (command == null) throw  new IllegalArgumentException("command");

        // Writes the same header with relative puts starting at the buffer's current position, and
        // returns the number of bytes written. For a two-character command and a 4-byte length
        // prefix it returns 4 + 2 + 3 + 1 = 10. If the buffer lacks room, ByteBuffer.put throws
        // BufferOverflowException and the parts already put remain.
        int cursor = 0;

        final byte[] nameLength = Serialize(command.length());
        result.put(nameLength,0, nameLength.length);
        cursor += nameLength.length;

        command = Crypter.Encode(command);
        final byte[] name = Serialize(command);
        result.put(name, 0, name.length);
        cursor += name.length;

        result.put(controllerIndex);
        cursor += 1;
        result.put(channelIndex);
        cursor += 1;
        result.put(deviceIndex);
        cursor += 1;

        final byte[] isExceptionBytes = Serialize( isException);
        result.put(isExceptionBytes, 0, isExceptionBytes.length);
        cursor += isExceptionBytes.length;

        return cursor;
    }

    /**
    Serialized data sequence:
     Data type (byte): (only for object or array ( 0 - object. 1 - array, 2 - string, other - simple type))
     Object (array) reference ID (4 bytes)
     Name length 
     Name 
     Object(array) value length
     Object value */
    byte[] Serialize(DataValue dataValue, boolean isArrayElement) {
        // Fields go out in this order: type byte, a reference id only for object, array and string
        // types, the name (length plus bytes) unless this is an array element, then the value
        // length and the value bytes. The value is serialized first because its length must
        // precede it. A null value gives a zero-length body but still writes the type byte, the
        // reference id and the name.
        final ByteArrayList result = new ByteArrayList(false);

        byte[] name;
        final Class type = dataValue.GetType();
        final Object value = dataValue.GetValue();

        //DATA TYPE
        byte typeByte = GetDataFieldType(type);

        //VALUE
        byte[] valueBytes;
        if (value == null)
        {
            valueBytes = new byte[0];
        }
        else
        {
            switch (typeByte)
            {
                case CommunicationConstants.DATAFIELD_TYPE_OBJECT:
                    valueBytes = SerializeObject((DataValue[]) value, type);
                    break;
                case CommunicationConstants.DATAFIELD_TYPE_ARRAY:
                    valueBytes = SerializeArray((DataValue[]) value, type.getComponentType());
                    break;
                case CommunicationConstants.DATAFIELD_TYPE_STRING:
                    valueBytes = Serialize((String) value);
                    break;
                case CommunicationConstants.DATAFIELD_TYPE_CHAR:
                    valueBytes = value == null ? new byte[0] : Serialize(((Character) value).charValue());
                    break;
                case CommunicationConstants.DATAFIELD_TYPE_INT32:
                    valueBytes = value == null ? new byte[0] : Serialize((Integer) value);
                    break;
                case CommunicationConstants.DATAFIELD_TYPE_BYTE:
                    valueBytes = value == null ? new byte[0] : Serialize((Byte) value);
                    break;
                case CommunicationConstants.DATAFIELD_TYPE_SBYTE:
                    valueBytes = value == null ? new byte[0] : Serialize((Byte) value);
                    break;
                case CommunicationConstants.DATAFIELD_TYPE_INT16:
                    valueBytes = value == null ? new byte[0] : Serialize((Short) value);
                    break;
                case CommunicationConstants.DATAFIELD_TYPE_UINT16:
                    valueBytes = value == null ? new byte[0] : Serialize((Integer) value);
                    break;
                case CommunicationConstants.DATAFIELD_TYPE_UINT32:
                    valueBytes = value == null ? new byte[0] : Serialize((Long) value);
                    break;
                case CommunicationConstants.DATAFIELD_TYPE_INT64:
                    valueBytes = value == null ? new byte[0] : Serialize((Long) value);
                    break;
                case CommunicationConstants.DATAFIELD_TYPE_UINT64:
                    valueBytes = value == null ? new byte[0] : Serialize((Long) value);
                    break;
                case CommunicationConstants.DATAFIELD_TYPE_BOOLEAN:
                    valueBytes = value == null ? new byte[0] : Serialize((Boolean) value);
                    break;
                case CommunicationConstants.DATAFIELD_TYPE_DATETIME:
                    valueBytes = value == null ? new byte[0] : Serialize((Date) value);
                    break;
                case CommunicationConstants.DATAFIELD_TYPE_DECIMAL:
                    valueBytes = value == null ? new byte[0] : Serialize((BigDecimal) value);
                    break;
                case CommunicationConstants.DATAFIELD_TYPE_DOUBLE:
                    valueBytes = value == null ? new byte[0] : Serialize((Double) value);
                    break;
                case CommunicationConstants.DATAFIELD_TYPE_GUID:
                    // The value is converted through its string form, so a UUID or a string in
                    // UUID format is accepted. Any other text makes UUID.fromString throw
                    // IllegalArgumentException.
                    final UUID uid = UUID.fromString(value.toString());
                    valueBytes = value == null ? new byte[0] : Serialize(uid);
                    break;
                case CommunicationConstants.DATAFIELD_TYPE_SINGLE:
                    valueBytes = value == null ? new byte[0] : Serialize((Float) value);
                    break;
                case CommunicationConstants.DATAFIELD_TYPE_TIMESPAN:
                    throw new UnsupportedOperationException();
                case CommunicationConstants.DATAFIELD_TYPE_ENUM:
                    // Enum bodies come from the cached Serialize(Enum, Class) and embed both the
                    // declared type name and the constant's toString text.
                    valueBytes = Serialize((Enum) value, type);
                    break;
                default:
                    throw new UnsupportedOperationException();
            }
        }
        final byte[] valueLengthBytes = Serialize(valueBytes.length);

        result.Add(typeByte);

        //OBJECT OR ARRAY REFERENCE ID
        if (typeByte == CommunicationConstants.DATAFIELD_TYPE_OBJECT || typeByte == CommunicationConstants.DATAFIELD_TYPE_ARRAY || typeByte == CommunicationConstants.DATAFIELD_TYPE_STRING)
        {
            // This condition mirrors the reader, which reads a reference id only when the type
            // byte maps to Object.class, Array.class or String.class, so the two lists must change
            // together.
            final byte[] referenceIdBytes = Helper.ConvertToBytes(dataValue.GetReferenceId());
            result.Add(referenceIdBytes);
        }

        // GetName() must not be null here, since its length is taken directly. Array elements skip
        // both fields, and the reader learns this through its own isArrayElement flag.
        if (!isArrayElement)
        {
            //NAME LENGTH
            final byte[] nameLengthBytes = Serialize(dataValue.GetName().length());
            result.Add(nameLengthBytes);

            //NAME
            name = Serialize(dataValue.GetName());
            result.Add(name);
        }

        //VALUE LENGTH
        result.Add(valueLengthBytes);
        //VALUE DATA
        result.Add(valueBytes);

        return result.ToArray();
    }

    /**
     * Writes one byte per char with String.getBytes(int, int, byte[], int), which keeps only the
     * low eight bits of each char. The byte count therefore equals value.length(), and chars above
     * U+00FF lose their high bits. No length prefix is added here, and null gives an empty array.
     */
    byte[] Serialize(String value) {
        if (value == null)
            return new byte[0];
        byte[] result = new byte[value.length()];
        value.getBytes(0, value.length(), result, 0);
        return result;
    }

    /**
     * Produces the int-length-plus-bytes layout that DeserializeName and TakeString read. A null
     * value yields an empty array with no prefix at all, while an empty string yields just a zero
     * length prefix.
     */
    byte[] SerializeName(String value) {
        if (value == null)
            return new byte[0];

        byte[] lengthBytes = Serialize(value.length());
        byte[] stringBytes = Serialize(value);
        byte[] result = new byte[lengthBytes.length + stringBytes.length];
        System.arraycopy(lengthBytes, 0, result, 0, lengthBytes.length);
        System.arraycopy(stringBytes, 0, result, lengthBytes.length, stringBytes.length);
        return result;
    }

    final byte[] Serialize(char value) {
        byte[] result = Helper.ConvertToBytes(value);
        return result;
    }

    /**
     * Every length prefix and count in the format goes through this overload. The reader always
     * takes 4 bytes for them via TakeIntegerBytes, so Helper.ConvertToBytes(int) and
     * Helper.ConvertToInt must agree on width and byte order.
     */
    public final byte[] Serialize(int value) {
        byte[] result = Helper.ConvertToBytes(value);
        return result;
    }

    public final byte[] Serialize(short value) {
        byte[] result = Helper.ConvertToBytes(value);
        return result;
    }

    final byte[] Serialize(Byte value) {
        byte[] result = { value };
        return result;
    }

    final byte[] Serialize(byte value) {
        byte[] result = { value };
        return result;
    }

    /**
     * The boxed overloads unbox before converting, so a null argument throws NullPointerException.
     */
    public final byte[] Serialize(Short value) {
        byte[] result = Helper.ConvertToBytes(value.shortValue());
        return result;
    }

    public final byte[] Serialize(Integer value) {
        byte[] result = Helper.ConvertToBytes(value.intValue());
        return result;
    }

    public final byte[] Serialize(Long value) {
        byte[] result = Helper.ConvertToBytes(value.longValue());
        return result;
    }

    

    /**
     * Static and wrapped by Collections.synchronizedMap, so all formatter instances share one
     * cache and each get or put is synchronized. Entries are never removed in this class.
     */
    private final static Map<Enum, byte[]> __EnumToBytesMap = Collections.synchronizedMap(new HashMap<Enum, byte[]>());
    /**
     * Per-instance cache from raw name bytes to decoded strings, which lets DeserializeName skip
     * allocation for names it has already seen. It grows with each distinct name.
     */
    private final BytesKeyMap __BytesToNameMap = new BytesKeyMap();

    
    /**
     * Builds the type name and then the constant text, each with an int length prefix, and caches
     * the result per constant. Later calls return the same array instance, so callers must not
     * modify it. The key is the constant alone, so the type argument only matters on the first
     * call. With 4-byte prefixes, type "a.B" and constant "X" give 4 + 3 + 4 + 1 = 12 bytes.
     */
    final byte[] Serialize(Enum value, Class type) {            
        byte[] result = __EnumToBytesMap.get(value);
        if (result == null)//don't serialized yet
        {
            final ByteArrayList arrayList = new ByteArrayList(false);
            //Add Enum type name
            AddTypeNameOfObject(type, arrayList);
               
            //Add enum value (string)
            String stringEnum = value.toString();
            final byte[] stringEnumLengthBytes = Serialize(stringEnum.length());
            arrayList.Add(stringEnumLengthBytes);
            final byte[] stringEnumBytes = Serialize(stringEnum);
            arrayList.Add(stringEnumBytes);

            result = arrayList.ToArray();

            __EnumToBytesMap.put(value, result);
        }
        return result;
    }

    /**
     * Writes 1 or 0; DeserializeBoolean maps only the byte 1 back to true.
     */
    final byte[] Serialize(Boolean value) {
        byte[] result = value ? new byte[] { 1 } : new byte[] { 0 };
        return result;
    }

    final byte[] Serialize(Date value) {
        //TODO: Реализовать
        throw new UnsupportedOperationException();
    }

    final byte[] Serialize(BigDecimal value) {
        //TODO: Реализовать
        throw new UnsupportedOperationException();
    }

    /**
     * Width and byte order come from Helper and must match ConvertToDouble and ConvertToFloat on
     * the reading side.
     */
    final byte[] Serialize(Double value) {
        byte[] result = Helper.ConvertToBytes(value.doubleValue());
        return result;
    }

    final byte[] Serialize(Float value) {
        byte[] result = Helper.ConvertToBytes(value.floatValue());
        return result;
    }

    /**
     * Writes the 36-character text form of the UUID using the platform default charset. Because
     * that text is only hex digits and hyphens, it gives 36 bytes in ASCII-compatible charsets.
     */
    final byte[] Serialize(UUID value) {
        byte[] result = value.toString().getBytes();
        return result;
    }

    /**
     * Reads one value at the cursor, mirroring Serialize(DataValue, boolean): type byte, a
     * reference id for the object, array or string markers, the name unless isArrayElement is set,
     * then the value length. Simple values are decoded from a copy of the body, while object,
     * array and enum bodies are parsed from the stream itself. In every case the cursor ends just
     * past this value.
     */
    DataValue DeserializeDataValue(byte[] byteData, boolean isArrayElement) throws ClassNotFoundException {
        //DATA TYPE
        byte typeByte = byteData[__DeserializationCursor];
        __DeserializationCursor++;

        // For object, array and enum codes this yields only the marker class Object.class,
        // Array.class or Enum.class, which is replaced below once the body reveals the real type.
        Class type = GetTypeOfDataValue(typeByte);

        //OBJECT (ARRAY) REFERENCE ID
        int referenceId = 0;
        if (type == Object.class || type == Array.class || type == String.class)
        {
            referenceId = DeserializeReferenceId(byteData);
        }

        //NAME
        String name = "";
        if (!isArrayElement)
        {
            name = DeserializeName(byteData);
        }

        //VALUE LENGTH
        final int valueLength = TakeIntegerBytes(byteData);

        //VALUE DATA
        byte[] valueBytes = new byte[valueLength];

        // Copies the body without moving the cursor. Simple types skip past it later in
        // DeserializeValue, and composite types walk into the same bytes through the cursor. If
        // the declared length runs past the end of byteData, copyOfRange pads the copy with zero
        // bytes instead of failing.
        valueBytes = Arrays.copyOfRange(byteData, __DeserializationCursor, __DeserializationCursor + valueBytes.length);

        //get type of object (if object type)
        if (valueLength > 0 && Array.class.isAssignableFrom(type))
        {
            // The array body starts with the element type byte, plus the element type name for
            // object elements, exactly as SerializeArray wrote them. These are consumed here so
            // that DeserializeArray starts at the count.
            typeByte = byteData[__DeserializationCursor];
            __DeserializationCursor++;

            Class elementsType;
            // Only object elements carry a type name, matching the IsObjectType test in
            // SerializeArray.
            if (typeByte == CommunicationConstants.DATAFIELD_TYPE_OBJECT)
            {
                String objectTypeName = DeserializeName(byteData);
                elementsType = CommunicationClassMapping.GetServerClass(objectTypeName);
            }
            else
            {
                elementsType = GetTypeOfDataValue(typeByte);
            }

            // A zero-length array is created only to obtain the array class (for example int.class
            // gives int[].class), so that DeserializeValue routes it through type.isArray().
            Object temporaryArray = java.lang.reflect.Array.newInstance(elementsType, 0);
            type = temporaryArray.getClass();                
        }
        else if (valueLength > 0
                && (CommunicationClassMapping.IsObjectType(type)
                || type.equals(Enum.class)))
        {
            // Object and enum bodies begin with the type name from AddTypeNameOfObject. It is
            // consumed here and resolved to a local class, which leaves the cursor on the object's
            // member count or on the enum's value-length field.
            String objectTypeName = DeserializeName(byteData);
            type = CommunicationClassMapping.GetServerClass(objectTypeName);
        }

        // A zero-length body yields null, except when the type is String or the name equals
        // String's class name; a String type then decodes to an empty string. A null string
        // written by Serialize therefore reads back as an empty string.
        Object value = valueLength == 0 && !name.equals(String.class.getName()) && type != String.class
                ? null
                : DeserializeValue(byteData, type, valueBytes);
        DataValue result = new DataValue(type, name, value, referenceId);
        return result;
    }

    /**
     * The primitive checks use isAssignableFrom, which for a primitive class matches only that
     * identical class. Boxed classes therefore fall through to UnsupportedOperationException;
     * GetTypeOfDataValue yields primitives for the numeric, char and boolean codes.
     */
    Object DeserializeValue(byte[] byteData, Class type, byte[] valueBytes) throws ClassNotFoundException {
        // Fixed-size and string values were already copied into valueBytes, so only the cursor
        // needs moving. The object, array and enum decoders advance the cursor themselves as they
        // read.
        if (!CommunicationClassMapping.IsObjectType(type) &&
                !type.isArray() &&
                !Enum.class.isAssignableFrom(type))
        {
            __DeserializationCursor += valueBytes.length;
        }

        Object result;
        if (CommunicationClassMapping.IsObjectType(type))
        {
            result = DeserializeObject(byteData);
        }
        else if (type.isArray())
        {
            result = DeserializeArray(byteData, type.getComponentType());
        }
        else if (String.class.isAssignableFrom(type))
        {
            result = DeserializeString(valueBytes, valueBytes.length);
        }
        else if (char.class.isAssignableFrom(type))
        {
            result = DeserializeChar(valueBytes);
        }
        else if (int.class.isAssignableFrom(type))
        {
            result = DeserializeInt(valueBytes);
        }
        else if (byte.class.isAssignableFrom(type))
        {
            result = DeserializeByte(valueBytes);
        }
        else if (short.class.isAssignableFrom(type))
        {
            result = DeserializeShort(valueBytes);
        }
        else if (long.class.isAssignableFrom(type))
        {
            result = DeserializeLong(valueBytes);
        }
        else if (boolean.class.isAssignableFrom(type))
        {
            result = DeserializeBoolean(valueBytes);
        }
        else if (Date.class.isAssignableFrom(type))
        {
            result = DeserializeDate(valueBytes);
        }
        else if (BigDecimal.class.isAssignableFrom(type))
        {
            result = DeserializeDecimal(valueBytes);
        }
        else if (double.class.isAssignableFrom(type))
        {
            result = DeserializeDouble(valueBytes);
        }
        else if (UUID.class.isAssignableFrom(type))
        {
            result = DeserializeGuid(valueBytes);
        }
        else if (float.class.isAssignableFrom(type))
        {
            result = DeserializeSingle(valueBytes);
        }
        else if (Enum.class.isAssignableFrom(type))
        {
            result = DeserializeEnum(valueBytes);
        }
        else
        {
            throw new UnsupportedOperationException(type.getName());
        }
        return result;
    }

    /**
     * Reverse of GetDataFieldType, except that signed and unsigned codes collapse onto one Java
     * primitive. For example, UINT64 and INT64 both become long.class and UINT32 becomes
     * int.class, so a long written as UINT64 reads back as long. Unknown codes throw
     * UnsupportedOperationException naming the code.
     */
    Class GetTypeOfDataValue(byte byteType)
    {
        Class result;
        switch (byteType)
        {
            case CommunicationConstants.DATAFIELD_TYPE_SBYTE:
                result = byte.class;
                break;
            case CommunicationConstants.DATAFIELD_TYPE_BOOLEAN:
                result = boolean.class;
                break;
            case CommunicationConstants.DATAFIELD_TYPE_UINT16:
            case CommunicationConstants.DATAFIELD_TYPE_INT16:
                result = short.class;
                break;
            case CommunicationConstants.DATAFIELD_TYPE_DOUBLE:
                result = double.class;
                break;
            case CommunicationConstants.DATAFIELD_TYPE_BYTE:
                result = byte.class;
                break;
            case CommunicationConstants.DATAFIELD_TYPE_INT32:
                result = int.class;
                break;
            case CommunicationConstants.DATAFIELD_TYPE_UINT32:
                result = int.class;
                break;
            case CommunicationConstants.DATAFIELD_TYPE_UINT64:
            case CommunicationConstants.DATAFIELD_TYPE_INT64:
                result = long.class;
                break;
            case CommunicationConstants.DATAFIELD_TYPE_SINGLE:
                result = float.class;
                break;
            case CommunicationConstants.DATAFIELD_TYPE_STRING:
                result = String.class;
                break;
            case CommunicationConstants.DATAFIELD_TYPE_GUID:
                result = UUID.class;
                break;
            case CommunicationConstants.DATAFIELD_TYPE_CHAR:
                result = char.class;
                break;
            case CommunicationConstants.DATAFIELD_TYPE_ARRAY:
                result = Array.class;
                break;
            case CommunicationConstants.DATAFIELD_TYPE_DATETIME:
                result = Date.class;
                break;
            case CommunicationConstants.DATAFIELD_TYPE_OBJECT:
                result = Object.class;
                break;
            case CommunicationConstants.DATAFIELD_TYPE_DECIMAL:
                result = BigDecimal.class;
                break;
            case CommunicationConstants.DATAFIELD_TYPE_TIMESPAN:
                throw new UnsupportedOperationException();
            case CommunicationConstants.DATAFIELD_TYPE_ENUM:
                result = Enum.class; //!!!Тут возвращается тип перечисления, а не класс перечисления
                break;
            default:
                throw new UnsupportedOperationException("Deserialization type: " + byteType);
        }
        return result;
    }


    /**
     * Reads the 4-byte reference id that Serialize(DataValue) writes for object, array and string
     * values, then advances the cursor by 4.
     */
    int DeserializeReferenceId(byte[] byteData)
    {
        int cursor = __DeserializationCursor;
        System.arraycopy(byteData, cursor, __ReferenceIdBuffer, 0, __ReferenceIdBuffer.length);
        
        int result = DeserializeInt(__ReferenceIdBuffer);
        
        __DeserializationCursor += __ReferenceIdBuffer.length;

        return result;
    }

    /**
     * Reads the member count and then that many named values; each member is a full data value, so
     * nested objects recurse through DeserializeDataValue. A negative count makes the ArrayList
     * constructor throw IllegalArgumentException.
     */
    DataValue[] DeserializeObject(byte[] byteData) throws ClassNotFoundException {
        int elementsCount = TakeIntegerBytes(byteData);

        ArrayList<DataValue> list = new ArrayList<DataValue>(elementsCount);
        for (int i = 0; i < elementsCount; i++)
        {
            DataValue dataValue = DeserializeDataValue(byteData, false);
            list.add(dataValue);
        }

        DataValue[] result =  Helper.ConvertToArray(list, DataValue.class);
        return result;
    }

        /**
         * Reads the count and then that many unnamed elements, matching SerializeArray; the
         * element type byte and name were already consumed by DeserializeDataValue.
         */
        DataValue[] DeserializeArray(byte[] byteData, Class elementsType) throws ClassNotFoundException
        { 
            int elementsCount = TakeIntegerBytes(byteData);

            ArrayList<DataValue> result = new ArrayList<DataValue>(elementsCount);
            for (int i = 0; i < elementsCount; i++)
            {
                DataValue dataValue = DeserializeDataValue(byteData, true);
                // An element whose decoded type is still the Object.class marker from
                // GetTypeOfDataValue is rewrapped with the array's element class, keeping its
                // name, value and reference id.
                if (dataValue.GetType().equals( Object.class))
                {
                    dataValue = new DataValue(elementsType, dataValue.GetName(), dataValue.GetValue(), dataValue.GetReferenceId());
                }
                result.add(dataValue);
            }

            return Helper.ConvertToArray(result, DataValue.class);
        }

        /**
         * Reads an int length, then that many bytes as an ISO-8859-1 string, and moves the cursor
         * past both. The cache is looked up with a slice of byteData, so a known name needs no
         * copy, while a new name is copied, decoded and stored. A length of 0 returns an empty
         * string after consuming only the prefix.
         */
        String DeserializeName(byte[] byteData) {
            int nameLength = TakeIntegerBytes(byteData);
            if (nameLength == 0) return "";

            Object mapObject = __BytesToNameMap.Get(byteData, __DeserializationCursor, nameLength);

            String name;
            if (mapObject == null)
            {
                byte[] nameBytes = new byte[nameLength];
                //put name bytes to name bytes list 
                System.arraycopy(byteData, __DeserializationCursor, nameBytes, 0, nameLength);
                name = DeserializeString(nameBytes, nameLength);
                __BytesToNameMap.put(nameBytes, name);
            }
            else
            {
                name = (String) mapObject;
            }
                
            __DeserializationCursor += nameLength;
            return name;
        }

        final String DeserializeString(byte[] bytes, int length) {
            //encode byte array to the string
            String result = new String(bytes, 0, length, __Charset);
            return result;
        }

        final char DeserializeChar(byte[] bytes) {
            char result = Helper.ConvertToChar(bytes);
            return result;
        }

        final int DeserializeInt(byte[] bytes) {
            int result = Helper.ConvertToInt(bytes);
            return result;
        }

        final byte DeserializeByte(byte[] bytes) {
            byte result = bytes[0];
            return result;
        }

        short DeserializeShort(byte[] bytes) {
            short result = Helper.ConvertToShort(bytes);
            return result;
        }

        long DeserializeLong(byte[] bytes) {
            long result = Helper.ConvertToLong(bytes);
            return result;
        }

        /**
         * Parses a whole enum body from valueBytes with a local cursor: type name length, type
         * name (skipped), value length, value text. It returns the constant's text, not an enum
         * instance. Only the last two parts advance the shared cursor, because
         * DeserializeDataValue already read the type name from the stream. Example with type "a.B"
         * and value "X": the body is 4+3+4+1 = 12 bytes, DeserializeName consumed 7, the value
         * byte sits at 11, and the cursor moves the remaining 4 + 1 = 5.
         */
        final String DeserializeEnum(byte[] bytes) {
                int localCursor = 0;
                    
                //get enum type name length
                System.arraycopy(bytes, localCursor, __IntegerBuffer, 0, __IntegerBuffer.length);
                final int enumTypeNameLength = DeserializeInt(__IntegerBuffer);
                
                //skip enum name length and enum type name
                localCursor += __IntegerBuffer.length + enumTypeNameLength;
                
                //get enum length
                final int enumBufferLength = __EnumLengthBuffer.length;
                System.arraycopy(bytes, localCursor, __EnumLengthBuffer, 0, __EnumLengthBuffer.length);
                final int enumLength = DeserializeInt(__EnumLengthBuffer);
                //skip enum length
                localCursor += enumBufferLength;
                
                //get enum bytes
                byte[] valueBytes = new byte[enumLength];
                valueBytes = Arrays.copyOfRange(bytes, localCursor, localCursor + enumLength);
                
                //get enum value (string)
                String result = DeserializeString(valueBytes, enumLength);

                __DeserializationCursor += enumBufferLength + enumLength;

                return result;
        }

        /**
         * Reads an enum written as two name-prefixed strings straight from the stream, type name
         * then constant text, and returns the real constant via Enum.valueOf. A type name the
         * mapping cannot resolve throws ClassNotFoundException; unknown constant text makes
         * Enum.valueOf throw IllegalArgumentException.
         */
        final Object TakeEnum(byte[] bytes) throws ClassNotFoundException {
            if(bytes == null) throw  new IllegalArgumentException("bytes");

                //get enum type name (to get enum type)
                String objectTypeName = DeserializeName(bytes);
                Class type = CommunicationClassMapping.GetServerClass(objectTypeName);

                if (type == null) throw  new ClassNotFoundException(objectTypeName);

                //get enum value
                String objectValue = DeserializeName(bytes);

                Object result = Enum.valueOf(type, objectValue);
                return result;
        }

        /**
         * Only the byte 1 counts as true; 0 and every other value give false.
         */
        final boolean DeserializeBoolean(byte[] bytes) {
            boolean result = bytes[0] == 1 ? true : false;
            return result;
        }

        final Date DeserializeDate(byte[] bytes) {
            // TODO реализовать
            throw new UnsupportedOperationException();
        }

        final BigDecimal DeserializeDecimal(byte[] bytes) {
            // TODO реализовать
            throw new UnsupportedOperationException();
        }

        final double DeserializeDouble(byte[] bytes) {
            double result = Helper.ConvertToDouble(bytes);
            return result;
        }

        final UUID DeserializeGuid(byte[] bytes) {
            // TODO реализовать
            throw new UnsupportedOperationException();
        }

        final float DeserializeSingle(byte[] bytes) {
            float result = Helper.ConvertToFloat(bytes);
            return result;
        }

        /**
         * Maps a Java class to its wire type code, and the order of the checks matters. Mapped
         * object classes are tested first, then arrays, then String and enums, so a class passing
         * several tests gets the earliest code. Boxed and primitive forms share a code, Long and
         * long are written as UINT64, and any other class throws UnsupportedOperationException
         * with the class name.
         */
        byte GetDataFieldType(Class type) {
            byte result;

            if (CommunicationClassMapping.IsObjectType(type))
            {
                result = CommunicationConstants.DATAFIELD_TYPE_OBJECT;
            }
            else if (type.isArray())
            {
                result = CommunicationConstants.DATAFIELD_TYPE_ARRAY;
            }
            else if (String.class.isAssignableFrom(type))
            {
                result = CommunicationConstants.DATAFIELD_TYPE_STRING;
            }
            else if (Enum.class.isAssignableFrom(type))
            {
                result = CommunicationConstants.DATAFIELD_TYPE_ENUM;
            }
            else if (Character.class.isAssignableFrom(type) || char.class == type)
            {
                result = CommunicationConstants.DATAFIELD_TYPE_CHAR;
            }
            else if (Integer.class.isAssignableFrom(type) || int.class == type)
            {
                result = CommunicationConstants.DATAFIELD_TYPE_INT32;
            }
            else if (Byte.class.isAssignableFrom(type) || byte.class == type)
            {
                result = CommunicationConstants.DATAFIELD_TYPE_BYTE;
            }
            else if (Long.class.isAssignableFrom(type) || long.class == type)
            {
                result = CommunicationConstants.DATAFIELD_TYPE_UINT64;
            }
            else if (Boolean.class.isAssignableFrom(type) || boolean.class == type)
            {
                result = CommunicationConstants.DATAFIELD_TYPE_BOOLEAN;
            }
            else if (Date.class.isAssignableFrom(type))
            {
                result = CommunicationConstants.DATAFIELD_TYPE_DATETIME;
            }
            else if (BigDecimal.class.isAssignableFrom(type))
            {
                result = CommunicationConstants.DATAFIELD_TYPE_DECIMAL;
            }
            else if (Float.class.isAssignableFrom(type) || float.class == type)
            {
                result = CommunicationConstants.DATAFIELD_TYPE_SINGLE;
            }
            else if (Double.class.isAssignableFrom(type) || double.class == type)
            {
                result = CommunicationConstants.DATAFIELD_TYPE_DOUBLE;
            }
            else if (UUID.class.isAssignableFrom(type))
            {
                result = CommunicationConstants.DATAFIELD_TYPE_GUID;
            }
            else if (Short.class.isAssignableFrom(type) || short.class == type)
            {
                result = CommunicationConstants.DATAFIELD_TYPE_INT16;
            }
            else
            {
                throw new UnsupportedOperationException(type.getName());
            }

            return result;
        }

        // Serialized data sequence:
        //  Command name length (integer)
        //  Command name 
        //  Controller index (1 byte)
        //  Channel index (1 byte)
        //  Device index (1 byte)
        //  Is exception (boolen)
        public DataPacket DeserializeBaseData(byte[] byteData) {
            // Reads the header from position 0 in the order SerializeBaseData wrote it and leaves
            // the cursor on the first data value. The command name is read raw and then passed
            // through Crypter.Decode, and the returned packet carries an empty value array.
            __DeserializationCursor = 0;

            String name = DeserializeName(byteData); //command name
            name = Crypter.Decode(name);

            byte controllerIndex = TakeByte(byteData); //controller index
            byte channelIndex = TakeByte(byteData); //channel index
            byte deviceIndex = TakeByte(byteData); //device index

            // The exception flag is read through the 1-byte buffer with the same rule as
            // DeserializeBoolean: only 1 means true.
            System.arraycopy(byteData, __DeserializationCursor, __BooleanBuffer, 0, __BooleanBuffer.length);
            boolean isException = DeserializeBoolean(__BooleanBuffer);
            __DeserializationCursor += __BooleanBuffer.length;

            DataPacket result = new DataPacket(name, controllerIndex, channelIndex, deviceIndex, isException, new DataValue[] {});
            return result;
        }

        // Serialized data sequence:
        //  Command name length (integer)
        //  Command name 
        //  Controller index (1 byte)
        //  Channel index (1 byte)
        //  Device index (1 byte)
        //  Is exception (boolen)
        //  [] Array of DataValue (while array is not empty)
        public final byte[] Serialize(DataPacket dataPacket) {
            // Writes the header, then every data value as a named top-level value, with no count
            // in between. Deserialize finds the end of the values only from the end of the array,
            // so the result must be delivered as one exact-length message. DataValues() must not
            // be null; an empty array gives a header-only packet.
            if(dataPacket == null) throw new IllegalArgumentException("dataPacket");

            ByteArrayList result = new ByteArrayList(false);

            //name, controller index, channel index, device index
            SerializeBaseData(dataPacket.CommandName(),
                    dataPacket.ControllerIndex(),
                    dataPacket.ChannelIndex(),
                    dataPacket.DeviceIndex(),
                    dataPacket.IsException(),
                    result);

            //serialize data value
            for (DataValue dataValue : dataPacket.DataValues())
            {
                byte[] dataValueBytes = Serialize(dataValue, false);
                result.Add(dataValueBytes);
            }

            return result.ToArray();
        }

        public final String DeserializeCommandName(byte[] byteData) {
            if(byteData == null) throw new IllegalArgumentException("byteData");

            // Reads only the decoded command name and leaves the cursor just after it, so a caller
            // can continue with TakeByte for the index bytes.
            __DeserializationCursor = 0;

            String name = DeserializeName(byteData); //command name
            name = Crypter.Decode(name);

            return name;
        }
        public final DataPacket Deserialize(byte[] byteData) throws ClassNotFoundException {
            if(byteData == null) throw  new IllegalArgumentException("byteData");

            DataPacket result = null;
                
            __DeserializationCursor = 0;

            //get base data packet info
            DataPacket baseDataPacket = DeserializeBaseData(byteData);

            ArrayList<DataValue> dataValues = new ArrayList<DataValue>();
            //read all data values
            while (__DeserializationCursor < byteData.length)
            {
                DataValue dataValue = DeserializeDataValue(byteData, false);
                dataValues.add(dataValue);
            }

            result = new DataPacket(baseDataPacket.CommandName(),
                baseDataPacket.ControllerIndex(),
                baseDataPacket.ChannelIndex(),
                baseDataPacket.DeviceIndex(),
                baseDataPacket.IsException(),
                Helper.ConvertToArray(dataValues, DataValue.class));
            
            return result;
        }

        /**
         * Reads an int count followed by that many raw bytes into a new array and moves the cursor
         * past both. A negative count makes the allocation throw NegativeArraySizeException.
         */
        public final byte[] TakeByteArray(byte[] byteData) {
            if(byteData == null) throw new IllegalArgumentException("byteData");

            int elementsCount = TakeIntegerBytes(byteData);
            byte[] result = new byte[elementsCount];

            System.arraycopy(byteData, __DeserializationCursor, result, 0, elementsCount);
            __DeserializationCursor += elementsCount;

            return result;
        }

        /**
         * Fills the caller's array from index 0 and returns that same array; bytes beyond the
         * count keep their old contents. A count larger than the array throws
         * IllegalArgumentException after the 4-byte prefix has already moved the cursor.
         */
        public final byte[] TakeByteArray(byte[] byteData, byte[] result) {
            if(byteData == null) throw new IllegalArgumentException("byteData");

            int elementsCount = TakeIntegerBytes(byteData);

            if(elementsCount > result.length) throw new IllegalArgumentException("TakeByteArray: elementsCount > result.length");
            
            System.arraycopy(byteData, __DeserializationCursor, result, 0, elementsCount);
            __DeserializationCursor += elementsCount;

            return result;
        }

        /**
         * Copies 8 bytes at the cursor into the scratch buffer, advances the cursor and decodes
         * through Helper. Reading past the end throws IndexOutOfBoundsException from
         * System.arraycopy before the cursor moves.
         */
        public final long TakeLongBytes(byte[] byteData) {
            if(byteData == null) throw new IllegalArgumentException("byteData");

            int cursor = __DeserializationCursor;
            System.arraycopy(byteData, cursor, __LongBuffer, 0, __LongBuffer.length);
            __DeserializationCursor += __LongBuffer.length;

            long result = DeserializeLong(__LongBuffer);

            return result;
        }

        /**
         * Used for every 4-byte length prefix and count in the format; it follows the same copy,
         * advance and decode steps as TakeLongBytes.
         */
        public final int TakeIntegerBytes(byte[] byteData) {
            if(byteData == null) throw new IllegalArgumentException("byteData");

            int cursor = __DeserializationCursor;
            System.arraycopy(byteData, cursor, __IntegerBuffer, 0, __IntegerBuffer.length);
            __DeserializationCursor += __IntegerBuffer.length;

            int result = DeserializeInt(__IntegerBuffer);

            return result;
        }

        public final short TakeShortBytes(byte[] byteData) {
            if(byteData == null) throw new IllegalArgumentException("byteData");

            int cursor = __DeserializationCursor;
            System.arraycopy(byteData, cursor, __ShortBuffer, 0, __ShortBuffer.length);
            __DeserializationCursor += __ShortBuffer.length;

            short result = DeserializeShort(__ShortBuffer);

            return result;
        }

        /**
         * Reads one raw byte, as done for the controller, channel and device indexes of the
         * header.
         */
        public final byte TakeByte(byte[] byteData) {
            if(byteData == null) throw new IllegalArgumentException("byteData");

            byte result = byteData[__DeserializationCursor];
            __DeserializationCursor++;

            return result;
        }

        /**
         * Reads a length-prefixed string through the same name cache as the format's names, but
         * without Crypter decoding.
         */
        public final String TakeString(byte[] byteData) {
            if(byteData == null) throw new IllegalArgumentException("byteData");

            String result = DeserializeName(byteData);
            return result;
        }

        /// <summary>
        /// Set deserialization cursor to 0 value
        /// </summary>
        public final void Reinitialize() {
            // Needed before reading a new array with the Take methods, since only Deserialize,
            // DeserializeBaseData and DeserializeCommandName reset the cursor themselves.
            __DeserializationCursor = 0;
        }

        /// <summary>
        /// Increase deserialization cursor by "value"
        /// </summary>
        public final void IncreaseDeserializationCursor( int value) {
            // There is no bounds check, and a negative value moves the cursor back so that a
            // caller can re-read bytes.
            __DeserializationCursor += value;
        }

        public final int DeserializationCursor() {
            return __DeserializationCursor;
        }


        /**
         * Dispatches on the runtime type to the matching overload. Byte arrays are returned as the
         * same instance, and strings are written without a length prefix. Boolean, Character and
         * other types throw UnsupportedOperationException, and a null param throws
         * NullPointerException when the message calls getClass().
         */
        public final byte[] Serialize(Object param) {
            byte[] result;
            
            if (param instanceof Byte)
            {
                result= Serialize((Byte) param);
            }
            else if (param instanceof Integer)
            {
                result= Serialize((Integer) param);
            }
            else if (param instanceof Short)
            {
                result= Serialize((Short) param);
            }
            else if (param instanceof Long)
            {
                result= Serialize((Long) param);
            }
            else if (param instanceof byte[])
            {
                result= (byte[]) param;
            }
            else if(param instanceof Double)
            {
                result = Serialize((Double) param);
            }
            else if(param instanceof Float)
            {
                result = Serialize((Float) param);
            }
            else if(param instanceof String)
            {
                result = Serialize((String) param);
            }
            else
            {
                throw new UnsupportedOperationException("Serialize(Object param): param is " + param.getClass().getName() );
            }

            return result;
         }

         /**
          * Packs the parameters back to back from index 0 of buffer with no prefixes or type
          * bytes, so the reader must already know the sequence. For an Integer then a Short with
          * 4- and 2-byte encodings, bytes 0–3 and 4–5 are filled and a 6-byte buffer is exactly
          * enough. When a parameter does not fit, the earlier ones have already been copied, so
          * the exception leaves the buffer partly written.
          */
         public final void SerializeToArray(byte[] buffer, Object... params) {
            if(buffer == null) throw  new IllegalArgumentException("buffer");
            if(params == null) throw  new IllegalArgumentException("params");

            int cursor = 0;

            for (int i = 0; i < params.length; i++)
            {                 
                Object param = params[i];

                byte[] paramBytes = Serialize(param);

                if (buffer.length < cursor + paramBytes.length)
                    throw new UnsupportedOperationException("buffer.length < cursor + paramBytes.length");
                System.arraycopy(paramBytes, 0, buffer, cursor, paramBytes.length);

                cursor += paramBytes.length;
            }
        }
}
