package talvodor.Communication;

/**
 * Checked exception raised here when a class mapping name is duplicated.
 */
@SuppressWarnings("serial")
public class CommunicationException extends Exception
{
	public CommunicationException(String message)
	{
		super(message);
	}
}
