package talvodor.Communication;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import talvodor.Common.Helper;

/// Test helper: starts the program as the appliance does and talks to it over TCP as a remote client
public final class RemoteClient implements Closeable
{
	/**
	 * This must match the program's console line exactly, spelling included, because AwaitConsole
	 * compares whole lines.
	 */
	public static final String STARTED = "DiskSense has started succesfully.";

	public final Process __Server;
	public final List<String> __Console = new ArrayList<String>();
	private final PrintWriter __Input;
	private final List<Socket> __Sockets = new ArrayList<Socket>();

	public RemoteClient() throws Exception
	{
		// the program as the build lays it out: the jar with lib/, Version and Scripts/ beside it
		File jar = new File(System.getProperty("program.jar"));
		// The working directory is the jar's folder, so the program's relative paths resolve.
		// Stderr is merged into the captured console.
		__Server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", jar.getPath())
				.directory(jar.getParentFile()).redirectErrorStream(true).start();
		__Input = new PrintWriter(__Server.getOutputStream(), true);
		// This thread drains the program's output so the child never blocks on a full pipe. It
		// also wakes AwaitConsole after each line.
		Thread reader = new Thread(() -> {
			try (BufferedReader lines = new BufferedReader(new InputStreamReader(__Server.getInputStream())))
			{
				for (String line; (line = lines.readLine()) != null;)
					synchronized (__Console) { __Console.add(line); __Console.notifyAll(); }
			}
			catch (IOException ex)
			{
			}
		});
		reader.setDaemon(true);
		reader.start();
		AwaitConsole(STARTED, 1);
	}

	/// waits until the console has shown the line count times
	public void AwaitConsole(String line, int count) throws InterruptedException
	{
		// The wait gives up after 60 s, or sooner if the program exits. Because matches are
		// counted, a count of 2 waits for the second appearance.
		long end = System.currentTimeMillis() + 60000;
		synchronized (__Console)
		{
			while (__Console.stream().filter(line::equals).count() < count)
			{
				if (System.currentTimeMillis() > end || !__Server.isAlive())
					throw new AssertionError("console never showed '" + line + "': " + __Console);
				// The timed wait rechecks the deadline and liveness even when no line arrives.
				__Console.wait(200);
			}
		}
	}

	public void Type(String command)
	{
		__Input.println(command);
	}

	public int AwaitExit() throws InterruptedException
	{
		if (!__Server.waitFor(60, TimeUnit.SECONDS))
			throw new AssertionError("the program did not exit: " + __Console);
		return __Server.exitValue();
	}

