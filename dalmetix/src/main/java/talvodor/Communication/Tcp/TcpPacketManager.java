/*
 * Moves command data between one shared manager instance and a TcpPacketGateway. Outgoing
 * DataPackets are serialized by a per-channel BinaryDataFormatter and handed to the gateway's
 * send-receive, information, GPIO or notify path. Incoming bytes arrive through DataRecieved,
 * where the command name is read first and the listener then either consumes them as a quick
 * command or gets a fully deserialized packet. Initialize must run before any send, because it
 * stores the listener on the shared instance and creates and starts the static gateway. Gateway
 * TcpCommunicationExceptions from sends are logged, not rethrown.
 */
package talvodor.Communication.Tcp;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.ByteArrayList;
import talvodor.Communication.BinaryDataFormatter;
import talvodor.Communication.CommandReceivedEventObject;
import talvodor.Communication.DataPacket;
import talvodor.Communication.DataReceivedEventObject;
import talvodor.Communication.ICommandListener;
import talvodor.Communication.IDataListener;
import talvodor.Communication.QuickCommandReceivedEventObject;
import talvodor.Communication.QuickCommandSerializer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * TcpPacketManager wraps the TcpPacketGateway,
 * to use TcpPacketGateway function should first called TcpPacketManager.Initialize
 *
 */
public class TcpPacketManager implements IDataListener {

	/**
	 * Created eagerly when the class loads, and the constructor is protected, so callers in
	 * general reach the shared object through Instance().
	 */
	private static final TcpPacketManager __Instance = new TcpPacketManager();
	/**
	 * Static and null until Initialize runs, so every send method and GetConnectedUserIP throws a
	 * NullPointerException if called first; only Stop checks for null.
	 */
	private static TcpPacketGateway __TcpPacketGateway;
	private ICommandListener __CommandListener;
	private BinaryDataFormatter __SendReceiveFormatter = new BinaryDataFormatter();
	private BinaryDataFormatter __InformationFormatter;
    private BinaryDataFormatter __NotifyFormatter;
    private BinaryDataFormatter __GPIOFormatter;
    private BinaryDataFormatter __CommandNameFormatter;
    /**
     * This initializer can use __SendReceiveFormatter because field initializers run in textual
     * order, so that formatter already exists here.
     */
    private QuickCommandSerializer __SendReceiveQuickSerializer = new QuickCommandSerializer(__SendReceiveFormatter);
    private QuickCommandSerializer __NotifyQuickSerializer;
    private QuickCommandSerializer __GPIOQuickSerializer;
    private QuickCommandSerializer __InformationQuickSerializer;
	/**
	 * Lookups depend on DataPacket's equals and hashCode. Entries are only added in SendToGPIO and
	 * never removed in this class, so each distinct packet is serialized once.
	 */
	private Map<DataPacket, byte[]> __GPIODataPacketToBytesCache;
    private String __LastCommand;
    
    protected TcpPacketManager() {
        __NotifyFormatter = new BinaryDataFormatter();
        __NotifyQuickSerializer = new QuickCommandSerializer(__NotifyFormatter);
        __GPIOFormatter = new BinaryDataFormatter();
        __GPIOQuickSerializer = new QuickCommandSerializer(__GPIOFormatter);
        __CommandNameFormatter = new BinaryDataFormatter();
        __GPIODataPacketToBytesCache = new HashMap<DataPacket, byte[]>();
        __InformationFormatter = new BinaryDataFormatter();
        __InformationQuickSerializer = new QuickCommandSerializer(__InformationFormatter);
    }
	/**
	 * Returns the instance of this class
	 * @return Instance of this class
	 */
	public final static TcpPacketManager Instance() {
		return __Instance;
	}
	
	/**
	 * Initializes the TcpPacketManager to get the tcp packets arrive from the specific computer by the specific port
	 * @param commandListener ICommandListener that implemented object receives the incoming commands
	 * @param gpioPort Port of the gpio connection
	 * @param sendReceivePort Port of the send receive connection
	 * @param notifyPort Port of the connection for notify messages
	 * @throws TcpCommunicationException
	 */
	public static void Initialize(
			ICommandListener commandListener,
			int gpioPort, 
			int sendReceivePort, 
			int notifyPort) throws TcpCommunicationException {
            try {    
			if (commandListener == null)
				throw new IllegalArgumentException("commandListener");
			// Set before the gateway starts listening, because DataRecieved calls this listener
			// for every incoming packet.
			__Instance.__CommandListener = commandListener;
			__TcpPacketGateway = new TcpPacketGateway(
					__Instance, 
					gpioPort, 
					sendReceivePort, 
					notifyPort
					);
			__TcpPacketGateway.Listen();
            } catch (IOException ex) {
                TalvodorLogger.WriteCritical(ex);
                // An IOException from building the gateway or from Listen is logged as critical
                // and rethrown carrying only its text.
                throw new TcpCommunicationException(ex.toString());
            }
	}
	/**
	 * Sends the specified DataPacket on the underlying TcpPacketGateway
	 * @param dataPacket DataPacket object
	 */
	public void Send(DataPacket dataPacket) {
		// Uses the send-receive formatter, the same one the send-receive quick serializer wraps.
		byte[] byteData = __SendReceiveFormatter.Serialize(dataPacket);
		try {
			__TcpPacketGateway.Send(byteData);
		} catch (TcpCommunicationException ex) {
			TalvodorLogger.WriteError(ex);
		}
	}

