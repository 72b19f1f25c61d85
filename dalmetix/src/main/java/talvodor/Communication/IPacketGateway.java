package talvodor.Communication;

import java.io.IOException;

import talvodor.Communication.Tcp.TcpCommunicationException;

public interface IPacketGateway
{
	boolean IsConnected();

	/**
	 * Both TCP protocol errors and plain I/O errors can escape Listen.
	 */
	void Listen() throws TcpCommunicationException, IOException;
}
