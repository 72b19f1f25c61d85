package talvodor.Communication;

import dalmetix.ATAChannel;
import dalmetix.ATAController;
import dalmetix.ATADevice;
import dalmetix.ATAIdentifyStatusWithData;
import dalmetix.ATARegisters;
import dalmetix.ATAResultWithData;
import dalmetix.Constants;
import dalmetix.DrivesMediator;
import dalmetix.SCSIResultWithData;
import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.DataDirection;
import dalmetix.Enums.FillType;
import dalmetix.Enums.HashType;
import dalmetix.Enums.IDERegister;
import dalmetix.Enums.IOMode;
import dalmetix.Enums.MediaScanType;
import dalmetix.GPIO.GPIOMediator;
import dalmetix.Information.ATAChannelInfo;
import dalmetix.Information.ATAControllerInfo;
import dalmetix.Information.ATADeviceInfo;

import talvodor.Common.ByteArrayList;
import talvodor.Common.Helper;
import talvodor.Common.TalvodorLogger;
import talvodor.Communication.Tcp.TcpCommunicationException;
import talvodor.Communication.Tcp.TcpPacketManager;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The server's dispatcher: TcpPacketManager hands it every packet; it decodes the command,
 * calls the drives or the GPIO board and sends the reply (or an exception reply) back.
 */
public class CommandPacketRouter implements ICommandListener
{
	/** Interface of the appliance's network, where clients look for it. */
	private static final String NETWORK_INTERFACE = "eth0";

	/** The program's own commands; consulted before (overridden ones) and after the built-in ones. Null: none. */
	public IOtherCommandPacketRouter OtherRouter;

	private final DrivesMediator __DrivesMediator;
	private final GPIOMediator __GPIOMediator;

	// One adapter per channel: an adapter keeps its reference maps between calls.
	private final CommandPacketAdapter __SendReceiveAdapter = new CommandPacketAdapter();
	private final CommandPacketAdapter __NotifyAdapter = new CommandPacketAdapter();
	private final CommandPacketAdapter __GPIOAdapter = new CommandPacketAdapter();
	private final CommandPacketAdapter __InformationAdapter = new CommandPacketAdapter();

	private final MulticastServerThread __MulticastThread;
	private boolean __IsInitialized;

	public CommandPacketRouter(DrivesMediator drivesMediator) throws TcpCommunicationException, IOException
	{
		if (drivesMediator == null)
			throw new IllegalArgumentException("drivesMediator");

		__DrivesMediator = drivesMediator;
		__GPIOMediator = GPIOMediator.Instance();

		// If TCP setup throws, no discovery thread is started and no router is built.
		TcpPacketManager.Initialize(this, CommunicationConstants.DEFAULT_GPIO_PORT,
				CommunicationConstants.DEFAULT_SEND_RECEIVE_PORT, CommunicationConstants.DEFAULT_NOTIFY_PORT);

		// answers the clients that look for the appliance on the network
		__MulticastThread = new MulticastServerThread(NETWORK_INTERFACE);
		__MulticastThread.start();

		__IsInitialized = true;
	}

	public GPIOMediator GPIOMediator()
	{
		return __GPIOMediator;
	}

	public boolean IsInitialized()
	{
		return __IsInitialized;
	}

	/** Stops discovery and the TCP channels. Called from the receiving thread too: takes no lock. */
	public void Stop()
	{
		__MulticastThread.Stop();
		TcpPacketManager.Instance().Stop();
	}

	@Override
	public boolean IsGPIOCommand(String commandName)
	{
		// These four names use the GPIO adapter and the GPIO connection, for replies and exception
		// replies alike.
		return Commands.GPIO_BULK_WRITE.equals(commandName) || Commands.GPIO_BULK_READ.equals(commandName)
				|| Commands.GPIO_BEGIN_OPERATION.equals(commandName) || Commands.GPIO_END_OPERATION.equals(commandName);
	}

	@Override
	public boolean IsNotifyCommand(String commandName)
	{
		// an abort must not queue behind the operation it stops
		return Commands.ABORT_OPERATION.equals(commandName) || Commands.CANCEL_ABORT_OPERATION.equals(commandName);
	}

	@Override
	public void CommandReceived(CommandReceivedEventObject eventObject)
	{
		Dispatch(eventObject.GetDataPacket(), false);
	}

