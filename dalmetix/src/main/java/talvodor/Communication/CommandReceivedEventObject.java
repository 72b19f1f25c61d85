package talvodor.Communication;

import java.util.EventObject;

@SuppressWarnings("serial")
public class CommandReceivedEventObject extends EventObject
{
	/**
	 * The packet is kept as passed in, without a copy, and may be null.
	 */
	private final DataPacket __DataPacket;

	public CommandReceivedEventObject(Object source, DataPacket dataPacket)
	{
		super(source);
		__DataPacket = dataPacket;
	}

	public DataPacket GetDataPacket()
	{
		return __DataPacket;
	}
}
