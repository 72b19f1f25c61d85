package talvodor.Communication;

/// A class name on the server and the name the client knows it by
final class ClassMapping
{
	private final String __HostName;
	private final String __RemoteName;

	/**
	 * Stores both names as given: neither is checked, so either may be null.
	 */
	public ClassMapping(String serverName, String clientName)
	{
		__HostName = serverName;
		__RemoteName = clientName;
	}

	public String HostName()
	{
		return __HostName;
	}

	public String RemoteName()
	{
		return __RemoteName;
	}
}
