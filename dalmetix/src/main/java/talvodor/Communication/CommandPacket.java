/*
 * Immutable-by-reference message carrying a command name, three routing indices, an exception flag
 * and an argument array. Every constructor funnels into the full one, which rejects a null
 * argument array and a null or empty command name. Equality looks at the name, the arguments
 * element by element, and the exception flag.
 */
package talvodor.Communication;

public final class CommandPacket
{
	private final String __CommandName;
	private final byte __ControllerIndex;
	private final byte __ChannelIndex;
	private final byte __DeviceIndex;	
	/**
	 * The constructor stores the given array as is, and Parameters returns that same array, so
	 * changing its elements changes the packet.
	 */
	private final Object[] __Parameters;
	private final boolean __IsException;

	public CommandPacket(String commandName, byte controllerIndex, byte channelIndex, byte deviceIndex)
	{
		// Starts with no arguments and the exception flag cleared.
		this(commandName, controllerIndex, channelIndex, deviceIndex, false, new Object[]{});
	}

	public CommandPacket(String commandName, Object[] parameters)
	{
		// All three routing indices default to zero here.
		this(commandName, (byte)0, (byte)0, (byte)0, false, parameters);
	}

	public CommandPacket(CommandPacket commandPacket, Object[] parameters)
	{
		// Keeps the given packet's routing and exception flag but swaps in new arguments; a null
		// packet fails with NullPointerException before any validation.
		this(commandPacket.CommandName(), commandPacket.ControllerIndex(), commandPacket.ChannelIndex(), commandPacket.DeviceIndex(), commandPacket.IsException(), parameters);
	}

	/**
	 * Because parameters is varargs, a call with no trailing arguments gets an empty array, while
	 * an explicit null reaches the check below and is rejected.
	 */
	public CommandPacket(String commandName, byte controllerIndex, byte channelIndex, byte deviceIndex, boolean isException, Object... parameters)
	{
		if (parameters == null)
			throw new IllegalArgumentException("parameters");

		if (commandName == null || commandName.length() == 0)
			throw new IllegalArgumentException("commandName");

		this.__CommandName = commandName;
		this.__IsException = isException;
		this.__Parameters = parameters;
		this.__ControllerIndex = controllerIndex;
		this.__ChannelIndex = channelIndex;
		this.__DeviceIndex = deviceIndex;
	}

	public final String CommandName()
	{
		return __CommandName;
	}

	public final Object[] Parameters()
	{
		return __Parameters;
	}

	public final byte ControllerIndex()
	{
		return __ControllerIndex;
	}

	public final byte ChannelIndex()
	{
		return __ChannelIndex;
	}

	public final byte DeviceIndex()
	{
		return __DeviceIndex;
	}

	public final boolean IsException()
	{
		return __IsException;
	}

	@Override
    public boolean equals(Object obj)
    {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CommandPacket other = (CommandPacket) obj;
        // Controller, channel and device indices are never compared, so packets that differ only
        // in routing are equal.
        if ((this.__CommandName == null) ? (other.__CommandName != null) : !this.__CommandName.equals(other.__CommandName)) {
            return false;
        }
        
        if (this.__Parameters.length != other.__Parameters.length)
        {
            return false;
        }
        for (int i = 0; i < this.__Parameters.length; i++) 
        {
            Object paramA = __Parameters[i];
            Object paramB = other.__Parameters[i];
            if ((paramA == null) ? (paramB != null) : !paramA.equals(paramB))
            {
                return false;
            }
        }
        
        if (this.__IsException != other.__IsException) {
            return false;
        }
        return true;
    }
}
