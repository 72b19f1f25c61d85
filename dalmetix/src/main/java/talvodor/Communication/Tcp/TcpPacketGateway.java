/*
 * Runs a TCP server with four channels, send/receive, notify, GPIO and information, each served by
 * a ClientDataExchanger thread that accepts one client on its port, reads framed packets and
 * listens again after the connection drops. A packet is a header with the payload length and a
 * checksum byte, then the payload; the bytes gathered for one header may hold several packets,
 * which are split, checked and passed to the data listener, while one-byte packets are echoed
 * back. Each thread publishes its socket, streams and buffers into outer fields that the send
 * methods use under the socket's lock. Listen starts the threads; Stop ends them.
 */
package talvodor.Communication.Tcp;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.ByteArrayList;
import talvodor.Common.Helper;
import talvodor.Communication.CommunicationConstants;
import talvodor.Communication.Crc32Calculator;
import talvodor.Communication.DataReceivedEventObject;
import talvodor.Communication.IDataListener;
import talvodor.Communication.IPacketGateway;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimerTask;

/// Organize and manage communication threads between client and server with TCP/IP protocol.
/// Packet protocol is used for better control on all order and data integrity
public class TcpPacketGateway implements IPacketGateway {

	//#region Constants

	protected static final long MAX_TIME_TO_WAIT_STOPPING_THREAD = 500;

	/**
	 * Read timeout in milliseconds, applied only to the GPIO socket; when it expires,
	 * RecieveDataFromClient reports the GPIO connection as lost, so its thread listens for a new
	 * client.
	 */
	protected static final int GPIO_SOCKET_TIMEOUT = 20000;

	//#endregion

	//#region Fields

	protected int __GPIOPort;
	/**
	 * Ports are compared in InitializeSocket and FinalizeSocket to decide which group of outer
	 * fields a thread fills or clears, so two channels with the same port number would both take
	 * the first matching branch.
	 */
	protected int __SendReceivePort;
	protected int __NotifyPort;
	protected int __InformationPort;

	/**
	 * Threads created by Listen, one per port; Stop hands each to StopClientThread.
	 */
	protected ClientDataExchanger __SendReceiveThread;
	protected ClientDataExchanger __NotifyThread;
	protected ClientDataExchanger __GPIOThread;
	protected ClientDataExchanger __InformationThread;

	/**
	 * Listen passes these to the thread constructors as starting values; each thread replaces its
	 * socket field after accepting a client, and FinalizeSocket nulls only the send/receive and
	 * notify ones.
	 */
	protected Socket __SendReceiveSocket;
	protected Socket __NotifySocket;
	protected Socket __GPIOSocket;
	protected Socket __InformationSocket;

	/**
	 * Allocated by the owning thread in InitializeSocket; the send methods write outgoing headers
	 * into the same header array that the channel's thread reads incoming headers into.
	 */
	protected byte[] __SendReceiveBuffer;
	protected byte[] __SendReceiveHeader;

	protected byte[] __NotifyBuffer;
	protected byte[] __NotifyHeader;

	protected byte[] __GPIOHeader;
	protected byte[] __GPIOBuffer;

	protected byte[] __InformationBuffer;
	protected byte[] __InformationHeader;

	/**
	 * Cleared and refilled by ReceiveData on every GPIO read, so the GPIO path does not allocate a
	 * new list per packet.
	 */
	protected ByteArrayList __GPIOCache;

	protected OutputStream __SendRecieveOutputStream;
	protected OutputStream __NotifyOutputStream;
	protected OutputStream __GPIOOutputStream;
	protected OutputStream __InformationOutputStream;

	protected InputStream __SendRecieveInputStream;
	protected InputStream __NotifyInputStream;
	protected InputStream __GPIOInputStream;
	protected InputStream __InformationInputStream;

	//used to determine, if after first unsuccesfull pinging another stream was lost
	//(and so after it connection with client)
	protected boolean __AnswerOnPingExpected;

    /**
     * Holds a header that ParseMultiplePackets found at the very end of the received bytes with no
     * payload after it, kept per receiving thread; RecieveDataFromClient uses it instead of
     * reading the next header, then resets the entry to null.
     */
    protected HashMap<Thread, TcpPacketHeader> __ThreadToLastHeaderInData;

	//main listener of incoming user data
	protected IDataListener __DataListener;

	//#endregion

	//#region Constructor

