package talvodor.Communication.Tcp;

@SuppressWarnings("serial")
public class TcpCommunicationException extends Exception
{
	/**
	 * Carries only a message; no cause is attached.
	 */
	public TcpCommunicationException(String message)
	{
		super(message);
	}
}
