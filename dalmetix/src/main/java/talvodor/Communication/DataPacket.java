package talvodor.Communication;

import java.util.Arrays;

/**
 * Holds one packet's header fields and values; the values array is stored without a copy.
 */
public final class DataPacket
{
	private final String __CommandName;
	private final byte __ControllerIndex;
	private final byte __ChannelIndex;
	private final byte __DeviceIndex;
	private final boolean __IsException;
	private final DataValue[] __DataValues;

	public DataPacket(String commandName, byte controllerIndex, byte channelIndex, byte deviceIndex, boolean isException, DataValue[] dataValues)
	{
		__CommandName = commandName;
		__ControllerIndex = controllerIndex;
		__ChannelIndex = channelIndex;
		__DeviceIndex = deviceIndex;
		__IsException = isException;
		__DataValues = dataValues;
	}

	public String CommandName()
	{
		return __CommandName;
	}

	public byte ControllerIndex()
	{
		return __ControllerIndex;
	}

	public byte ChannelIndex()
	{
		return __ChannelIndex;
	}

	public byte DeviceIndex()
	{
		return __DeviceIndex;
	}

	public boolean IsException()
	{
		return __IsException;
	}

	public DataValue[] DataValues()
	{
		return __DataValues;
	}

	// by value: TcpPacketManager keeps the serialized GPIO replies by their packets
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof DataPacket))
			return false;
		DataPacket other = (DataPacket) obj;
		// A null command name makes equals throw NullPointerException. Values arrays compare
		// element by element.
		return __CommandName.equals(other.__CommandName) && __ControllerIndex == other.__ControllerIndex
				&& __ChannelIndex == other.__ChannelIndex && __DeviceIndex == other.__DeviceIndex
				&& __IsException == other.__IsException && Arrays.equals(__DataValues, other.__DataValues);
	}

	@Override
	public int hashCode()
	{
		// Hashes a subset of the fields equals compares, so equal packets always hash alike.
		return __CommandName.hashCode() * 31 + Arrays.hashCode(__DataValues);
	}
}
