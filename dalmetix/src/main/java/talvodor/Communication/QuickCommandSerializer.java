package talvodor.Communication;

import dalmetix.ATARegisters;
import dalmetix.ATAResultWithData;
import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.ATAResult;
import dalmetix.Enums.DataDirection;
import dalmetix.Enums.FillType;
import dalmetix.Enums.IOMode;
import dalmetix.Enums.SCSIResult;
import dalmetix.SCSIResultWithData;
import dalmetix.SCSIWritingResultSet;

import talvodor.Common.ByteArrayList;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * Writes commands as fixed binary layouts and reads them back. Each Transform method reads its
 * fields in one fixed order through the formatter's Take calls, so that order must match the
 * writer's layout exactly; swapping two calls misreads every later field.
 */
public class QuickCommandSerializer
{
	/** Default size of a buffer for writing bytes from a command: 512 bytes. */
	public final static int DEFAULT_BYTE_LIST_SIZE = 512;
	
	/** Data serializer/deserializer. */
	protected BinaryDataFormatter __Formatter;

	/** Returns data serializer/deserializer. */
	public BinaryDataFormatter Formatter() { return __Formatter; }
	
	/** The same buffer for reading bytes in case of execution of GPIO command. */
	protected final byte[] __GPIOReadBuffer;
	
	/** The same buffer for reading bytes in case of execution of GPIO command. */
	protected final byte[] __GPIOReadMeasure1024Buffer;
	/** The same buffer for reading bytes in case of execution of GPIO command. */
	protected final byte[] __GPIOReadMeasure1600Buffer;
	
	
	/** Creates a quick command serialiser. */
	public QuickCommandSerializer(BinaryDataFormatter formatter)
	{
		if (formatter == null)
			throw new IllegalArgumentException("formatter");
		
		__Formatter = formatter;

		// Allocated once per instance and passed to every GPIO decode. TransformBytesToGPIOCommand
		// picks one by total packet length.
		__GPIOReadBuffer = new byte[16];
		__GPIOReadMeasure1024Buffer = new byte[1024];
		__GPIOReadMeasure1600Buffer = new byte[1600];
	}
	
	/** Returns a number of bytes, necessary to communicate the base information about the command. */
	protected int CalculateBaseDataSize(CommandPacket command)
	{
		// A 4-byte length prefix, one byte per name character, then four single bytes. The name
		// "Read" gives 4 + 4 + 4 = 12.
		int bytesCount = 4 + command.CommandName().length() + 1 + 1 + 1 + 1; // name, controller index, channel index device index, exception state.
		return bytesCount;
	}
	
	/** Returns the number of bytes, necessary to send the command.
	 * @throws UnsupportedOperationException If bytes array size can't be calculated for this command. */
	protected int CalculateSizeInBytes(CommandPacket command)
	{
		// Estimate for the output capacity; each branch must mirror what SerializeParameters
		// writes. Object[] elements are always boxed, so getClass() never yields a primitive class
		// and the int.class comparisons never match outside arrays. A null parameter throws
		// NullPointerException at getClass(). A Character parameter has no branch here and reaches
		// the final throw.
		int size = CalculateBaseDataSize(command);	// Base size.

		// Calculate parameters size.
		for(Object param : command.Parameters())
		{
			Class type = param.getClass();
			if (type.isArray())
			{
				Class elementType = type.getComponentType();
				if (Byte.class.isAssignableFrom(elementType) ||
						byte.class == elementType) //byte array
				{
					// Count prefix plus raw bytes: a 100-byte array adds 104.
					size += 4;
					size += ((byte[])param).length;
				}
				else if(Long.class.isAssignableFrom(elementType) ||
						long.class == elementType) //long array
				{
					// Count prefix plus 8 bytes per element: 3 longs add 4 + 24 = 28.
					size += 4;
					size += ((long[])param).length * 8;
				}
				else
					throw new UnsupportedOperationException("SerializeParameters: " +type.toString()+", element type "+elementType.toString()); //arrays of other elements are not supported.
			}
			else if (String.class.isAssignableFrom(type)) //String
			{
				// Counted as one byte per character after a 4-byte prefix.
				size += 4;
				size += ((String)param).length();
			}
			else if (Enum.class.isAssignableFrom(type) || type.isEnum()) //Enum
			{
				int bytesCount = GetEnumSize(type, param);
				size += bytesCount;
			}
			else if (Integer.class.isAssignableFrom(type) ||
					 int.class == type)  //Integer
				size += 4;
			else if (Byte.class.isAssignableFrom(type) ||
					 byte.class == type)  //byte
				size += 1;
			else if (Short.class.isAssignableFrom(type))
				size += 2;
			else if (Long.class.isAssignableFrom(type) ||
					 long.class == type)  //long
				size += 8;
			else if (Boolean.class.isAssignableFrom(type) ||
					 boolean.class == type)  //boolean
				size += 1;
			else if (Date.class.isAssignableFrom(type))  //Date
				throw new UnsupportedOperationException("CalculateSizeInBytes: Date");	
			else if (BigDecimal.class.isAssignableFrom(type))  //BigDecimal
				throw new UnsupportedOperationException("CalculateSizeInBytes: Bigdecimal");
			else if (Float.class.isAssignableFrom(type) ||
					 float.class == type)  //float
				size += 4;
			else if (Double.class.isAssignableFrom(type) ||
					 double.class == type)  //double
				size += 8;
			else
				throw new UnsupportedOperationException("SerializeParameters: " +type.toString()); // unknown parameter type
		}

		return size;
	}
	