	@Override
	public void InformationRequestReceived(CommandReceivedEventObject eventObject)
	{
		Dispatch(eventObject.GetDataPacket(), true);
	}

	@Override
	public boolean QuickCommandReceived(QuickCommandReceivedEventObject eventObject)
	{
		// Returns false only when neither the overriding router nor the switch knows the name. A
		// failure still returns true, after an exception reply.
		String name = eventObject.GetCommandName();
		byte[] byteData = eventObject.GetByteData();
		QuickCommandSerializer serializer = eventObject.GetSerializer();
		IOtherCommandPacketRouter otherRouter = OtherRouter;

		try
		{
			// An overridden name never reaches the built-in cases below. Its reply goes out as a
			// regular packet, not a quick one.
			if (otherRouter != null && otherRouter.IsCommandOverriden(name))
			{
				Reply(otherRouter.Route(otherRouter.QuickCommandDeserialize(name, byteData)), false);
				return true;
			}

			CommandPacket request;
			Object[] p;
			ByteArrayList reply;
			switch (name)
			{
				case Commands.PROCESS_ATA_COMMAND:
				{
					request = serializer.TransformBytesToProcessAtaCommand(byteData);
					p = request.Parameters();
					// A request with four parameters or fewer carries no data buffer, so null is
					// passed.
					byte[] data = (p.length > 4) ? (byte[]) p[4] : null;
					ATAResultWithData result = Select(request).ProcessATACommand((ATARegisters) p[1], data,
							(DataDirection) p[0], Constants.READY_TIMEOUT, ToInt(p[2]));
					reply = serializer.TransformToBytes(Result(request, result.AtaResult(), result.IntegerResult(), result.Data()));
					break;
				}
				case Commands.READ_STATUS:
				case Commands.READ_STATUS_IMMEDIATE:
				{
					request = serializer.TransformBytesToOneOfReadStatusCommands(byteData);
					ATADeviceLocation location = (ATADeviceLocation) request.Parameters()[0];
					DrivesMediator mediator = Select(request);
					Object status = name.equals(Commands.READ_STATUS) ? mediator.ReadStatus(location) : mediator.ReadStatusImmediate(location);
					// the quick serializer has no object format: the status goes back as a regular packet
					Reply(Result(request, status), false);
					// The reply has already gone out: returning here skips the quick send below.
					return true;
				}
				case Commands.VERIFY_SECTORS:
				{
					request = serializer.TransformBytesToVerifyCommand(byteData);
					p = request.Parameters();
					ATAResultWithData result = Select(request).VerifySectors((ATADeviceLocation) p[0], ToLong(p[1]), ToShort(p[2]));
					reply = serializer.TransformToBytes(Result(request, result.AtaResult(), result.LongResult(), result.IntegerResult()));
					break;
				}
				case Commands.SCSI_READ_SECTORS:
				{
					request = serializer.TransformBytesToScsiReadCommand(byteData);
					p = request.Parameters();
					SCSIResultWithData result = Select(request).ReadSectors((byte) 0, (ATADeviceLocation) p[0], ToLong(p[1]), ToInt(p[2]), (byte) 0, ToInt(p[3]));
					reply = serializer.TransformReadSectorsCommandToBytes(ReadResult(request, result));
					break;
				}
				case Commands.SCSI_READ_SECTORS_TIMEOUT:
				{
					request = serializer.TransformBytesToScsiReadTimeoutCommand(byteData);
					p = request.Parameters();
					SCSIResultWithData result = Select(request).ReadSectorsTimeout((byte) 0, (ATADeviceLocation) p[0], ToLong(p[1]), ToInt(p[2]),
							(byte) 0, ToInt(p[3]), (IOMode) p[4], ToInt(p[5]));
					reply = serializer.TransformReadSectorsCommandToBytes(ReadResult(request, result));
					break;
				}
				case Commands.SCSI_WRITE_SECTORS:
				{
					request = serializer.TransformBytesToScsiWriteCommand(byteData);
					p = request.Parameters();
					SCSIResultWithData result = Select(request).WriteSectors((byte[]) p[0], (byte) 0, (ATADeviceLocation) p[1], ToLong(p[2]), ToInt(p[3]), (byte) 0, ToInt(p[4]));
					// A write's reply has the shape of an erase's reply, SCSI result and bytes
					// processed, so it shares that serializer.
					reply = serializer.TransformEraseWithPatternCommandToBytes(Result(request, result.SCSIResult(), result.BytesProcessed()));
					break;
				}
				case Commands.SCSI_PLAN_READING_IN_CACHE:
				{
					request = serializer.TransformBytesToPlanReadInCacheCommand(byteData);
					p = request.Parameters();
					boolean planned = Select(request).PlanReadingInCache((byte) 0, (ATADeviceLocation) p[0], ToLong(p[1]), ToInt(p[2]), (byte) 0, ToInt(p[3]), (IOMode) p[4]);
					reply = serializer.TransformToBytes(Result(request, planned));
					break;
				}
				case Commands.SCSI_ERASE_WITH_PATTERN:
				{
					request = serializer.TransformBytesToEraseWithPatternCommand(byteData);
					p = request.Parameters();
					SCSIResultWithData result = Select(request).EraseWithPattern((ATADeviceLocation) p[0], ToLong(p[1]), ToInt(p[2]), ToInt(p[3]), (FillType) p[4], (String) p[5]);
					reply = serializer.TransformEraseWithPatternCommandToBytes(Result(request, result.SCSIResult(), result.BytesProcessed()));
					break;
				}
				case Commands.SCSI_FLUSH_DISK_TO_DISK_COPY_MODE_STATE:
					request = serializer.TransformToCommandWithoutParameters(byteData);
					reply = serializer.TransformFlushDiskToDiskCopyStateCommandToBytes(Result(request, Select(request).FlushDiskToDiskCopyModeState()));
					break;
				case Commands.GPIO_BULK_WRITE:
				case Commands.GPIO_BULK_READ:
				{
					request = serializer.TransformBytesToGPIOCommand(byteData);
					p = request.Parameters();
					// For a read, this buffer is passed to UsbBulkRead and then sent back with the
					// count.
					byte[] buffer = (byte[]) p[1];
					if (name.equals(Commands.GPIO_BULK_WRITE))
					{
						int written = __GPIOMediator.UsbBulkWrite(GPIOMediator.DISKSENSE_GPIO_PRODUCT_ID, ToInt(p[0]), buffer, ToInt(p[2]), ToInt(p[3]));
						reply = serializer.TransformToBytes(Result(request, written));
					}
					else
					{
						int read = __GPIOMediator.UsbBulkRead(GPIOMediator.DISKSENSE_GPIO_PRODUCT_ID, ToInt(p[0]), buffer, ToInt(p[2]), ToInt(p[3]));
						reply = serializer.TransformToBytes(Result(request, read, buffer));
					}
					break;
				}
				case Commands.MEDIA_SCAN_READ:
				{
					request = serializer.TransformToMediaScanReadCommand(byteData);
					ATAResultWithData result = Select(request).MediaScanRead(ToLong(request.Parameters()[0]));
					reply = serializer.TransformToBytes(Result(request, result.AtaResult(), result.LongResult(), result.IntegerResult()));
					break;
				}
				case Commands.MEDIA_SCAN_FLUSH_RESULTS:
					request = serializer.TransformToCommandWithoutParameters(byteData);
					// The cast keeps the returned array as one parameter; uncast, it would become
					// the varargs array itself.
					reply = serializer.TransformMediaScanFlushResultsCommandToBytes(Result(request, (Object) Select(request).MediaScanFlushResults()));
					break;
				case Commands.COMPARE_BLOCK_OF_SECTORS:
					request = serializer.TransformBytesToCompareBlocksCommand(byteData);
					p = request.Parameters();
					reply = serializer.TransformToBytes(Result(request, Select(request).CompareBlocks(ToLong(p[0]), ToLong(p[1]))));
					break;
				case Commands.COMPARE_BLOCK_WITH_PATTERN:
					request = serializer.TransformBytesToCompareBlocksWithPattern(byteData);
					p = request.Parameters();
					reply = serializer.TransformToBytes(Result(request, Select(request).CompareBlockWithPattern(ToLong(p[0]), ToLong(p[1]), ToInt(p[2]), (String) p[3])));
					break;
				case Commands.FLUSH_FILL_ERASER_RESULTS:
					request = serializer.TransformToCommandWithoutParameters(byteData);
					reply = serializer.TransformScsiResultsCommandToBytes(Result(request, (Object) Select(request).FlushFillEraserResults()));
					break;
				default:
					return false;
			}

			// The quick reply goes on the GPIO connection for GPIO names and on the regular one
			// otherwise.
			if (IsGPIOCommand(name))
				TcpPacketManager.Instance().SendQuickCommandToGPIO(reply);
			else
				TcpPacketManager.Instance().SendQuickCommand(reply);
		}
		catch (Exception ex)
		{
			TalvodorLogger.WriteError(ex);
			// The exception reply is built from the base data of the raw bytes, since the request
			// may never have parsed.
			SendException(serializer.Formatter().DeserializeBaseData(byteData), ex, false);
		}

		return true;
	}

