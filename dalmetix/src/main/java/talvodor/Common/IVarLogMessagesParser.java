package talvodor.Common;

/**
 * Implementations receive one message string per Parse call.
 */
public interface IVarLogMessagesParser
{
	void Parse(String message);
}