	public void SendInformation(DataPacket dataPacket) {
		byte[] byteData = __InformationFormatter.Serialize(dataPacket);
		try {
			__TcpPacketGateway.SendInformation(byteData);
		} catch (TcpCommunicationException ex) {
			TalvodorLogger.WriteError(ex);
		}
	}

	/**
	 * Sends the specified DataPacket to the GPIO directly
	 * 
	 * @param dataPacket DataPacket object
	 */
	public void SendToGPIO(DataPacket dataPacket) {		
		// Bytes come from the send-receive formatter, not the GPIO one. A second equal packet
		// reuses the cached array without being serialized again.
		byte[] byteData = __GPIODataPacketToBytesCache.get(dataPacket);
		if (byteData == null) {
			byteData = __SendReceiveFormatter.Serialize(dataPacket);
			__GPIODataPacketToBytesCache.put(dataPacket, byteData);
		}
		try {
			__TcpPacketGateway.SendToGPIO(byteData);
		} catch (TcpCommunicationException ex) {
			TalvodorLogger.WriteError(ex);
		}
	}
	
	/**
	 * Sends the specified notification to the client
	 * 
	 * @param notificationPacket DataPacket object
	 */
	public void Notify(DataPacket notificationPacket) {
        // Notify is the only DataPacket sender here that rejects a null packet before serializing.
        if(notificationPacket == null)
            throw new IllegalArgumentException("dataPacket");
		byte[] byteData = __NotifyFormatter.Serialize(notificationPacket);
		try {		    
			__TcpPacketGateway.Notify(byteData);
		} catch (TcpCommunicationException ex) {
			TalvodorLogger.WriteError(ex);
		}
	}	
		
	/**
	 * Quick commands are already encoded, so no formatter runs and the bytes go straight to the
	 * gateway's send-receive path.
	 */
	public void SendQuickCommand(ByteArrayList byteData) {
	    if (byteData == null)
	        throw new IllegalArgumentException("responseData");
        try {
            __TcpPacketGateway.Send(byteData);
        } catch (TcpCommunicationException ex) {
            TalvodorLogger.WriteError(ex);
        }
    }
	
    public void SendQuickCommandToGPIO(ByteArrayList byteData) {
        if (byteData == null)
            throw new IllegalArgumentException("responseData");
        try {
            __TcpPacketGateway.SendToGPIO(byteData);
        } catch (TcpCommunicationException ex) {
            TalvodorLogger.WriteError(ex);
        }
    }
	
	/**
	 * Stops the TCP services
	 */
	public void Stop() {
		try {
			// The null check lets Stop run harmlessly before Initialize, and any failure while
			// stopping is only logged.
			if(__TcpPacketGateway != null)
				__TcpPacketGateway.Stop();
		} catch(Exception ex) {
			TalvodorLogger.WriteError(ex);
		}
	}
	

    @Override
    public void DataRecieved(DataReceivedEventObject eventObject) {	    	   
        if (eventObject == null)
            throw new IllegalArgumentException("eventObject");    
        if(eventObject.GetByteData() == null)
            throw new IllegalArgumentException("eventObject.GetByteData()");
        byte[] byteData = eventObject.GetByteData();
        DataPacket dataPacket = null;
        try
        {	            
            String commandName;
            // The command-name formatter is shared by all calls, so the lock keeps each read and
            // its Reinitialize together when DataRecieved runs on several threads.
            synchronized(__CommandNameFormatter)
            {
                commandName = __CommandNameFormatter.DeserializeCommandName(byteData);   
                __LastCommand = commandName;
                __CommandNameFormatter.Reinitialize();
            }
            QuickCommandSerializer quickSerializer;
            // Checks run in order: GPIO, then notify, then the information flag, otherwise
            // send-receive. A name the listener reports as both GPIO and notify therefore gets the
            // GPIO serializer.
            if (__CommandListener.IsGPIOCommand(commandName)) quickSerializer = __GPIOQuickSerializer;
            else if (__CommandListener.IsNotifyCommand(commandName)) quickSerializer = __NotifyQuickSerializer;
            else if(eventObject.IsInformationRequest()) quickSerializer = __InformationQuickSerializer;
            else quickSerializer = __SendReceiveQuickSerializer;
            // If the listener returns true, it has handled the raw bytes itself, and no DataPacket
            // is built or dispatched.
            boolean itIsQuickCommand = __CommandListener.QuickCommandReceived(new QuickCommandReceivedEventObject(this, commandName, byteData, quickSerializer));
            if(itIsQuickCommand) return;            
            dataPacket = quickSerializer.Formatter().Deserialize(byteData);        
        } catch (ClassNotFoundException ex) {            
          // After a ClassNotFoundException, dataPacket stays null and the listener still receives
          // an event carrying that null packet.
          TalvodorLogger.WriteError(ex);
        }                
        // Only information requests go to InformationRequestReceived; GPIO, notify and
        // send-receive commands all reach CommandReceived.
        if (eventObject.IsInformationRequest())
           __CommandListener.InformationRequestReceived(new CommandReceivedEventObject(this, dataPacket));
        else 
           __CommandListener.CommandReceived(new CommandReceivedEventObject(this, dataPacket));

    }
    
    /**
     * Holds the name from the most recent DataRecieved call, or null before any data has arrived.
     */
    public String LastCommand() {
        return __LastCommand;
    }
    
    public String GetConnectedUserIP() {
    	return __TcpPacketGateway.GetRemoteIP();
    }

	
}