	/**
	 * Returns a size of enum serialization.
	 * */
	protected int GetEnumSize(Class type, Object param)
	{
		// Type name and constant text each get a 4-byte prefix. A 21-character type name and a
		// 5-character constant give 4 + 21 + 4 + 5 = 34. toString() is used, so a constant that
		// overrides it changes the size.
		int bytesCount = 0;
		
		String typeName = type.getCanonicalName();
		bytesCount += 4;
		bytesCount += typeName.length();
		
		String stringEnum = ((Enum)param).toString();
		bytesCount += 4;
		bytesCount += stringEnum.length();

		return bytesCount;
	}
	
	/**
	 * Transform parameters into binary representation and saves them into "result".
	 * @param parameters CommandPackets parameters.
	 * @param result Byte array with serialized parameters data. 
	 */
	protected void SerializeParameters(Object[] parameters, ByteArrayList result)
	{	
		// Parameters are written in array order, and the reader must take them back in that same
		// order.
		if (parameters == null)
			throw new IllegalArgumentException("parameters");
		
		if (result == null)
			throw new IllegalArgumentException("result");
		
		//serialise parameters
		for(Object param : parameters)
		{
			byte[] bytes = null;
			Class type = param.getClass();
			if (type.isArray())
			{
				Class elementType = type.getComponentType();
				if (Byte.class.isAssignableFrom(elementType) ||
						byte.class == elementType) //byte array
				{
					byte[] sizePrefix = __Formatter.Serialize(((byte[])param).length);
					result.Add(sizePrefix);
					bytes = (byte[])param;
				}
				else if(Long.class.isAssignableFrom(elementType) ||
						long.class == elementType) //long array
				{
					long[] data = (long[])param;
					
					// The prefix holds the element count, not the byte count: 3 longs write 3,
					// then 24 bytes.
					byte[] sizePrefix = __Formatter.Serialize(data.length);
					result.Add(sizePrefix);
					
					bytes = new byte[data.length * 8];
					for(int i=0; i < data.length;i++)
					{
						byte[] longInBytes = __Formatter.Serialize(Long.valueOf(data[i]));
						// Exactly 8 bytes are copied per element, at offset i * 8.
						System.arraycopy(longInBytes, 0, bytes, i* 8, 8);
					}
				}
				else
					throw new UnsupportedOperationException("SerializeParameters: " +type.toString()+", element type "+elementType.toString()); //arrays of other elements are not supported.
			}
			else if (String.class.isAssignableFrom(type)) //String
			{
				bytes = __Formatter.SerializeName((String)param);
			}
			else if (Enum.class.isAssignableFrom(type) || type.isEnum()) //Enum
			{
				bytes = __Formatter.Serialize((Enum)param, type);
			}
			else if  (Character.class.isAssignableFrom(type) ||
					  char.class == type) // char
			{
				bytes = __Formatter.Serialize((Character)param);
			}
			else if (Integer.class.isAssignableFrom(type) ||
					 int.class == type)  //Integer
				bytes = __Formatter.Serialize((Integer)param);
			else if (Byte.class.isAssignableFrom(type) ||
					 byte.class == type)  //byte
				bytes = __Formatter.Serialize((Byte)param);
			else if (Short.class.isAssignableFrom(type)) //short
				bytes = __Formatter.Serialize((Short)param);
			else if (Long.class.isAssignableFrom(type) ||
					 long.class == type)  //long
				bytes = __Formatter.Serialize((Long)param);
			else if (Boolean.class.isAssignableFrom(type) ||
					 boolean.class == type)  //boolean
				bytes = __Formatter.Serialize((Boolean)param);
			else if (Date.class.isAssignableFrom(type))  //Date
				bytes = __Formatter.Serialize((Date)param);	
			else if (BigDecimal.class.isAssignableFrom(type))  //BigDecimal
				bytes = __Formatter.Serialize((BigDecimal)param);	
			else if (Float.class.isAssignableFrom(type) ||
					 float.class == type)  //float
				bytes = __Formatter.Serialize((Float)param);
			else if (Double.class.isAssignableFrom(type) ||
					double.class == type)  //double
				bytes = __Formatter.Serialize((Double)param);
			else
				throw new UnsupportedOperationException("SerializeParameters: " +type.toString()); // unknown parameter type
			// An unsupported type throws before its bytes are added, but bytes of earlier
			// parameters stay in result.
			result.Add(bytes);
		}
	}
	