	/** Runs a regular command (or an information request) and sends its reply. */
	private void Dispatch(DataPacket dataPacket, boolean isInformation)
	{
		// null: TcpPacketManager could not read the packet and has logged why
		if (dataPacket == null)
			return;

		try
		{
			String name = dataPacket.CommandName();
			// A failure while parsing still gets an exception reply, built from the received
			// packet.
			CommandPacket request = Adapter(name, isInformation).TransformToCommandPacket(dataPacket);
			IOtherCommandPacketRouter otherRouter = OtherRouter;

			Object reply;
			if (isInformation)
			{
				// who holds the appliance: "" when it is free
				reply = name.equals(Commands.GET_SERVER_INFORMATION) ? Result(request, TcpPacketManager.Instance().GetConnectedUserIP()) : null;
			}
			else
			{
				// Only a name with no built-in case reaches the other router here.
				reply = RunCommand(request);
				if (reply == null && otherRouter != null)
					reply = otherRouter.Route(request);
			}

			// An unknown name, or an information request other than GET_SERVER_INFORMATION, goes
			// back as an exception reply naming the command.
			if (reply == null)
				throw new UnsupportedOperationException(name);

			Reply(reply, isInformation);
		}
		catch (Exception ex)
		{
			TalvodorLogger.WriteError(ex);
			SendException(dataPacket, ex, isInformation);
		}
	}

