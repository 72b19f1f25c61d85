package talvodor.Common;

/**
 * Checked exception carrying only a message; callers must catch or declare it.
 */
@SuppressWarnings("serial")
public class TalvodorTimeoutException extends Exception
{
	public TalvodorTimeoutException(String message)
	{
		super(message);
	}
}