	public TcpPacketGateway( IDataListener dataListener, int gpioPort, int sendReceivePort, int notifyPort ) {

		// A port argument of zero selects that channel's default; the information port cannot be
		// configured and always takes its default.
		if( gpioPort == 0 ) gpioPort = CommunicationConstants.DEFAULT_GPIO_PORT;
		if( sendReceivePort == 0 ) sendReceivePort = CommunicationConstants.DEFAULT_SEND_RECEIVE_PORT;
		if( notifyPort == 0 ) notifyPort = CommunicationConstants.DEFAULT_NOTIFY_PORT;

        __DataListener = dataListener;

        //initialize ports
        __GPIOPort = gpioPort;
        __SendReceivePort = sendReceivePort;
        __NotifyPort = notifyPort;
        __InformationPort = CommunicationConstants.DEFAULT_INFORMATION_PORT;

        //allocate cache
        __GPIOCache = new ByteArrayList( 8192, false );

        __ThreadToLastHeaderInData = new HashMap<Thread, TcpPacketHeader>();
	}

	/// to prevent access to default ctor and allow access from inherited classes
	protected TcpPacketGateway() {
	}

	//#endregion

	//#region Methods

	protected void AddToLogMoreInfo( Socket socket ) {

		// Logs the local port and TcpPacketManager's last command, to show which channel failed
		// and what was being done.
		TalvodorLogger.WriteInfo( "Port: " + socket.getLocalPort() );
		TalvodorLogger.WriteInfo( "Last command: " + TcpPacketManager.Instance().LastCommand() );
	}

	/**
	 * Either stream may be null; if closing the input throws, the output is left open.
	 */
	protected void CloseStreams( InputStream inputStream, OutputStream outputStream ) throws IOException {

		if( inputStream != null ) inputStream.close();
		if( outputStream != null ) outputStream.close();
	}

	protected void ShutdownSocket( Socket socket ) throws IOException {

		// Returns quietly for a missing or already closed socket, so FinalizeSocket can run after
		// the peer has gone.
		if( socket == null || socket.isClosed() ) return;

		socket.shutdownInput();
		socket.shutdownOutput();
		socket.close();
	}

	/**
	 * Closes only the send/receive and notify streams, whichever thread calls it; run calls it
	 * after any channel other than the information one loses its client.
	 */
	protected void FinalizeAllSockets() throws IOException {

		CloseStreams( __SendRecieveInputStream, __SendRecieveOutputStream );
		CloseStreams( __NotifyInputStream, __NotifyOutputStream );
	}

	/**
	 * Recomputes the checksum over the payload and throws TcpCommunicationException when it
	 * differs from the value carried in the header.
	 */
	protected static final void CheckAcceptedData( byte[] byteData, TcpPacketHeader header ) throws TcpCommunicationException {

		int computedCrc32 = Crc32Calculator.ProcessSimpleSum( byteData );
		if( computedCrc32 != (header.Crc32()) )
			throw new TcpCommunicationException( "computedCrc32 != header.GetCrc32()" );
	}

	/**
	 * Lays out the header as the byte form of the payload length, followed directly by the
	 * checksum; the cast keeps only its low 8 bits.
	 */
	protected static final void CreateHeader( byte[] data, byte[] headerBuffer ) {

		int crc32 = Crc32Calculator.ProcessSimpleSum( data );

		//set packet length
		byte[] lengthBytes = Helper.ConvertToBytes( data.length );
		System.arraycopy( lengthBytes, 0, headerBuffer, 0, lengthBytes.length );

		//set CRC byte right after the length
		headerBuffer[ lengthBytes.length ] = (byte)crc32;
	}

	/**
	 * Writes the length from the start of the header and the checksum into the final header slot,
	 * which matches the byte[] overload only when the header is exactly one byte longer than the
	 * length bytes.
	 */
	protected static final void CreateHeader( ByteArrayList data, byte[] headerBuffer ) {

		//set packet length
		Helper.ConvertToBytes( data.Size(), headerBuffer );

		int crc32 = Crc32Calculator.ProcessSimpleSum( data.ToArray() );

		//set CRC into the last header byte
		headerBuffer[ headerBuffer.length - 1 ] = (byte)crc32;
	}

	/**
	 * Reads the length through Helper.ConvertToInt and the checksum from index 4 as an unsigned
	 * value from 0 to 255.
	 */
	protected static final TcpPacketHeader CreateTcpPacketHeader( byte[] headerBytes ) {

		int length = Helper.ConvertToInt( headerBytes );
        int crc32 = Helper.ToUByte( headerBytes[ 4 ] );
		return new TcpPacketHeader( length, crc32 );
	}