	/** Runs a built-in regular command; null if the name has none. */
	private CommandPacket RunCommand(CommandPacket request) throws Exception
	{
		Object[] p = request.Parameters();

		switch (request.CommandName())
		{
			case Commands.INITIALIZE_DRIVES_CONFIGURATION:
				// The cast sends the whole array as one parameter; uncast, each controller would
				// become a parameter of its own.
				return Result(request, (Object) ControllersInfo());
			case Commands.ABORT_OPERATION:
				Device(request).AbortCurrentOperation();
				return Result(request);
			case Commands.CANCEL_ABORT_OPERATION:
				Device(request).CancelAbortCurrentOperation();
				return Result(request);
			case Commands.REGISTER_IN_OS:
				Select(request).RegisterInOs();
				return Result(request);
			case Commands.UNREGISTER_FROM_OS:
				Select(request).UnregisterFromOs();
				return Result(request);
			case Commands.IS_REGISTERED_IN_OS:
				return Result(request, Select(request).IsRegisteredInOs());
			case Commands.GET_STATUS_FOR_MONITOR:
				return Result(request, Select(request).GetStatusForMonitor((ATADeviceLocation) p[0]));
			case Commands.IDENTIFY_DEVICE:
			{
				ATAIdentifyStatusWithData identified = Select(request).IdentifyDevice((ATADeviceLocation) p[0], ToInt(p[1]));
				return Result(request, identified.Status(), identified.DeviceInfo());
			}
			case Commands.READ_BYTE:
				return Result(request, Select(request).ReadB((IDERegister) p[0]));
			case Commands.READ_WORD:
				return Result(request, Select(request).ReadW((IDERegister) p[0], (ATADeviceLocation) p[1]));
			case Commands.WRITE_BYTE:
				Select(request).WriteB((IDERegister) p[0], ToByte(p[1]));
				return Result(request);
			case Commands.WRITE_WORD:
				Select(request).WriteW((IDERegister) p[0], ToShort(p[1]));
				return Result(request);
			case Commands.READ_SECTOR_DIRECT:
			{
				ATAResultWithData read = Select(request).ReadSectorDirect();
				return Result(request, read.AtaResult(), read.IntegerResult(), read.Data());
			}
			case Commands.WRITE_SECTOR_DIRECT:
				return Result(request, Select(request).WriteSectorDirect((byte[]) p[0]));
			case Commands.RESET:
				Select(request).Reset((ATADeviceLocation) p[0]);
				return Result(request);
			case Commands.SCSI_INQUIRE:
				return Result(request, Select(request).Inquiry(ToByte(p[0]), (ATADeviceLocation) p[1], ToByte(p[2]), ToShort(p[3]), ToByte(p[4])));
			case Commands.SCSI_READ_CAPACITY:
			{
				SCSIResultWithData capacity = Select(request).ReadCapacity(ToByte(p[0]), (ATADeviceLocation) p[1], ToByte(p[2]), ToLong(p[3]));
				return Result(request, capacity.SCSIResult(), capacity.LongResult());
			}
			case Commands.SCSI_INITIALIZE_DISK_TO_DISK_COPY_MODE:
				Select(request).InitializeDiskToDiskCopyMode((String) p[0], (Boolean) p[1], (HashType) p[2]);
				return Result(request);
			case Commands.SCSI_STOP_DISK_TO_DISK_COPY_MODE:
				return Result(request, Select(request).StopDiskToDiskCopyMode());
			case Commands.SCSI_GET_CHECKSUM_CALCULATION_STATE:
				return Result(request, Select(request).GetChecksumCalculationState());
			case Commands.SCSI_UPDATE_CHECKSUM_CALCULATION_STATE:
				Select(request).UpdateChecksumCalculationState((byte[]) p[0]);
				return Result(request);
			case Commands.CALCULATE_CHECKSUM_AFTER_NEXT_READ:
				Select(request).CalculateChecksumAfterNextReadError((Boolean) p[0]);
				return Result(request);
			case Commands.CHANGE_DISK_TO_DISK_COPY_MODE:
				Select(request).ChangeDiskToDiskCopyMode((Boolean) p[0]);
				return Result(request);
			case Commands.CHANGE_DISK_TO_DISK_COPY_UNREADABLE_PATTERN:
				Select(request).ChangeDiskToDiskCopyUnreadablePattern((String) p[0]);
				return Result(request);
			case Commands.GPIO_BEGIN_OPERATION:
				// the client takes the board once the server's own operation on it is over
				synchronized (__GPIOMediator.ServerClientOperationLock())
				{
					while (__GPIOMediator.IsServerOperationPerforming())
						Helper.ThreadSleep(0, 100 * 1000);
					__GPIOMediator.SetClientOperationPerforming(true);
				}
				return Result(request);
			case Commands.GPIO_END_OPERATION:
				// While a begin is waiting, an end blocks on this lock until that begin returns.
				synchronized (__GPIOMediator.ServerClientOperationLock())
				{
					__GPIOMediator.SetClientOperationPerforming(false);
				}
				return Result(request);
			case Commands.LOG_GET_LAST_RECORDS:
				return Result(request, TalvodorLogger.GetLastRecordsOfLog());
			case Commands.MEDIA_SCAN_START:
				Select(request).MediaScanStart(ToLong(p[0]), ToLong(p[1]), (MediaScanType) p[2]);
				return Result(request);
			case Commands.MEDIA_SCAN_END:
				Select(request).MediaScanEnd();
				return Result(request);
			case Commands.START_FILL_ERASER:
				Select(request).StartFillEraser(ToLong(p[0]), ToLong(p[1]), (FillType) p[2], (String) p[3]);
				return Result(request);
			case Commands.STOP_FILL_ERASER:
				Select(request).StopFillEraser();
				return Result(request);
			case Commands.RUN_SH_COMMANDS:
				return Result(request, Helper.RunShellCommand((String) p[0]));
			default:
				return null;
		}
	}

