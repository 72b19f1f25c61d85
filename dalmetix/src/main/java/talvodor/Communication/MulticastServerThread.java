/*
 * Answers multicast discovery pings on one named network interface. The constructor first finds
 * that interface's IPv4 address and then joins the group socket. Both steps log failures rather
 * than throw, and run returns at once if no socket exists. run loops until interrupted. A 12-byte
 * request with marker bytes 0xFE 0x0A and byte 4 equal to 0 starts a burst of PING_TIMES replies
 * to its sender on RESPONSE_PORT. Stop interrupts the thread and waits for it to end.
 */
package talvodor.Communication;

import talvodor.Common.TalvodorLogger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

public class MulticastServerThread extends Thread {

	/**
	 * Read by CreateSocket, so it must be set before construction. When true, the socket is not
	 * bound to the interface and the address sent in replies is loopback.
	 */
	public static boolean DEBUGGING_ON_WINDOWS = false;
	
	public static final String DEFAULT_GROUP_ADDRESS = "224.2.0.4";

	public static final int GROUP_PORT = 8300;
	public static final int RESPONSE_PORT = 8301;
	
	public static final int PING_TIMES = 10;

	private InetAddress __LocalAddress;

	private NetworkInterface __NetworkInterface;
	
	private final String __NetworkInterfaceName;
	
	private final String __GroupAddress;

	private MulticastSocket __Socket;

	private InetAddress __Group;

	public MulticastServerThread(String networkInterface, String groupAddress) throws IOException {
		super("MulticastServerThread");
		
		__NetworkInterfaceName = networkInterface;
		__GroupAddress = groupAddress;
		
		try
		{
			// Must run before CreateSocket, which binds the socket to the interface found here.
			FindNetworkInterfaces();
			CreateSocket();
		}
		catch (Exception e)
		{
			TalvodorLogger.WriteError(e);
		}
	}

	public MulticastServerThread(String networkInterface) throws IOException {
		this(networkInterface, DEFAULT_GROUP_ADDRESS);
	}

	private void CreateSocket() throws IOException {
		__Group = InetAddress.getByName(__GroupAddress);

		__Socket = new MulticastSocket(GROUP_PORT);

		if (!DEBUGGING_ON_WINDOWS)
		{
			__Socket.setNetworkInterface(__NetworkInterface);
		}

		__Socket.joinGroup(__Group);

		if (DEBUGGING_ON_WINDOWS)
		{
			__LocalAddress = InetAddress.getByName("127.0.0.1");
		}

		__Socket.setTimeToLive(15);
	}

	/**
	 * Checks every interface with exactly the given name. Each address that contains a dot and no
	 * colon overwrites the previous one, so the last IPv4-looking address wins. If nothing
	 * matches, both fields keep their earlier values.
	 */
	private void FindNetworkInterfaces() throws SocketException
	{
		InetAddress ip = null;
		
		Enumeration netInterfaces = NetworkInterface.getNetworkInterfaces();
		
		while (netInterfaces.hasMoreElements())
		{
			NetworkInterface ni = (NetworkInterface) netInterfaces.nextElement();
			
			if (!ni.getName().equals(__NetworkInterfaceName))
				{ continue; }
			
			try
			{
				Enumeration e = ni.getInetAddresses();
				
				while (e.hasMoreElements())
				{
					ip = (InetAddress) e.nextElement();
					String hostAddress = ip.getHostAddress();

					// Only take the IPv4 address of the interface
					if (hostAddress.contains(".") && !hostAddress.contains(":"))
					{
						__NetworkInterface = ni; 
						__LocalAddress = ip;
					}
				}
			}
			catch (NoSuchElementException e) {}
		}
	}

	public void SendResponse(InetAddress address) throws IOException
	{
		DatagramSocket newSocket = new DatagramSocket();

		byte[] msg = new byte[12];

		// magic code - 0xFE 0x0A
		msg[0] = (byte) 0xFE;
		msg[1] = (byte) 0x0A;

		// response marker
		msg[4] = 0x01;

		// ip address
		msg[8] = __LocalAddress.getAddress()[0];
		msg[9] = __LocalAddress.getAddress()[1];
		msg[10] = __LocalAddress.getAddress()[2];
		msg[11] = __LocalAddress.getAddress()[3];

		DatagramPacket hi = new DatagramPacket(msg, msg.length, address, RESPONSE_PORT);

		newSocket.send(hi);

		newSocket.close();
	}

	@Override
	public void run()
	{
		try
		{
			if (__Socket == null) {
				TalvodorLogger.WriteError("Multicast socket is not created");
				return;
			}
			
			int blockSize = 12;
			
			byte[] buf = new byte[blockSize];

			DatagramPacket recv = new DatagramPacket(buf, buf.length);

			// The 100 ms timeout makes receive return regularly, so the loop can check for
			// interruption and send due replies even when no packets arrive.
			__Socket.setSoTimeout(100);

			int pingTimes = 0;
			int counter = 0;
			InetAddress respondeTo = null;

			while (!interrupted())
			{
				try
				{
					if (pingTimes > 0 && respondeTo != null)
					{
						// A reply goes out on counter 0, 10, 20 and so on. At about 100 ms per
						// idle pass, that is roughly one reply per second until pingTimes reaches
						// 0.
						if (counter % PING_TIMES == 0)
						{
							try
							{
								SendResponse(respondeTo);
							}
							catch (IOException ex)
							{
								TalvodorLogger.Write(ex);
							}

							pingTimes -= 1;
						}

						counter += 1;
					}

					__Socket.receive(recv);


					if (recv.getLength() == blockSize 
					   && recv.getData()[0] == (byte)0xFE 
					   && recv.getData()[1] == (byte)0x0A 
					   && recv.getData()[4] == 0x00)
					{
						// A new request restarts the burst and points it at the newest sender.
						pingTimes = PING_TIMES;
						counter = 0;
						respondeTo = recv.getAddress();
					}
			
				}
				catch (SocketTimeoutException e)
				{
					// no packet within the timeout; keep looping
				}
			}

			System.out.print("Thread exits\n");
			__Socket.leaveGroup(__Group);

		}
		catch (IOException ex)
		{
			TalvodorLogger.Write(ex);
		}
	}

	/**
	 * The interrupt ends the loop within about one receive timeout, and join blocks until run has
	 * returned.
	 */
	public void Stop() {

		try {
			interrupt();
			join();

		}
		catch (InterruptedException ex)
		{
			TalvodorLogger.Write(ex);
		}
	}
}