	/**
	 * Splits the bytes gathered for one header into packets: the first uses the given header, and
	 * each later one reads its header from the bytes. Example with a 5-byte header buffer, a
	 * header length of 3 and 10 bytes: bytes 0-2 form packet one, bytes 3-7 are the next header,
	 * and a length of 2 there takes bytes 8-9.
	 */
	protected void ParseMultiplePackets( TcpPacketHeader header, byte[] headerBuffer, byte[] bytes, ArrayList<byte[]> parsedPackets ) throws TcpCommunicationException {

		int index = 0;

		TcpPacketHeader currentHeader = header;

		try {
			do{

				if( currentHeader == null ) {

					System.arraycopy( bytes, index, headerBuffer, 0, headerBuffer.length );

					index += headerBuffer.length;

					currentHeader = CreateTcpPacketHeader( headerBuffer );

					if(index == bytes.length) {
                        // The next payload has not arrived yet; the saved header lets the
                        // following RecieveDataFromClient call go straight to reading that
                        // payload.
                        __ThreadToLastHeaderInData.put(Thread.currentThread(), currentHeader);
						return;
                    }

					if( index > bytes.length ) throw new TcpCommunicationException( "index > bytes.length. Unable to parse incoming byte data (1)" );
				}

				byte[] onePacket = new byte[ currentHeader.Length() ];
				System.arraycopy( bytes, index, onePacket, 0, onePacket.length );

				index += onePacket.length;

				if( index > bytes.length ) throw new TcpCommunicationException( "index > bytes.length. Unable to parse incoming byte data (2)" );

				// The packet is added before its check, so when CheckAcceptedData throws, the
				// caller's list already holds the failing packet.
				parsedPackets.add( onePacket );
				CheckAcceptedData( onePacket, currentHeader );

				currentHeader = null;
			}
			while( index < bytes.length );
		}
		catch( ArrayIndexOutOfBoundsException e ) {
			// Array copies past the end of the bytes are logged here and not rethrown, so the
			// caller keeps whatever packets were parsed before.
			TalvodorLogger.WriteCritical( e );
		}
	}

	/**
	 * Builds the header from the payload into the given buffer and writes the whole buffer; a
	 * write failure is logged as critical and rethrown.
	 */
	protected void SendHeader( OutputStream outputStream, byte[] headerBuffer, byte[] data ) throws IOException {

		if( outputStream == null ) throw new IllegalArgumentException( "outputStream" );

		CreateHeader( data, headerBuffer );

		try {
			outputStream.write( headerBuffer );
		}
		catch( IOException e ) {

			TalvodorLogger.WriteCritical( e );
			throw e;
		}
	}

	protected final void SendHeader( OutputStream outputStream, byte[] headerBuffer, ByteArrayList data ) throws IOException {

		if( outputStream == null ) throw new IllegalArgumentException( "outputStream" );

		CreateHeader( data, headerBuffer );

		try {
			outputStream.write( headerBuffer );
		}
		catch( IOException e ) {

			TalvodorLogger.WriteCritical( e );
			throw e;
		}
	}

	/**
	 * Returns TcpPacketHeader.Empty() when no header was read: a read of zero bytes, or of a
	 * single byte, which is the client's answer to a ping. A result of -1 means the peer closed
	 * the stream and becomes an IOException. Any other count is parsed as a header, even if fewer
	 * bytes than the buffer length arrived.
	 */
	protected TcpPacketHeader ReceiveHeader( InputStream inputStream, byte[] headerBytes ) throws IOException {

		if( inputStream == null ) throw new IllegalArgumentException( "inputStream" );

		TcpPacketHeader result = TcpPacketHeader.Empty();

		//read header bytes
		int readBytes = inputStream.read( headerBytes );

		if( readBytes == 0 ){ }

		else if( readBytes == 1 ) {
			//this is an indication of pining answer from client
			if( __AnswerOnPingExpected ) {
				// The one-byte answer clears the flag that Ping sets and that
				// RecieveDataFromClient checks on a timeout.
				__AnswerOnPingExpected = false;
			}
		}
		else if( readBytes == -1 ) {

			throw new IOException( "Connection with client was lost" );
		}
		else {
			result = CreateTcpPacketHeader( headerBytes );
		}

		return result;
	}