	/** Sends a reply on the channel of its command: a CommandPacket is sent, anything else (Boolean.TRUE) is not. */
	private void Reply(Object reply, boolean isInformation)
	{
		if (!(reply instanceof CommandPacket))
			return;

		CommandPacket packet = (CommandPacket) reply;
		// Picks the adapter by the reply's name, which is the same adapter that decoded its
		// request.
		Send(Adapter(packet.CommandName(), isInformation).TransformToDataPacket(packet), isInformation);
	}

	/** The exception reply: one string value named after the exception's class, holding its message. */
	private void SendException(DataPacket request, Exception exception, boolean isInformation)
	{
		// A null message leaves the value null.
		DataValue value = new DataValue(String.class, exception.getClass().getCanonicalName(), exception.getMessage());
		// The exception reply carries the request's name and indices and goes on the channel of
		// that command.
		Send(new DataPacket(request.CommandName(), request.ControllerIndex(), request.ChannelIndex(), request.DeviceIndex(), true,
				new DataValue[] { value }), isInformation);
	}

	private void Send(DataPacket dataPacket, boolean isInformation)
	{
		TcpPacketManager manager = TcpPacketManager.Instance();
		// Information requests are always answered on the information channel, whatever their
		// name.
		if (isInformation)
			manager.SendInformation(dataPacket);
		else if (IsGPIOCommand(dataPacket.CommandName()))
			manager.SendToGPIO(dataPacket);
		else if (IsNotifyCommand(dataPacket.CommandName()))
			manager.Notify(dataPacket);
		else
			manager.Send(dataPacket);
	}

