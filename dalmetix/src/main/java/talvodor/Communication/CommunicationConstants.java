package talvodor.Communication;

/**
 * Ports, buffer size, timeouts (60000 ms is one minute) and the data field type codes. The type
 * codes are byte constants, so each must fit in -128..127 and keep its value wherever it is stored
 * or compared.
 */
public final class CommunicationConstants
{

	// Port numbers
	
	/** Default port number for GPIO commands and data transfer. */
	public final static int DEFAULT_GPIO_PORT = 3333;
	
	/** Default port number for send/receive command communication. */
	public final static int DEFAULT_SEND_RECEIVE_PORT = 4444;
	
	/** Default port number for notify communication. */
	public final static int DEFAULT_NOTIFY_PORT = 5555;
	
	/** Default port number for information packets. */
	public final static int DEFAULT_INFORMATION_PORT = 6666;
	
	/** Buffer size used for data transfers. */
	public final static int DATA_TRANSFER_BUFFER_SIZE = 8120;

	/** Server receive command timeout in ms */
	public final static int SERVER_RECEIVE_TIMEOUT = 60000;

	/** Server send command timeout in ms */
	public final static int SERVER_SEND_TIMEOUT = 60000;
	
	// Data field type descriptions:
	
	public final static byte DATAFIELD_TYPE_OBJECT = 0;
	
	public final static byte DATAFIELD_TYPE_ARRAY = 1;
	
	public final static byte DATAFIELD_TYPE_STRING = 2;
	
	public final static byte DATAFIELD_TYPE_CHAR = 3;
	
	public final static byte DATAFIELD_TYPE_INT32 = 4;
	
	public final static byte DATAFIELD_TYPE_BYTE = 5;
	
	public final static byte DATAFIELD_TYPE_SBYTE = 6;
	
	public final static byte DATAFIELD_TYPE_INT16 = 7;
	
	public final static byte DATAFIELD_TYPE_UINT16 = 8;
	
	public final static byte DATAFIELD_TYPE_UINT32 = 9;
	
	public final static byte DATAFIELD_TYPE_INT64 = 10;	
	
	public final static byte DATAFIELD_TYPE_UINT64 = 11;	
	
	/**
	 * No type uses 12, and codes after UINT64 resume at 13, so a new type must not reuse an
	 * assigned value.
	 */
	public final static byte DATAFIELD_TYPE_BOOLEAN = 13;
	
	public final static byte DATAFIELD_TYPE_DATETIME = 14;	

	public final static byte DATAFIELD_TYPE_DECIMAL = 15;

	public final static byte DATAFIELD_TYPE_DOUBLE = 16;
	
	public final static byte DATAFIELD_TYPE_GUID = 17;
	
	public final static byte DATAFIELD_TYPE_SINGLE = 18;
	
	public final static byte DATAFIELD_TYPE_TIMESPAN = 19;
	
	public final static byte DATAFIELD_TYPE_ENUM = 20;	

}
