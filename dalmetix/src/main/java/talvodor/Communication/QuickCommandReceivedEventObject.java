package talvodor.Communication;

import java.util.EventObject;

/**
 * Carries a command still in raw bytes, undecoded, with its name and the serializer that came with
 * it.
 */
@SuppressWarnings("serial")
public class QuickCommandReceivedEventObject extends EventObject
{
	private final String __CommandName;
	private final byte[] __ByteData;
	private final QuickCommandSerializer __Serializer;

	public QuickCommandReceivedEventObject(Object source, String commandName, byte[] byteData, QuickCommandSerializer serializer)
	{
		super(source);
		__CommandName = commandName;
		__ByteData = byteData;
		__Serializer = serializer;
	}

	public String GetCommandName()
	{
		return __CommandName;
	}

	public byte[] GetByteData()
	{
		return __ByteData;
	}

	public QuickCommandSerializer GetSerializer()
	{
		return __Serializer;
	}
}