	private CommandPacketAdapter Adapter(String commandName, boolean isInformation)
	{
		if (isInformation)
			return __InformationAdapter;
		if (IsGPIOCommand(commandName))
			return __GPIOAdapter;
		if (IsNotifyCommand(commandName))
			return __NotifyAdapter;
		return __SendReceiveAdapter;
	}

	/** Makes the addressed device the current one of the mediator and returns the mediator. */
	private DrivesMediator Select(CommandPacket request)
	{
		// Changes the mediator's current device, which stays selected after the command.
		__DrivesMediator.SelectDevice(request.ControllerIndex(), request.ChannelIndex(), request.DeviceIndex());
		return __DrivesMediator;
	}

	/** The addressed device, leaving the current one as it is (an abort comes while another command runs). */
	private ATADevice Device(CommandPacket request)
	{
		// The indices are signed bytes: a client index of 200 arrives as -56 and this lookup
		// throws.
		ATAChannel channel = __DrivesMediator.GetControllers()[request.ControllerIndex()].Channels().get(request.ChannelIndex());
		return channel.Devices()[request.DeviceIndex()];
	}

	/** The drives configuration: controllers, their channels and the devices of each channel. */
	private ATAControllerInfo[] ControllersInfo()
	{
		ATAController[] controllers = __DrivesMediator.GetControllers();
		ATAControllerInfo[] result = new ATAControllerInfo[controllers.length];
		for (int i = 0; i < controllers.length; i++)
		{
			ArrayList<ATAChannel> channels = controllers[i].Channels();
			ATAChannelInfo[] channelInfos = new ATAChannelInfo[channels.size()];
			for (int j = 0; j < channelInfos.length; j++)
			{
				ATADevice[] devices = channels.get(j).Devices();
				ATADeviceInfo[] deviceInfos = new ATADeviceInfo[devices.length];
				for (int k = 0; k < devices.length; k++)
					deviceInfos[k] = new ATADeviceInfo(devices[k].Location());
				// A channel's index is its position in the controller's list, cast to a byte.
				channelInfos[j] = new ATAChannelInfo(deviceInfos, (byte) j, channels.get(j).Port());
			}
			result[i] = new ATAControllerInfo(channelInfos, controllers[i].Description(), controllers[i].FriendlyName());
		}
		return result;
	}

	/** The reply to a request: its name and indices with the results. */
	private static CommandPacket Result(CommandPacket request, Object... results)
	{
		// The results array becomes the reply's parameters as is, and the request's exception flag
		// carries over.
		return new CommandPacket(request, results);
	}

	/** The reply of a sector reading in the order TransformReadSectorsCommandToBytes takes it. */
	private static CommandPacket ReadResult(CommandPacket request, SCSIResultWithData result)
	{
		// SCSIResult goes out as its ordinal, so reordering its constants changes the value on the
		// wire.
		return Result(request, (byte) result.SCSIResult().ordinal(), result.ByteData(), result.BytesProcessed(), result.LongResult());
	}

	// Numbers may arrive in another width than the target takes.

	private static long ToLong(Object value)
	{
		// A value that is not a Number throws ClassCastException; null throws
		// NullPointerException.
		return ((Number) value).longValue();
	}

	private static int ToInt(Object value)
	{
		// Narrowing keeps the low bits: a long of 4294967297 becomes 1.
		return ((Number) value).intValue();
	}

	private static short ToShort(Object value)
	{
		// Narrowing keeps the low bits: 70000 becomes 4464.
		return ((Number) value).shortValue();
	}

	private static byte ToByte(Object value)
	{
		// Narrowing keeps the low bits: 300 becomes 44.
		return ((Number) value).byteValue();
	}
}