	/**
	 * Writes the payload in slices of at most DATA_TRANSFER_BUFFER_SIZE bytes. If that constant
	 * were 4096, a 10000-byte payload would go out as 4096, 4096 and 1808 bytes; an empty payload
	 * makes one zero-length write.
	 */
	protected void SendData( OutputStream outputStream, byte[] data ) throws TcpCommunicationException, IOException {
		try {
			int sentBytes = 0;
			do {
				int bytesCount = data.length - sentBytes;
				int size = (bytesCount > CommunicationConstants.DATA_TRANSFER_BUFFER_SIZE) ? CommunicationConstants.DATA_TRANSFER_BUFFER_SIZE : bytesCount;
				outputStream.write( data, sentBytes, size );
				sentBytes += size;

			}while( sentBytes < data.length );
		}
		catch( IOException e ) {

			throw e;
		}
	}

	protected void SendData( OutputStream outputStream, ByteArrayList data ) throws TcpCommunicationException, IOException {
		try {
			int sentBytes = 0;
			do {
				int bytesCount = data.Size() - sentBytes;
				int size = (bytesCount > CommunicationConstants.DATA_TRANSFER_BUFFER_SIZE) ? CommunicationConstants.DATA_TRANSFER_BUFFER_SIZE : bytesCount;

				// A fixed list exposes its backing array through FixedCache and a growable one
				// through AsArray; in both cases only the first Size() bytes are written.
				if( data.IsFixed() ) {

					outputStream.write( data.FixedCache(), sentBytes, size );
				}
				else {

					outputStream.write( data.AsArray(), sentBytes, size );
				}

				sentBytes += size;

			}while( sentBytes < data.Size() );
		}
		catch( IOException e ) {

			throw e;
		}
		catch( UnsupportedOperationException e ) {

			// Logged and not rethrown; by this point the header has already been written.
			TalvodorLogger.WriteCritical( e );
		}
	}

	/**
	 * Collects the bytes for one header and returns the packets found in them. Reading stops at
	 * end of stream, or once at least the header length has arrived and the running total is not
	 * an exact multiple of the buffer size, so a read that exactly fills the buffer always leads
	 * to another read. With a 1000-byte buffer and length 300, one read of 300 ends the loop,
	 * while a read of 1000 leads to a further read.
	 */
	protected ArrayList<byte[]> ReceiveData( InputStream inputStream, TcpPacketHeader header, byte[] headerBuffer, byte[] dataBuffer ) throws TcpCommunicationException {
        if (TcpPacketHeader.Empty().equals(header) ) throw new IllegalArgumentException( "header" );
		if( inputStream == null ) throw new IllegalArgumentException( "inputStream" );

		// The GPIO channel is recognised by its input stream; it reuses the shared cache, while
		// other channels get a new list sized to the header length.
		boolean isGPIOThread = inputStream.equals( __GPIOInputStream );

		ByteArrayList allBytes;

		if( isGPIOThread ) {
			//reuse cache
			__GPIOCache.Clear();
			allBytes = __GPIOCache;
		}
		else {

			allBytes = new ByteArrayList( header.Length(), false );
		}

		ArrayList<byte[]> result = new ArrayList<byte[]>( 1 );

		int nextBytesRead;
		int bytesRead = 0;

		try {

			do{
				nextBytesRead = inputStream.read( dataBuffer );

				if( nextBytesRead < 0 ) break;

				bytesRead += nextBytesRead;

                allBytes.Add(dataBuffer, 0, nextBytesRead);
            } while (bytesRead < header.Length() || (bytesRead % dataBuffer.length == 0));
        } catch (IOException e) {
            // A read error is logged, and the bytes gathered so far are still checked and
            // returned.
            TalvodorLogger.WriteError(e);
        }

		byte[] bytes = allBytes.ToArray();

		if( bytes.length > header.Length() ) {
			//this means, that several packets were sent
			//parse them
			ParseMultiplePackets( header, headerBuffer, bytes, result );
		}
		else{
			// Up to the header length, the bytes form one packet and are checked against the
			// header's checksum as they are.
			result.add( bytes );
			CheckAcceptedData( bytes, header );
		}

		return result;
	}

