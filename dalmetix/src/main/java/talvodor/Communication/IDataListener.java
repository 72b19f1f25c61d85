/*
 * Declares a single callback that is handed each received-data event object.
 */
package talvodor.Communication;

public interface IDataListener
{
	void DataRecieved(DataReceivedEventObject eventObject);
}