	/// the program opens its ports from threads of its own: one may open just after it has shown "started"
	public Socket Connect(int port) throws Exception
	{
		// Only ConnectException is retried, every 100 ms for up to 10 s. Other errors propagate at
		// once.
		for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(100))
		{
			try
			{
				Socket socket = new Socket("127.0.0.1", port);
				// Reads fail after 60 s instead of hanging the build.
				socket.setSoTimeout(60000);
				// The socket is kept so close() can shut it.
				__Sockets.add(socket);
				return socket;
			}
			catch (ConnectException ex)
			{
				if (System.currentTimeMillis() > end)
					throw ex;
			}
		}
	}

	/// connects the four ports in the order a client does; the GPIO port answers within its timeout
	public Socket[] ConnectAll() throws Exception
	{
		// The array order is send/receive, notify, GPIO, information. Callers index into it, and
		// [2] must stay the GPIO socket.
		Socket[] sockets = new Socket[] { Connect(CommunicationConstants.DEFAULT_SEND_RECEIVE_PORT),
				Connect(CommunicationConstants.DEFAULT_NOTIFY_PORT), Connect(CommunicationConstants.DEFAULT_GPIO_PORT),
				Connect(CommunicationConstants.DEFAULT_INFORMATION_PORT) };
		// the server drops every channel when the GPIO one is silent for 20 s: a one-byte packet, echoed, keeps it up
		Socket gpio = sockets[2];
		Thread keepAlive = new Thread(() -> {
			try
			{
				while (!gpio.isClosed())
				{
					Thread.sleep(5000);
					// This locks the same object as CallRaw and CallQuick, so a ping never
					// interleaves with another exchange on this socket.
					synchronized (gpio)
					{
						Send(gpio, new byte[1]);
						Receive(gpio);
					}
				}
			}
			catch (Exception ex)
			{
			}
		});
		keepAlive.setDaemon(true);
		keepAlive.start();
		return sockets;
	}

	public static void Send(Socket socket, byte[] data) throws IOException
	{
		// The frame is a 4-byte length, a 1-byte checksum, and then the payload. Only the low 8
		// bits of the sum are sent.
		byte[] packet = new byte[5 + data.length];
		System.arraycopy(Helper.ConvertToBytes(data.length), 0, packet, 0, 4);
		packet[4] = (byte)Crc32Calculator.ProcessSimpleSum(data);
		System.arraycopy(data, 0, packet, 5, data.length);
		OutputStream output = socket.getOutputStream();
		output.write(packet);
		output.flush();
	}

	public static byte[] Receive(Socket socket) throws IOException
	{
		DataInputStream input = new DataInputStream(socket.getInputStream());
		byte[] header = new byte[5];
		input.readFully(header);
		byte[] data = new byte[Helper.ConvertToInt(header)];
		input.readFully(data);
		// the header's checksum is the one the server checks on what it receives
		assertEquals(Helper.ToUByte(header[4]), Crc32Calculator.ProcessSimpleSum(data));
		return data;
	}

	/// a regular command: adapter and formatter both ways
	public static CommandPacket Call(Socket socket, CommandPacket command) throws Exception
	{
		return new CommandPacketAdapter().TransformToCommandPacket(CallRaw(socket, command));
	}

	/// what GSI names as the appliance's holder, asked until it is the one expected or 10 s have passed:
	/// the server takes each connection in its listening thread, after the client's connect has returned
	public static Object AwaitHolder(Socket information, String expected) throws Exception
	{
		Object holder = null;
		// The loop stops on a match or after 10 s. The last answer is returned either way, so the
		// caller must still compare it.
		for (long end = System.currentTimeMillis() + 10000; !expected.equals(holder) && System.currentTimeMillis() < end; Thread.sleep(100))
			holder = Call(information, Command(Commands.GET_SERVER_INFORMATION, 0)).Parameters()[0];
		return holder;
	}

	/// a regular command whose reply holds objects the client has no class for: the values as they came
	public static DataPacket CallRaw(Socket socket, CommandPacket command) throws Exception
	{
		// The lock pairs each send with its own reply when several threads share a socket.
		synchronized (socket)
		{
			Send(socket, new BinaryDataFormatter().Serialize(new CommandPacketAdapter().TransformToDataPacket(command)));
			return new BinaryDataFormatter().Deserialize(Receive(socket));
		}
	}

	/// the value of an object's field, or of an array's element, as the formatter read it
	public static Object Value(DataValue value, String field)
	{
		// The first child with the name wins. A missing field fails the test.
		for (DataValue child : (DataValue[])value.GetValue())
			if (child.GetName().equals(field))
				return child.GetValue();
		throw new AssertionError("no field " + field);
	}

	/// a quick command: the quick serializer's bytes out, the raw reply back
	public static byte[] CallQuick(Socket socket, CommandPacket command) throws Exception
	{
		synchronized (socket)
		{
			Send(socket, new QuickCommandSerializer(new BinaryDataFormatter()).TransformToBytes(command).ToArray());
			return Receive(socket);
		}
	}

	/// a quick command whose reply comes as a regular packet (RS/RSI, the program's own commands)
	public static DataPacket CallQuickRaw(Socket socket, CommandPacket command) throws Exception
	{
		return new BinaryDataFormatter().Deserialize(CallQuick(socket, command));
	}

	/// a quick command's reply, read value by value; an exception reply fails
	static final class Reply
	{
		private final byte[] __Bytes;
		private final BinaryDataFormatter __Formatter = new BinaryDataFormatter();

		Reply(Socket socket, CommandPacket command) throws Exception
		{
			__Bytes = CallQuick(socket, command);
			// The reply is rejected up front if it is an exception. After that, each Take reads
			// the next value, so the calls must follow the reply's layout.
			assertFalse(command.CommandName(), __Formatter.DeserializeBaseData(__Bytes).IsException());
		}

		Reply(Socket socket, String name, int channel, Object... parameters) throws Exception
		{
			this(socket, Command(name, channel, parameters));
		}

		byte Byte()
		{
			return __Formatter.TakeByte(__Bytes);
		}

		int Int()
		{
			return __Formatter.TakeIntegerBytes(__Bytes);
		}

		long Long()
		{
			return __Formatter.TakeLongBytes(__Bytes);
		}

		Object Enum() throws Exception
		{
			return __Formatter.TakeEnum(__Bytes);
		}

		byte[] ByteArray()
		{
			return __Formatter.TakeByteArray(__Bytes);
		}
	}

	public static CommandPacket Command(String name, int channel, Object... parameters)
	{
		// Program commands use controller 0 and address only the channel.
		return new CommandPacket(name, (byte)0, (byte)channel, (byte)0, false, parameters);
	}

	@Override
	public void close() throws IOException
	{
		for (Socket socket : __Sockets)
			socket.close();
		__Input.close();
		// the next program can open the ports once this one is gone
		try
		{
			// The program is killed and then awaited, so its ports are free before the next test
			// class starts one.
			__Server.destroyForcibly().waitFor();
		}
		catch (InterruptedException ex)
		{
		}
	}
}