	/// waits and accepts client's connection at given port
	protected Socket ListenInternal( ServerSocket serverSocket ) throws IOException {

		// Accepts exactly one client, then closes the server socket in the finally block, so each
		// new connection needs a new ServerSocket from InitializeSocket. If accept fails, the
		// exception is logged and null is returned, which InitializeSocket treats as no
		// connection.
		Socket socket = null;

		try {
			TalvodorLogger.WriteInfo( "Listening: " + serverSocket.getLocalPort() );

			//wait for connection
			socket = serverSocket.accept();

			TalvodorLogger.WriteInfo( "Connected: " + serverSocket.getLocalPort() );

			//set TCP refinements
			socket.setTcpNoDelay( true );
			// Only the accepted socket gets this send buffer size; SetSocketOptions sets the other
			// two options without it.
			socket.setSendBufferSize( 8388708 );
			// By Socket.setPerformancePreferences, these arguments rank bandwidth highest, then
			// latency, then connection time.
			socket.setPerformancePreferences( 0, 1, 2 );

			TalvodorLogger.WriteInfo( " Client '" + socket.getInetAddress().toString() + "' connected to port " + socket.getLocalPort() );
		}
		catch( SocketException e ) {

				TalvodorLogger.WriteError(e);
		}
		catch( Exception e ) {
			TalvodorLogger.WriteError(e);
			
			return socket;
		}
		finally {

			serverSocket.close();
			serverSocket = null;
		}

		return socket;
	}

	/**
	 * Logs the bytes as signed decimals separated by spaces, so a byte with all bits set prints as
	 * -1.
	 */
	protected void Dump( String prefix, byte[] bytes ) {

		String s = prefix;

		for( byte b : bytes ) s += b + " ";

		TalvodorLogger.Write( s );
	}

	/// receive data from stream
	protected boolean RecieveDataFromClient( Socket socket, InputStream inputStream, OutputStream outputStream, byte[] headerBuffer, byte[] dataBuffer ) throws IOException, TcpCommunicationException {
        // Returns true to keep reading on this connection and false when the connection is lost,
        // which makes run close streams and listen for a new client.
        TcpPacketHeader header = TcpPacketHeader.Empty();

        // Each receiving thread gets a map entry, where null means no saved header.
        if( !__ThreadToLastHeaderInData.containsKey(Thread.currentThread()) )
            __ThreadToLastHeaderInData.put(Thread.currentThread(), null);

		try {
			if( outputStream == null ) throw new IllegalArgumentException( "outputStream" );
			if( inputStream == null ) throw new IllegalArgumentException( "inputStream" );
			if( socket == null ) throw new IllegalArgumentException( "socket" );

            TcpPacketHeader lastHeaderInData = __ThreadToLastHeaderInData.get(Thread.currentThread());
            // Keeps reading while the header is empty, so zero-byte reads and one-byte ping
            // answers are skipped; a saved header replaces the read once and is then cleared.
            while( TcpPacketHeader.Empty().equals(header) ) {

                if( lastHeaderInData == null ) {
                    //receiving header
			header = ReceiveHeader( inputStream, headerBuffer );
                }
                else {
                    header = lastHeaderInData;
                    __ThreadToLastHeaderInData.put(Thread.currentThread(), null);
                }
            }
		}
		catch( SocketTimeoutException e ) {
			//close all streams and release inner resources
			if( __AnswerOnPingExpected ) {

				// A timeout while a ping answer is pending closes both streams, so the next read
				// on this channel fails and ends the connection.
				__AnswerOnPingExpected = false;

				try {

					outputStream.close();
					inputStream.close();
				}
				catch( IOException ex ) {
					TalvodorLogger.WriteWarning( ex );
				}
			}

            // Only a GPIO timeout counts as a lost connection; on other sockets the header stays
            // empty and the method returns true.
            if( socket == __GPIOSocket ) {

                 return false;
            }
		}
		catch( SocketException e ) {

			TalvodorLogger.WriteWarning( e );

			AddToLogMoreInfo( socket );
			return false;
		}
		catch( IOException e ) {

			TalvodorLogger.WriteWarning( e );
			AddToLogMoreInfo( socket );
			return false;
		}
		catch( ThreadDeath e ) {

			// A ThreadDeath caught here, such as from StopClientThread's forced stop, is logged as
			// info and not rethrown; the method then returns true, and run ends because the stop
			// flag is already set.
			TalvodorLogger.WriteInfo( e.getMessage() );
			AddToLogMoreInfo( socket );
		}
		catch( Exception e ) {

			TalvodorLogger.WriteError( e );
			AddToLogMoreInfo( socket );
		}

		//indication of ping
		if( TcpPacketHeader.Empty().equals( header ) ) {

			return true;
		}

		try {

			// Processing errors, including a checksum mismatch, are logged, and the method still
			// returns true, keeping the connection.
			ArrayList<byte[]> bytePackets = ReceiveData( inputStream, header, headerBuffer, dataBuffer );

			for( int i = 0; i < bytePackets.size(); i++ ) {

				byte[] byteData = bytePackets.get( i );

				if( byteData.length > 0 ) {

                    // A one-byte packet is sent straight back to the client on the same channel
                    // and does not reach the listener.
                    if (byteData.length == 1) {
                        SendInternal(socket, outputStream, headerBuffer, byteData);
                    }

					else if( __DataListener != null ) {

                        // Marks data that arrived on the information channel, so the listener can
                        // tell it apart from the other channels' data.
                        boolean isInformationRequest = socket == __InformationSocket;
                        DataReceivedEventObject eventObject = new DataReceivedEventObject(this, byteData, isInformationRequest);
						__DataListener.DataRecieved( eventObject );
					}
				}
			}
		}
		catch( Exception e ) {

			TalvodorLogger.WriteError( e );
		}

		return true;
	}