	/**
	 * Transform parameters into binary representation and saved them into "result".
	 * @param parameters CommandPackets parameters.
	 * @param result Byte buffer with serialized parameters data. 
	 * @param dataCursor shift to data start.
	 */
	protected void SerializeParameters(Object[] parameters, ByteBuffer result, int dataCursor)
	{
		
		if (parameters == null)
			throw new IllegalArgumentException("parameters");
		
		if (result == null)
			throw new IllegalArgumentException("result");
		
		//serialise parameters
		for(Object param : parameters)
		{
			byte[] bytes = null;
			Class type = param.getClass();
			// Unlike the list overload, only byte arrays are accepted here; long arrays throw.
			if (type.isArray())
			{
				Class elementType = type.getComponentType();
				if (Byte.class.isAssignableFrom(elementType) ||
						byte.class == elementType) //byte array
				{
					byte[] sizePrefix = __Formatter.Serialize(((byte[])param).length);
					result.put(sizePrefix,0,sizePrefix.length);
					dataCursor += sizePrefix.length;
					bytes = (byte[])param;
				}
				else
					throw new UnsupportedOperationException("SerializeParameters: " +type.toString()+", element type "+elementType.toString()); //arrays of other elements are not supported.
			}
			else if (String.class.isAssignableFrom(type)) //String
			{
				bytes = __Formatter.SerializeName((String)param);
			}
			else if (Enum.class.isAssignableFrom(type) || type.isEnum()) //Enum
			{
				bytes = __Formatter.Serialize((Enum)param, type);
			}
			else if  (Character.class.isAssignableFrom(type) ||
					  char.class == type) // char
			{
				bytes = __Formatter.Serialize((Character)param);
			}
			else if (Integer.class.isAssignableFrom(type) ||
					 int.class == type)  //Integer
				bytes = __Formatter.Serialize((Integer)param);
			else if (Byte.class.isAssignableFrom(type) ||
					 byte.class == type)  //byte
				bytes = __Formatter.Serialize((Byte)param);
			else if (Short.class.isAssignableFrom(type)) //short
				bytes = __Formatter.Serialize((Short)param);
			else if (Long.class.isAssignableFrom(type) ||
					 long.class == type)  //long
				bytes = __Formatter.Serialize((Long)param);
			else if (Boolean.class.isAssignableFrom(type) ||
					 boolean.class == type)  //boolean
				bytes = __Formatter.Serialize((Boolean)param);
			else if (Date.class.isAssignableFrom(type))  //Date
				bytes = __Formatter.Serialize((Date)param);	
			else if (BigDecimal.class.isAssignableFrom(type))  //BigDecimal
				bytes = __Formatter.Serialize((BigDecimal)param);	
			else if (Float.class.isAssignableFrom(type) ||
					 float.class == type)  //float
				bytes = __Formatter.Serialize((Float)param);
			else if (Double.class.isAssignableFrom(type) ||
					double.class == type)  //double
				bytes = __Formatter.Serialize((Double)param);
			else
				throw new UnsupportedOperationException("SerializeParameters: " +type.toString()); // unknown parameter type
			// put advances the buffer's position and throws BufferOverflowException when fewer
			// bytes remain than requested.
			result.put(bytes,0,bytes.length);
			dataCursor += bytes.length;
		}
	}

	
	
	/**
	 * Recovers parameters of verify command from the byte array and creates a new command instance.
	 * @param byteData Bytes array.
	 * @return Returns recovered command.
	 * @throws ClassNotFoundException 
	 */
	CommandPacket TransformBytesToVerifyCommand(byte[] byteData) throws ClassNotFoundException
	{
		// The device location arrives as a full enum here, while the SCSI layouts send it as one
		// index byte.
		if (byteData == null)
			throw new IllegalArgumentException("byteData");
		
		//base data
		DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);
		
		//parameters
		ATADeviceLocation deviceLocation = (ATADeviceLocation)__Formatter.TakeEnum(byteData);
		long lba = __Formatter.TakeLongBytes(byteData);
		short lbCount = __Formatter.TakeShortBytes(byteData);

		CommandPacket result = new CommandPacket(baseDataPacket.CommandName(),
											     baseDataPacket.ControllerIndex(),
											     baseDataPacket.ChannelIndex(),
											     baseDataPacket.DeviceIndex(),
											     baseDataPacket.IsException(),
											     deviceLocation, lba, lbCount);
		
