package talvodor.Common;

/**
 * Checked exception that carries only a message.
 */
@SuppressWarnings("serial")
public class CopyBufferAllocationException extends Exception
{
	public CopyBufferAllocationException(String message)
	{
		super(message);
	}
}