	/// sends string or none data to client
	protected void SendInternal( Socket socket, OutputStream outputStream, byte[] headerBuffer, byte[] data ) throws TcpCommunicationException {

		// Header and payload are written under the socket's lock, so Ping and other senders on
		// this channel cannot interleave bytes; an IO failure is logged and not passed on. The
		// channel's thread must have accepted a client first, because locking a null socket throws
		// NullPointerException.
		try {
			synchronized( socket ) {

				SendHeader( outputStream, headerBuffer, data );
				SendData( outputStream, data );
			}
		}
		catch( IOException e ) {

			//we may log this error
			TalvodorLogger.WriteError( e );
		}
	}

	/**
	 * Same as the byte[] overload, for a ByteArrayList payload.
	 */
	protected void SendInternal( Socket socket, OutputStream outputStream, byte[] headerBuffer, ByteArrayList data ) throws TcpCommunicationException {

		try {
			synchronized( socket ) {

				SendHeader( outputStream, headerBuffer, data );
				SendData( outputStream, data );
			}
		}
		catch( IOException e ) {

			//we may log this error
			TalvodorLogger.WriteError( e );
		}
	}

	/**
	 * Sets the stop flag, forces the thread to stop unless it is the calling thread, then closes
	 * its streams and sockets.
	 */
	protected void StopClientThread( ClientDataExchanger thread ) throws InterruptedException, IOException {

		if( thread != null ) {

			//try to finish working of client thread iteration
			thread.StopListening();

                // A thread is never force-stopped by itself; when Stop runs on a channel thread,
                // that thread relies on the stop flag alone.
                if( Thread.currentThread() != thread ) {
                    thread.stop();
                }
                thread.FinalizeSocket();

			thread = null;
		}
	}

	/**
	 * Sets the same options as ListenInternal, without the send buffer size.
	 */
	protected void SetSocketOptions( Socket socket ) throws SocketException {

		//set TCP refinements
		socket.setTcpNoDelay( true );
		socket.setPerformancePreferences( 0, 1, 2 );
	}

    /**
     * Serves one port: it listens for a client and reads packets until the stop flag is set or the
     * connection is lost; after a loss it listens again on the same port.
     */
    protected class ClientDataExchanger extends Thread {


        protected static final int PINGER_PERIOD = 30000;

        protected int __Port;

        protected ServerSocket __ServerSocket;
        protected Socket __Socket;
        protected OutputStream __OutputStream;
        protected InputStream __InputStream;

        /**
         * Set by StopListening from another thread and checked between packets in run.
         */
        protected boolean __StopListening;

        protected byte[] __DataBuffer;
        protected byte[] __HeaderBuffer;

        /**
         * The socket argument is only a starting value; InitializeSocket replaces it with the
         * accepted connection.
         */
        public ClientDataExchanger( int port, Socket socket ) {

            super( "ClientDataExchanger: " + port );

            __Port = port;
            __Socket = socket;
        }

