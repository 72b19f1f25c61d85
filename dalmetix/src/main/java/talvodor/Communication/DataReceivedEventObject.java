package talvodor.Communication;

import java.util.EventObject;

/**
 * Carries raw received bytes, kept without a copy, plus whether they form an information request.
 */
@SuppressWarnings("serial")
public class DataReceivedEventObject extends EventObject
{
	private final byte[] __ByteData;
	private final boolean __IsInformationRequest;

	public DataReceivedEventObject(Object source, byte[] byteData, boolean isInformationRequest)
	{
		super(source);
		__ByteData = byteData;
		__IsInformationRequest = isInformationRequest;
	}

	public byte[] GetByteData()
	{
		return __ByteData;
	}

	public boolean IsInformationRequest()
	{
		return __IsInformationRequest;
	}
}