		return result;
	}
	
	
	/**
	 * Recovers parameters of scsi read command from the byte array and creates a new command instance.
	 * @param byteData Bytes array.
	 * @return Returns recovered command.
	 * @throws ClassNotFoundException 
	 */
	CommandPacket TransformBytesToScsiReadTimeoutCommand(byte[] byteData) throws ClassNotFoundException
	{
		if (byteData == null)
			throw new IllegalArgumentException("byteData");
		
		//base data
		DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);
		
		//parameters
		byte deviceLocationIndex = __Formatter.TakeByte(byteData);
		// Index 0 means dlMaster, and every other value, negative ones included, means dlSlave.
		ATADeviceLocation deviceLocation = ConvertByteToATADeviceLocation(deviceLocationIndex);
		
		long lba = __Formatter.TakeLongBytes(byteData);
		int lbCount = __Formatter.TakeIntegerBytes(byteData);
		int bytesPerLB = __Formatter.TakeIntegerBytes(byteData);
		// Read by ordinal: a byte outside IOMode's range throws ArrayIndexOutOfBoundsException,
		// and reordering IOMode's constants changes what each byte means.
		IOMode ioMode= IOMode.values()[__Formatter.TakeByte(byteData)];
		int timeOut = __Formatter.TakeIntegerBytes(byteData);

		CommandPacket result = new CommandPacket(baseDataPacket.CommandName(),
											     baseDataPacket.ControllerIndex(),
											     baseDataPacket.ChannelIndex(),
											     baseDataPacket.DeviceIndex(),
											     baseDataPacket.IsException(),
											     deviceLocation, lba, lbCount, bytesPerLB, ioMode, timeOut);
		
		return result;
	}
	
	
	/**
	 * Recovers parameters of scsi read command from the byte array and creates a new command instance.
	 * @param byteData Bytes array.
	 * @return Returns recovered command.
	 * @throws ClassNotFoundException 
	 */
	CommandPacket TransformBytesToScsiReadCommand(byte[] byteData) throws ClassNotFoundException
	{
		if (byteData == null)
			throw new IllegalArgumentException("byteData");
		
		//base data
		DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);
		
		//parameters
		byte deviceLocationIndex = __Formatter.TakeByte(byteData);
		ATADeviceLocation deviceLocation = ConvertByteToATADeviceLocation(deviceLocationIndex);
		
		long lba = __Formatter.TakeLongBytes(byteData);
		int lbCount = __Formatter.TakeIntegerBytes(byteData);
		int bufferSize = __Formatter.TakeIntegerBytes(byteData);

		CommandPacket result = new CommandPacket(baseDataPacket.CommandName(),
											     baseDataPacket.ControllerIndex(),
											     baseDataPacket.ChannelIndex(),
											     baseDataPacket.DeviceIndex(),
											     baseDataPacket.IsException(),
											     deviceLocation, lba, lbCount, bufferSize);
		
		return result;
	}
	
	/**
	 * Recovers parameters of scsi read command from the byte array and creates a new command instance.
	 * @param byteData Bytes array.
	 * @return Returns recovered command.
	 * @throws ClassNotFoundException 
	 */
	CommandPacket TransformBytesToPlanReadInCacheCommand(byte[] byteData) throws ClassNotFoundException
	{
		if (byteData == null)
			throw new IllegalArgumentException("byteData");
		
		//base data
		DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);
		
		//parameters
		byte deviceLocationIndex = __Formatter.TakeByte(byteData);
		ATADeviceLocation deviceLocation = ConvertByteToATADeviceLocation(deviceLocationIndex);
		
		long lba = __Formatter.TakeLongBytes(byteData);
		int lbCount = __Formatter.TakeIntegerBytes(byteData);
		int bufferSize = __Formatter.TakeIntegerBytes(byteData);
		IOMode ioMode= IOMode.values()[__Formatter.TakeByte(byteData)];

		CommandPacket result = new CommandPacket(baseDataPacket.CommandName(),
											     baseDataPacket.ControllerIndex(),
											     baseDataPacket.ChannelIndex(),
											     baseDataPacket.DeviceIndex(),
											     baseDataPacket.IsException(),
											     deviceLocation, lba, lbCount, bufferSize,ioMode);
		
		return result;
	}
	
	/**
	 * Recovers parameters of scsi write command from the byte array and creates a new command instance.
	 * @param byteData Bytes array.
	 * @return Returns recovered command.
	 * @throws ClassNotFoundException 
	 */
	CommandPacket TransformBytesToScsiWriteCommand(byte[] byteData) throws ClassNotFoundException
	{
		if (byteData == null)
			throw new IllegalArgumentException("byteData");
		
		//base data
		DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);
		
		//parameters
		byte[] inputBuffer = __Formatter.TakeByteArray(byteData);
		
		// Here the data buffer comes before the location byte, unlike the read layouts.
		byte deviceLocationIndex = __Formatter.TakeByte(byteData);
		ATADeviceLocation deviceLocation = ConvertByteToATADeviceLocation(deviceLocationIndex);
		
		long lba = __Formatter.TakeLongBytes(byteData);
		int lbCount = __Formatter.TakeIntegerBytes(byteData);
		int bytesPerLB = __Formatter.TakeIntegerBytes(byteData);

		CommandPacket result = new CommandPacket(baseDataPacket.CommandName(),
											     baseDataPacket.ControllerIndex(),
											     baseDataPacket.ChannelIndex(),
											     baseDataPacket.DeviceIndex(),
											     baseDataPacket.IsException(),
											     inputBuffer, deviceLocation, lba, lbCount, bytesPerLB);
		
		return result;
	}
	
	/** Transform an array of bytes to one of read status commands. */
	public CommandPacket TransformBytesToOneOfReadStatusCommands(byte[] byteData) throws ClassNotFoundException
	{
		if (byteData == null)
			throw new IllegalArgumentException("byteData");
		
		//base data
		DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);
		
		//parameters
		byte deviceLocationIndex = __Formatter.TakeByte(byteData);
		ATADeviceLocation deviceLocation = ConvertByteToATADeviceLocation(deviceLocationIndex);

		CommandPacket result = new CommandPacket(baseDataPacket.CommandName(),
											     baseDataPacket.ControllerIndex(),
											     baseDataPacket.ChannelIndex(),
											     baseDataPacket.DeviceIndex(),
											     baseDataPacket.IsException(),
											     deviceLocation);
		
		return result;
	}

	/**
	 * Recovers parameters of ata command from the byte array and creates a new command instance.
	 * @param byteData Bytes array.
	 * @return Returns recovered command.
	 * @throws ClassNotFoundException 
	 */
	CommandPacket TransformBytesToProcessAtaCommand(byte[] byteData) throws ClassNotFoundException
	{
		// Layout: direction enum, buffer size, bytes per LBA, the data buffer only for ddOut,
		// register bytes, then a 2-byte flags short.
		if (byteData == null)
			throw new IllegalArgumentException("byteData");
		
		//base data
		DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);
		
		//parameters
		DataDirection dataDirection = (DataDirection)__Formatter.TakeEnum(byteData);
		int bufferSize = __Formatter.TakeIntegerBytes(byteData);
		int bytesPerLBA = __Formatter.TakeIntegerBytes(byteData);
		byte[] buffer = null;
		
		if (dataDirection.equals(DataDirection.ddOut))
		{
			buffer = __Formatter.TakeByteArray(byteData);
		}
		
		byte[] inRegisters = __Formatter.TakeByteArray(byteData);
		
		short initializedRegistersFlags = __Formatter.TakeShortBytes(byteData);
		
		ATARegisters registers = new ATARegisters(inRegisters, initializedRegistersFlags);
		
		Object[] parameters = null;

		// The same ddOut test decides whether buffer is the fifth parameter, so the packet carries
		// four or five parameters.
		if (dataDirection.equals(DataDirection.ddOut))
			parameters = new Object[] {dataDirection, registers, bufferSize, bytesPerLBA, buffer};
		else
			parameters = new Object[] {dataDirection, registers, bufferSize, bytesPerLBA};
		
		CommandPacket result = new CommandPacket(baseDataPacket.CommandName(),
											     baseDataPacket.ControllerIndex(),
											     baseDataPacket.ChannelIndex(),
											     baseDataPacket.DeviceIndex(),
											     baseDataPacket.IsException(),
											     parameters);
		
		return result;
	}

	/**
	* Serializes command to bytes array. Use this routine to transform standard command to byte array.
	* @param command Command to be serialized.
	* @return Bytes array, which contains all command data.
	*/
	public ByteArrayList TransformToBytes(CommandPacket command)
	{
		if (command == null)
			throw new IllegalArgumentException("command");

		//create byte array
		int size = CalculateSizeInBytes(command);
		// CalculateSizeInBytes runs first, so a Date, BigDecimal or char parameter throws
		// UnsupportedOperationException before anything is written.
		ByteArrayList result = new ByteArrayList(size, true);
		
		//store base data
		__Formatter.SerializeBaseData(command.CommandName(), command.ControllerIndex(), 
									  command.ChannelIndex(), command.DeviceIndex(),
									  command.IsException(), result);
		
		//store parameters
		SerializeParameters(command.Parameters(), result);

		return result;
	}
	
	/**
	 * Serializes FlushDiskToDiskCopyStateCommand to byte array.
	 * */
	ByteArrayList TransformFlushDiskToDiskCopyStateCommandToBytes(CommandPacket command)
	{
		
		if (command == null)
			throw new IllegalArgumentException("command");
		
		//Create result with standard capacity.
		ByteArrayList result = new ByteArrayList(500, true);
		
		//store base data
		__Formatter.SerializeBaseData(command.CommandName(), command.ControllerIndex(), 
									  command.ChannelIndex(), command.DeviceIndex(),
									  command.IsException(), result);
		
		// Exactly one parameter, a SCSIWritingResultSet, is required. Any other count throws after
		// base data is already in the local result.
		if (command.Parameters().length != 1)
			throw new IllegalArgumentException("TransformFlushDiskToDiskCopyStateCommandToBytes: command.Parameters().length != 1");
		
		SCSIWritingResultSet writingSet = (SCSIWritingResultSet)command.Parameters()[0];

		//store IsWritingNow.
		byte[] bytes = __Formatter.Serialize(Boolean.valueOf(writingSet.IsWritingNow()));
		result.Add(bytes);
		
		//store results count
		bytes = __Formatter.Serialize(writingSet.Results().length);
		result.Add(bytes);
		
		//store results.
		for(SCSIResultWithData resultWithData : writingSet.Results())
		{
			// The SCSI result goes as one ordinal byte here, not as the full enum written by
			// TransformScsiResultsCommandToBytes.
			result.Add((byte)resultWithData.SCSIResult().ordinal());
			
			bytes = __Formatter.Serialize(resultWithData.BytesProcessed());
			result.Add(bytes);
			
			bytes = __Formatter.Serialize(Long.valueOf(resultWithData.LongResult()));
			result.Add(bytes);
			
			bytes = __Formatter.Serialize(resultWithData.IntegerSubresult());
			result.Add(bytes);
		}
		
		return result;
	}

	/**
	 * Serializes MediaScanFlushResultsCommand command to byte array.
	 * */
	ByteArrayList TransformMediaScanFlushResultsCommandToBytes(CommandPacket command)
	{
		if (command == null)
			throw new IllegalArgumentException("command");
		
		//Create result with standard capacity.
		ByteArrayList result = new ByteArrayList(1024, false);
		
		//store base data
		__Formatter.SerializeBaseData(command.CommandName(), command.ControllerIndex(), 
									  command.ChannelIndex(), command.DeviceIndex(),
									  command.IsException(), result);
		
		if (command.Parameters().length != 1)
			throw new IllegalArgumentException("TransformMediaScanFlashResultsCommandToBytes: command.Parameters().length != 1");
		
		ATAResultWithData[] results = (ATAResultWithData[])command.Parameters()[0];
		
		//store results count
		byte[] bytes = __Formatter.Serialize(results.length);
		result.Add(bytes);
		
		//store results.
		for(ATAResultWithData resultWithData : results)
		{
			// Written as a full enum with its type name, so each result costs more than an ordinal
			// byte.
			bytes = __Formatter.Serialize(resultWithData.AtaResult(), ATAResult.class);
			result.Add(bytes);

			bytes = __Formatter.Serialize(Long.valueOf(resultWithData.LongResult()));
			result.Add(bytes);
			
			bytes = __Formatter.Serialize(resultWithData.IntegerResult());
			result.Add(bytes);
		}
		
		return result;
	}

	/**
	 * Serialize FlushFillEraserResultsCommand to byte array.
	 * */
	ByteArrayList TransformScsiResultsCommandToBytes(CommandPacket command)
	{
		if (command == null)
			throw new IllegalArgumentException("command");
		
		//Create result with standard capacity.
		ByteArrayList result = new ByteArrayList(1024, false);
		
		//store base data
		__Formatter.SerializeBaseData(command.CommandName(), command.ControllerIndex(), 
									  command.ChannelIndex(), command.DeviceIndex(),
									  command.IsException(), result);
		
		if (command.Parameters().length != 1)
			throw new IllegalArgumentException("TransformFlushFillEraserResultsCommandToBytes: command.Parameters().length != 1");
		
		SCSIResultWithData[] results = (SCSIResultWithData[])command.Parameters()[0];
		
		//store results count
		byte[] bytes = __Formatter.Serialize(results.length);
		result.Add(bytes);
		
		//store results.
		for(SCSIResultWithData resultWithData : results)
		{
			bytes = __Formatter.Serialize(resultWithData.SCSIResult(), SCSIResult.class);
			result.Add(bytes);

			bytes = __Formatter.Serialize(Long.valueOf(resultWithData.LongResult()));
			result.Add(bytes);
			
			bytes = __Formatter.Serialize(resultWithData.IntegerSubresult());
			result.Add(bytes);
		}
		
		return result;
	}

	/**
	 * Serialize ReadSectors command to byte array.
	 * */
	ByteArrayList TransformReadSectorsCommandToBytes(CommandPacket command)
	{
		if (command == null)
			throw new IllegalArgumentException("command");
		
		// Exact size: base + 1 + 4 + clipped data length + 4 + 8.
		int size = CalculateSizeOfReadSectorsCommand(command);
		
		ByteArrayList result = new ByteArrayList(size, true);
		
		//store base data
		__Formatter.SerializeBaseData(command.CommandName(), command.ControllerIndex(), 
									  command.ChannelIndex(), command.DeviceIndex(),
									  command.IsException(), result);
		
		// Parameters must be, in order, a Byte result, a byte[] data array, an Integer processed
		// count and a Long. The casts throw otherwise, and a null Integer or Long throws
		// NullPointerException on unboxing.
		byte scsiResult = (byte)command.Parameters()[0];
		byte[] byteData = (byte[])command.Parameters()[1];
		int bytesProcessed = (int)command.Parameters()[2];
		long longResult = (long)command.Parameters()[3];
		
		//store scsi result
		result.Add(scsiResult);
		
		//store bytes data
		int bytesTrullyProcessed = (byteData.length < bytesProcessed)?byteData.length : bytesProcessed;
		
		// Only min(array length, bytesProcessed) bytes are sent: a 4096-byte array with 512
		// processed sends 512. bytesProcessed itself is still written after the data.
		byte[] byteCount = __Formatter.Serialize(bytesTrullyProcessed);
		result.Add(byteCount);
		
		result.Add(byteData, 0, bytesTrullyProcessed);
		
		//store bytes processed.
		byte[] bytesProcessedBytes = __Formatter.Serialize(bytesProcessed);
		result.Add(bytesProcessedBytes);

		//store longresult
		byte[] longBytes = __Formatter.Serialize(Long.valueOf(longResult));
		result.Add(longBytes);
		
		return result;
	}

	/**
	 * Serializes EraseWithPatternCommand to byte array.
	 * */
	ByteArrayList TransformEraseWithPatternCommandToBytes(CommandPacket command)
	{
		if (command == null)
			throw new IllegalArgumentException("command");
		
		int size = CalculateBaseDataSize(command);
		// Base data, one ordinal byte for the result, then a 4-byte count.
		size += 1; //enum value
		size += 4; //result value.
		ByteArrayList result = new ByteArrayList(size, true);
		
		//store base data
		__Formatter.SerializeBaseData(command.CommandName(), command.ControllerIndex(), 
									  command.ChannelIndex(), command.DeviceIndex(),
									  command.IsException(), result);
			
		SCSIResult scsiResult = (SCSIResult)command.Parameters()[0];
		// Sent as an ordinal, so reordering SCSIResult's constants changes the wire value.
		result.Add((byte)scsiResult.ordinal());
		
		int bytesProcessed = (int)command.Parameters()[1];

		//store bytes processed.
		byte[] intBytes = __Formatter.Serialize(bytesProcessed);
		result.Add(intBytes);
		
		return result;
	}
	
	/**
	 * Recovers parameters of GPIO command from the byte array and creates a new command instance.
	 * @param byteData Bytes array.
	 * @return Returns recovered command.
	 */
	CommandPacket TransformBytesToGPIOCommand(byte[] byteData)
	{
		if (byteData == null)
			throw new IllegalArgumentException("byteData");
		

		//base data
		DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);
		
		//parameters
		int endPoint = __Formatter.TakeIntegerBytes(byteData);
		byte[] inputBuffer;
		// The buffer is chosen by whole packet length, not array length. Under 200 bytes uses the
		// 16-byte buffer, 200 to 1299 the 1024-byte one, and 1300 and up the 1600-byte one.
		if (byteData.length < 200)
		{
			 inputBuffer = __Formatter.TakeByteArray(byteData, __GPIOReadBuffer);
		}
		else if (byteData.length < 1300)
		{
			inputBuffer = __Formatter.TakeByteArray(byteData, __GPIOReadMeasure1024Buffer);
		}
		else
		{
			inputBuffer = __Formatter.TakeByteArray(byteData, __GPIOReadMeasure1600Buffer);
		}
		int bytesRead = __Formatter.TakeIntegerBytes(byteData);
		int timeOut = __Formatter.TakeIntegerBytes(byteData);

		CommandPacket result = new CommandPacket(baseDataPacket.CommandName(),
											     baseDataPacket.ControllerIndex(),
											     baseDataPacket.ChannelIndex(),
											     baseDataPacket.DeviceIndex(),
											     baseDataPacket.IsException(),
											     endPoint, inputBuffer, bytesRead, timeOut);
		
		return result;
	}
	
	/**
	 * Recovers command from array of bytes.
	 * @param byteData Bytes array.
	 * @return Returns recovered command.
	 */
	CommandPacket TransformBytesCommandWithoutParameters(byte[] byteData)
	{
		if (byteData == null)
			throw new IllegalArgumentException("byteData");

		//base data
		DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);

		CommandPacket result = new CommandPacket(baseDataPacket.CommandName(),
											     baseDataPacket.ControllerIndex(),
											     baseDataPacket.ChannelIndex(),
											     baseDataPacket.DeviceIndex(),
											     baseDataPacket.IsException());
		
		return result;
	}
		
	/**
	 * Recovers parameters of media scan read command from the byte array and creates a new command instance.
	 * @param byteData Bytes array.
	 * @return Returns recovered command.
	 * @throws ClassNotFoundException 
	 */
	CommandPacket TransformToMediaScanReadCommand(byte[] byteData) throws ClassNotFoundException
	{
		if (byteData == null)
			throw new IllegalArgumentException("byteData");
		
		//base data
		DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);
		
		//paramters
		long lba = __Formatter.TakeLongBytes(byteData);
		
		CommandPacket result = new CommandPacket(baseDataPacket.CommandName(),
											     baseDataPacket.ControllerIndex(),
											     baseDataPacket.ChannelIndex(),
											     baseDataPacket.DeviceIndex(),
											     baseDataPacket.IsException(),
											     lba);

		return result;
	}
	
	
	/** Recovers command from array of bytes. */
	CommandPacket TransformToCommandWithoutParameters(byte[] byteData)
	{
		if (byteData == null)
			throw new IllegalArgumentException("byteData");
		
		//base data
		DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);

		CommandPacket result = new CommandPacket(baseDataPacket.CommandName(),
												 baseDataPacket.ControllerIndex(),
											     baseDataPacket.ChannelIndex(),
											     baseDataPacket.DeviceIndex(),
											     baseDataPacket.IsException());
			
		return result;
	}
	
	/**
	 * Recovers parameters of CompareBlocks command from the byte array and creates a new command instance.
	 * @param byteData Bytes array.
	 * @return Returns recovered command.
	 */
	CommandPacket TransformBytesToCompareBlocksCommand(byte[] byteData)
	{
		if (byteData == null)
			throw new IllegalArgumentException("byteData");
		
		//base data
		DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);
				
		//paramters
		long sectorStart = __Formatter.TakeLongBytes(byteData);
		long sectorCount = __Formatter.TakeLongBytes(byteData);
				
		CommandPacket result = new CommandPacket(baseDataPacket.CommandName(),
											     baseDataPacket.ControllerIndex(),
											     baseDataPacket.ChannelIndex(),
											     baseDataPacket.DeviceIndex(),
											     baseDataPacket.IsException(),
											     sectorStart, sectorCount);
		
		return result;
	}
	
	/** Recovers parameters of EraseWithPattern command from the byte array and creates a new command instance. */
	CommandPacket TransformBytesToEraseWithPatternCommand(byte[] byteData)
	{
		if (byteData == null)
			throw new IllegalArgumentException("byteData");
		
		//base data
		DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);
		
		//paramters
		byte deviceLocationIndex = __Formatter.TakeByte(byteData);
		// Unlike ConvertByteToATADeviceLocation, the byte indexes values() directly; a negative or
		// out-of-range byte throws ArrayIndexOutOfBoundsException.
		ATADeviceLocation deviceLocation = ATADeviceLocation.values()[deviceLocationIndex];
		
		long lba = __Formatter.TakeLongBytes(byteData);
		int lbCount = __Formatter.TakeIntegerBytes(byteData);
		int bufferSize = __Formatter.TakeIntegerBytes(byteData);
		
		byte fillTypeIndex = __Formatter.TakeByte(byteData);
		// FillType is read by ordinal too, with the same range rule.
		FillType fillType = FillType.values()[fillTypeIndex];
		
		String pattern = __Formatter.TakeString(byteData);

		CommandPacket result = new CommandPacket(baseDataPacket.CommandName(),
											     baseDataPacket.ControllerIndex(),
											     baseDataPacket.ChannelIndex(),
											     baseDataPacket.DeviceIndex(),
											     baseDataPacket.IsException(),
											     deviceLocation, lba, lbCount, bufferSize, fillType, pattern);
		
		return result;
	}
		
	/** Returns deserialized CompareBlocksWithPattern command. */ 
	CommandPacket TransformBytesToCompareBlocksWithPattern(byte[] byteData)
	{
		if (byteData == null)
			throw new IllegalArgumentException("byteData");
		
		//base data
		DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);
		
		//paramters
		long lba = __Formatter.TakeLongBytes(byteData);
		// lbCount is a long here, unlike the int count in the erase layout.
		long lbCount = __Formatter.TakeLongBytes(byteData);
		int sectorSize = __Formatter.TakeIntegerBytes(byteData);
		
		String pattern = __Formatter.TakeString(byteData);

		CommandPacket result = new CommandPacket(baseDataPacket.CommandName(),
											     baseDataPacket.ControllerIndex(),
											     baseDataPacket.ChannelIndex(),
											     baseDataPacket.DeviceIndex(),
											     baseDataPacket.IsException(),
											     lba, lbCount, sectorSize, pattern);
		
		return result;
	}

	/** Returns number of bytes that will be used by this command. */
	protected int CalculateSizeOfReadSectorsCommand(CommandPacket command)
	{
		int size = CalculateBaseDataSize(command);	// Base size.

		byte scsiResult = (byte)command.Parameters()[0];
		byte[] byteData = (byte[])command.Parameters()[1];
		int bytesProcessed = (int)command.Parameters()[2];
		long longResult = (long)command.Parameters()[3];
		
		//scsi result
		size += 1;
		
		//bytes data
		size += 4; //for array size.
		// Matches the writer's clipped length; a null array counts bytesProcessed instead.
		size += (byteData != null && byteData.length < bytesProcessed)?byteData.length : bytesProcessed;
		
		//bytes processed
		size += 4;

		//long from command
		size += 8;
		
		return size;
	}
	
	
	/** Transform byte the data buffer index to ATA device location. */
	protected ATADeviceLocation ConvertByteToATADeviceLocation(byte index)
	{
		// Согласно нашему кастомному порядку, dlMaster = 0, dlSlave=1
		return (index == 0)? ATADeviceLocation.dlMaster : ATADeviceLocation.dlSlave;
	}
}