        /**
         * Opens a new server socket on the port and blocks until a client connects. On success it
         * allocates fresh buffers and copies the socket, streams and buffers into the outer fields
         * chosen by the port; a null socket returns early and leaves those fields unchanged.
         */
        protected void InitializeSocket() throws IOException {

            //create socket
            __ServerSocket = new ServerSocket( __Port );

            __ServerSocket.setPerformancePreferences( 0, 1, 2 );

            //initializing socket
            __Socket = ListenInternal( __ServerSocket );

            //initializing streams and buffers
            if( __Socket == null ) return;

            __InputStream = __Socket.getInputStream();
            __OutputStream = __Socket.getOutputStream();
            __DataBuffer = new byte[ CommunicationConstants.DATA_TRANSFER_BUFFER_SIZE ];
            __HeaderBuffer = new byte[ TcpPacketHeader.Size() ];

            //assigning variables to main class according to port
            if( __Port == __SendReceivePort ) {

                __SendReceiveSocket = __Socket;
                __SendRecieveInputStream = __InputStream;
                __SendRecieveOutputStream = __OutputStream;
                __SendReceiveBuffer = __DataBuffer;
                __SendReceiveHeader = __HeaderBuffer;
            }
            else if( __Port == __NotifyPort ) {

                __NotifySocket = __Socket;
                __NotifyInputStream = __InputStream;
                __NotifyOutputStream = __OutputStream;
                __NotifyBuffer = __DataBuffer;
                __NotifyHeader = __HeaderBuffer;

                // A new notify connection starts with no ping answer pending.
                __AnswerOnPingExpected = false;
            }
            else if( __Port == __GPIOPort ) {

                __GPIOSocket = __Socket;
                // Only the GPIO socket gets a read timeout; the other channels block in read until
                // data arrives or the peer disconnects.
                __GPIOSocket.setSoTimeout( GPIO_SOCKET_TIMEOUT );
                __GPIOInputStream = __InputStream;
                __GPIOOutputStream = __OutputStream;
                __GPIOBuffer = __DataBuffer;
                __GPIOHeader = __HeaderBuffer;
            }
            else if( __Port == __InformationPort ) {

                __InformationSocket = __Socket;
                __InformationInputStream = __InputStream;
                __InformationOutputStream = __OutputStream;
                __InformationBuffer = __DataBuffer;
                __InformationHeader = __HeaderBuffer;
            }
        }

		protected void InitializePinging() {
            new TimerTask() {
                @Override
                public void run() {
                    ClientDataExchanger.this.Ping();
                }
            };
		}

		/**
		 * Writes one byte under the socket's lock and marks an answer as expected; on any failure
		 * it returns false and clears the flag. The flag is a single field of the outer class,
		 * shared by all channels.
		 */
		protected boolean Ping() {

			boolean result = true;
			try {
				synchronized( __Socket ) {

					__AnswerOnPingExpected = true;
					__OutputStream.write( new byte[] { 4 } );
				}
			}
			catch( Exception ex ) {

				result = false;
			}

			//if cannot send: no answer is expected anymore
			if( !result ) {

				__AnswerOnPingExpected = false;
			}

			return result;
		}

        /**
         * Closes the streams, the socket and the server socket, then clears the outer fields only
         * for the send/receive and notify ports; the GPIO and information fields keep the closed
         * objects.
         */
        protected void FinalizeSocket() throws IOException {

            CloseStreams( __InputStream, __OutputStream );
            ShutdownSocket( __Socket );
            __ServerSocket.close();

            //cleaning variables of main class according to port
            if( __Port == __SendReceivePort ) {

                __SendReceiveSocket = null;
                __SendRecieveInputStream = null;
                __SendRecieveOutputStream = null;
            }
            else if( __Port == __NotifyPort ) {

                __NotifySocket = null;
                __NotifyInputStream = null;
                __NotifyOutputStream = null;
            }
        }

        protected void StopListening() {

            __StopListening = true;
        }

        @Override
        public void run() {

            try {

                boolean isSocketConnected = true;

                // Each pass accepts a client and reads until the stop flag is set or
                // RecieveDataFromClient returns false. Only a lost connection repeats the loop; a
                // stop leaves it with the connection flag still true.
                do {
                    //initializing socket
                    System.gc();
                    InitializeSocket();
                    isSocketConnected = true;

                    while( !__StopListening && isSocketConnected ) {

                        //receiving data
                        isSocketConnected = RecieveDataFromClient( __Socket, __InputStream, __OutputStream, __HeaderBuffer, __DataBuffer );
                    }

                    //finalize streams and release inner resources
                    if( !isSocketConnected  && __Socket != __InformationSocket)
                        FinalizeAllSockets();

                } while( !isSocketConnected );
            }
            catch( Exception ex ) {

                // Any exception, including a failure to open the server socket, ends the thread
                // after logging.
                TalvodorLogger.WriteError( ex );
            }
        }
    }

	//#endregion

	//#region Interface implementation

