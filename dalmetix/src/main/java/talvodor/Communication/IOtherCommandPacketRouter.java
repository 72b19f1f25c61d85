package talvodor.Communication;

/// A router of the program's own commands, consulted by CommandPacketRouter
public interface IOtherCommandPacketRouter
{
	/// null: not handled; Boolean.TRUE: handled, nothing to send; a CommandPacket: the reply
	Object Route(CommandPacket commandPacket);

	/**
	 * Builds a CommandPacket for the named command from its raw bytes.
	 */
	CommandPacket QuickCommandDeserialize(String commandName, byte[] byteData);

	boolean IsCommandOverriden(String commandName);
}
