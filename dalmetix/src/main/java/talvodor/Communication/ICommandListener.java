/*
 * Declares callbacks for received commands, information requests and quick commands, plus checks
 * that class a command name as GPIO or notify.
 */
package talvodor.Communication;

public interface ICommandListener
{
	void CommandReceived(CommandReceivedEventObject eventObject);

	void InformationRequestReceived(CommandReceivedEventObject eventObject);

	boolean QuickCommandReceived(QuickCommandReceivedEventObject eventObject);

	boolean IsGPIOCommand(String commandName);

	boolean IsNotifyCommand(String commandName);
}