	/// stops tcp listeners
	void Stop() throws InterruptedException, IOException {

		// Stops the threads one after another; StopClientThread ignores a null thread, so one that
		// was never created is skipped.
		StopClientThread( __SendReceiveThread );
		StopClientThread( __NotifyThread );
		StopClientThread( __GPIOThread );
		StopClientThread( __InformationThread );
	}

	/// sends string data
	void Send( byte[] data ) throws TcpCommunicationException {

		if( data == null ) throw new IllegalArgumentException( "data" );

		// Goes out on the send/receive channel, whose fields are set only after its thread has
		// accepted a client.
		SendInternal( __SendReceiveSocket, __SendRecieveOutputStream, __SendReceiveHeader, data );
	}

	/// sends string data
	void Send( ByteArrayList data ) throws TcpCommunicationException {

		if( data == null ) throw new IllegalArgumentException( "data" );

		SendInternal( __SendReceiveSocket, __SendRecieveOutputStream, __SendReceiveHeader, data );
	}

	/// sends none data to GPIO
	void SendToGPIO( byte[] data ) throws TcpCommunicationException {

		if( data == null ) throw new IllegalArgumentException( "data" );

		SendInternal( __GPIOSocket, __GPIOOutputStream, __GPIOHeader, data );
	}

	void SendToGPIO( ByteArrayList data ) throws TcpCommunicationException {

		if( data == null ) throw new IllegalArgumentException( "data" );

		SendInternal( __GPIOSocket, __GPIOOutputStream, __GPIOHeader, data );
	}

	/// sends notification data
	void Notify( byte[] data ) throws TcpCommunicationException {

		if( data == null ) throw new IllegalArgumentException( "data" );

		// Notifications use their own socket and lock, so they do not wait behind a send on the
		// send/receive channel.
		SendInternal( __NotifySocket, __NotifyOutputStream, __NotifyHeader, data );
	}

    void SendInformation ( byte[] data ) throws TcpCommunicationException {
        if (data == null) throw new IllegalArgumentException( "data" );

        // Goes out on the information channel, whose incoming packets the listener receives
        // flagged as information requests.
        SendInternal( __InformationSocket, __InformationOutputStream, __InformationHeader, data );
    }

    void SendInformation( ByteArrayList data ) throws TcpCommunicationException {

		if( data == null ) throw new IllegalArgumentException( "data" );

		SendInternal( __InformationSocket, __InformationOutputStream, __InformationHeader, data );
	}

	/// returns string represntation of IP address
	final String GetIP() {

		return __SendReceiveSocket.getLocalAddress().getHostAddress();
	}

	/// returns string represntation of IP address
	final String GetRemoteIP() {

		// Returns an empty string while any of the three checked channels is down.
		return IsConnected() ? __SendReceiveSocket.getInetAddress().getHostAddress() : "";
	}

	/// whether data and notify connection is still active
	public boolean IsConnected() {

		// The information socket is not part of the check, so a client counts as connected without
		// it.
		return
				__GPIOSocket != null &&
				__SendReceiveSocket != null &&
				__NotifySocket != null &&
				__GPIOSocket.isConnected() && !__GPIOSocket.isClosed() &&
				__SendReceiveSocket.isConnected() && !__SendReceiveSocket.isClosed() &&
				__NotifySocket.isConnected() && !__NotifySocket.isClosed();
	}

	/// start tcp listeners
	public void Listen() throws TcpCommunicationException, IOException {

		// Each thread gets the current socket field, which is null before the first connection.
		// Non-daemon threads keep the JVM running while they listen.
		__SendReceiveThread = new ClientDataExchanger( __SendReceivePort, __SendReceiveSocket );
		__SendReceiveThread.setDaemon( false );
        // Thread.MAX_PRIORITY is 10, so send/receive runs at 8 and GPIO at 3, while notify and
        // information inherit the calling thread's priority.
        __SendReceiveThread.setPriority(Thread.MAX_PRIORITY - 2);
		__SendReceiveThread.start();

		__NotifyThread = new ClientDataExchanger( __NotifyPort, __NotifySocket );
		__NotifyThread.setDaemon( false );
		__NotifyThread.start();
		__GPIOThread = new ClientDataExchanger( __GPIOPort, __GPIOSocket );
		__GPIOThread.setDaemon( false );
		__GPIOThread.setPriority( 3 );
		__GPIOThread.start();

        __InformationThread = new ClientDataExchanger(__InformationPort, __InformationSocket);
        __InformationThread.setDaemon(false);
        __InformationThread.start();
	}

	//#endregion
}
