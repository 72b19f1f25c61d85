/*
 * Drives an ATA disk behind a USB bulk-only bridge by packing each register access, data transfer,
 * status poll, firmware access and pin access into a 16-byte command block. Each block is sent
 * through the one MSCBOTDevice field's BotCommand. Status reads keep two copies of the status and
 * error bytes: the real last values, and monitor values whose error bit sticks until
 * GetStatusForMonitor reports them, along with the time of the last read. Sector reads, identify
 * and feature setting fill an ATARegisters set and go through ProcessATACommand, which reads
 * status immediately after the transfer to choose ataOk or ataERR. Reset runs in a fixed order:
 * abort, bridge reset, cancel the abort, soft reset, then channel init.
 */
package dalmetix.IDEBridge;

import dalmetix.ATADevice;
import dalmetix.ATAIdentifyStatusWithData;
import dalmetix.ATARegisters;
import dalmetix.ATAResultWithData;
import dalmetix.ATAStatus;
import dalmetix.Constants;
import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.ATAIdentifyStatus;
import dalmetix.Enums.ATAResult;
import dalmetix.Enums.DataDirection;
import dalmetix.Enums.IDERegister;
import dalmetix.Enums.PortCommutation;
import dalmetix.HDDChannel;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.Helper;
import talvodor.Communication.BinaryDataFormatter;

public class IDEBridgeChannel extends HDDChannel {

	// ==== Construction
	public IDEBridgeChannel(IDEBridgeController controller) {
		super(null, 0, 0, PortCommutation.IDE);
	}

	// ==== Private helper functions
	private ATAResult ConvertBotResult(BotCommandResult botResult) {
		ATAResult result;

		// Both bcTimeout and bcAborted map to ataUserAborted, so callers of this mapping cannot
		// tell the two apart; any other value throws rather than returning a default.
		if (botResult == BotCommandResult.bcOk)
			result = ATAResult.ataOk;
		else if (botResult == BotCommandResult.bcError)
			result = ATAResult.ataERR;
		else if (botResult == BotCommandResult.bcAborted)
			result = ATAResult.ataUserAborted;
		else if (botResult == BotCommandResult.bcTimeout)
			result = ATAResult.ataUserAborted;
		else
			throw new UnsupportedOperationException("ConvertBotResult(): BotCommandResult - " + BotCommandResult.values()[botResult.ordinal()].name());

		return result;
	}

	/**
	 * One flag per bit of a byte; the 0x80 flag is a short because 0x80 is above the largest
	 * positive byte value and would need a cast.
	 */
	private static final byte ATACB_TaskFileRead = 0x01;
	private static final byte ATACB_DeviceSelectionOverride = 0x02;
	private static final byte ATACB_PollAltStatOverride = 0x04;
	private static final byte ATACB_PErrorOverride = 0x08;
	private static final byte ATACB_DErrorOverride = 0x10;
	private static final byte ATACB_DEVOverride = 0x20;
	private static final byte ATACB_UDMACommand = 0x40;
	private static final short ATACB_IdentifyPacketDevice = 0x80;

	private static final int IDENTIFY_DEVICE_TIMEOUT = 20000;
	public static final int READ_COMMAND_TIMEOUT = 40000;
	public static final int WRITE_COMMAND_TIMEOUT = 10000;

	/**
	 * Sends function byte 62 with a one-hot register mask in byte 3 and the value in byte
	 * ordinal+5; for example a register with ordinal 3 gets mask 0x08 and its value in byte 8.
	 */
	private void WriteAT2LPRegister(IDERegister Reg, byte value) throws MSCBOTDeviceException {
		if (Reg == IDERegister.ir0) {
			// Register 0 is only reached through the word methods WriteW and ReadW.
			throw new IllegalArgumentException("Register 0 not supported");
		}

		byte[] CBW = new byte[16];
		CBW[0] = 0x24;
		CBW[1] = 0x24;
		CBW[2] = 62;

		CBW[4] = 0;
		CBW[5] = 0;
		CBW[6] = 0;
		CBW[7] = 0;
		CBW[8] = 0;
		CBW[9] = 0;
		CBW[10] = 0;
		CBW[11] = 0;
		CBW[12] = 0;
		CBW[13] = 0;
		CBW[14] = 0;
		CBW[15] = 0;

		// The alternate register uses mask 0x01 and byte 5 instead of a position derived from its
		// ordinal, the same byte ProcessATACommand fills from irAlt.
		if (Reg == IDERegister.irAlt) {
			CBW[3] = 0x1;
			CBW[5] = value;
		} else {
			CBW[3] = (byte) (1 << Reg.ordinal());
			CBW[Reg.ordinal() + 5] = value;
		}

		byte[] regs = new byte[512];
		// Transfer length is 0, so the 512-byte buffer only satisfies the call signature.
		__MSCBOTDevice.BotCommand(this, CBW, (byte) 0, (byte) 0, 0, WRITE_COMMAND_TIMEOUT, 2000, regs);
	}

	/**
	 * Reads all eight register bytes in one data-in command (function 0x07, mask 0xFF) and picks
	 * the requested one by ordinal.
	 */
	private byte ReadAT2LPRegister(IDERegister Reg) throws MSCBOTDeviceException {
		if (Reg == null) {
			throw new IllegalArgumentException("Reg");
		}

		if (Reg == IDERegister.ir0) {
			throw new IllegalArgumentException("Register 0 not supported");
		}

		byte[] CBW = new byte[16];
		CBW[0] = 0x24;
		CBW[1] = 0x24;
		CBW[2] = 0x07;
		CBW[3] = (byte) 0xFF;

		CBW[4] = 0;
		CBW[5] = 0;
		CBW[6] = 0;
		CBW[7] = 0;
		CBW[8] = 0;
		CBW[9] = 0;
		CBW[10] = 0;
		CBW[11] = 0;
		CBW[12] = 0;
		CBW[13] = 0;
		CBW[14] = 0;
		CBW[15] = 0;

		byte[] Regs = new byte[512];
		__MSCBOTDevice.BotCommand(this, CBW, (byte) 0x80, (byte) 0, 8, WRITE_COMMAND_TIMEOUT, 2000, Regs);

		// The alternate register reads back the first of the eight returned bytes.
		if (Reg != IDERegister.irAlt) {
			return Regs[Reg.ordinal()];
		} else {
			return Regs[0];
		}
	}

	/**
	 * The parameter is cast unchecked, so anything but an ATADeviceLocation throws
	 * ClassCastException.
	 */
	private void SyncReset(Object param) throws MSCBOTDeviceException {
		ATADeviceLocation location = (ATADeviceLocation) param;
		__MSCBOTDevice.MassStorageReset(this, location);

		// Reset calls AbortCurrentOperation before this, and InitChannel skips base initialisation
		// while IsAborted() is true, so the abort is cleared before the soft reset.
		this.CancelAbortCurrentOperation(location);

		// Pulses bit 2 (0x04) of the alternate register, the ATA software-reset bit of the device
		// control register, high then low, with a wait after each write.
		WriteB(IDERegister.irAlt, (byte) (1 << 2));
		Helper.ThreadSleep(400);
		WriteB(IDERegister.irAlt, (byte) (0 << 2));
		Helper.ThreadSleep(600);
	}

	/**
	 * Each channel owns its own bridge device; AbortCurrentOperation resets it.
	 */
	private MSCBOTDevice __MSCBOTDevice = new MSCBOTDevice();

	// ==== Atributes
	// status and error values as reported to the monitor task
	private byte __RegMonitorError;
	/**
	 * Bit 0 of this value is carried over by every successful status read until
	 * GetStatusForMonitor copies the real status back.
	 */
	private byte __RegMonitorStatus;

	private byte __RegRealError;
	private byte __RegRealStatus;
	/**
	 * Milliseconds from System.currentTimeMillis; stays 0 until the first status read, which
	 * GetStatusForMonitor treats as never read.
	 */
	private long __LastATAStatusRetrieved;

	// ==== Reading & writing
	@Override
	public void WriteB(IDERegister reg, byte value) {
		// Bridge failures are only logged; the caller gets no signal that the write failed.
		try {
			WriteAT2LPRegister(reg, value);
		} catch (MSCBOTDeviceException ex) {
			TalvodorLogger.WriteError(ex);
		}
	}

	@Override
	public void WriteW(IDERegister reg, short value) {
		if (reg != IDERegister.ir0) {
			throw new IllegalArgumentException("Cannot write word to register > 0");
		}

		// The two bytes come in whatever order BinaryDataFormatter uses; ReadW converts back with
		// Helper.ConvertToShort.
		BinaryDataFormatter formatter = new BinaryDataFormatter();
		byte[] Data = formatter.Serialize(value);

		byte[] CBW = new byte[16];
		CBW[0] = 0x24;
		CBW[1] = 0x24;
		// Function 0x16 with mask 0x40 is the data-register block used by WriteDataDirect,
		// WriteSectorDirect, ReadSectorDirect and ReadW as well; only the direction byte and
		// length decide read or write.
		CBW[2] = 0x16;

		CBW[3] = 0x40;
		CBW[4] = 0;
		CBW[5] = 0;
		CBW[6] = 0;
		CBW[7] = 0;

		CBW[8] = 0;
		CBW[9] = 0;
		CBW[10] = 0;
		CBW[11] = 0;
		CBW[12] = 0;

		CBW[13] = 0;
		CBW[14] = 0;
		CBW[15] = 0;

		try {
			__MSCBOTDevice.BotCommand(this, CBW, (byte) 0, (byte) 0, 2, WRITE_COMMAND_TIMEOUT, 2000, Data);
		} catch (Exception e) {
			TalvodorLogger.WriteWarning(e);
			return;
		}
	}

	/**
	 * Writes data directly to the IDE data register.
	 * 
	 * @param data
	 *            input data
	 * @return number of bytes written
	 */

	private int WriteDataDirect(byte[] data) {
		// Sends the whole array as the data phase; a null array throws NullPointerException at
		// data.length.
		byte[] CBW = new byte[16];
		CBW[0] = 0x24;
		CBW[1] = 0x24;
		CBW[2] = 0x16;

		CBW[3] = 0x40;
		CBW[4] = 0;
		CBW[5] = 0;
		CBW[6] = 0;
		CBW[7] = 0;

		CBW[8] = 0;
		CBW[9] = 0;
		CBW[10] = 0;
		CBW[11] = 0;
		CBW[12] = 0;

		CBW[13] = 0;
		CBW[14] = 0;
		CBW[15] = 0;

		BotCommandResultWithData res = __MSCBOTDevice.BotCommand(this, CBW, (byte) 0, (byte) 0, data.length, WRITE_COMMAND_TIMEOUT,
				READ_COMMAND_TIMEOUT, data);
		return res.IntResult();
	}

	@Override
	public int WriteSectorDirect(byte [] sector) {
        // Same block and timeouts as WriteDataDirect, with the sector length taken from the array.
        if (sector == null) {
            throw new IllegalArgumentException("sector");
        }

		byte[] CBW = new byte[16];
		CBW[0] = 0x24;
		CBW[1] = 0x24;
		CBW[2] = 0x16;

		CBW[3] = 0x40;
		CBW[4] = 0;
		CBW[5] = 0;
		CBW[6] = 0;
		CBW[7] = 0;

		CBW[8] = 0;
		CBW[9] = 0;
		CBW[10] = 0;
		CBW[11] = 0;
		CBW[12] = 0;

		CBW[13] = 0;
		CBW[14] = 0;
		CBW[15] = 0;

		BotCommandResultWithData res = __MSCBOTDevice.BotCommand(this, CBW, (byte) 0, (byte) 0, sector.length, WRITE_COMMAND_TIMEOUT,
				READ_COMMAND_TIMEOUT, sector);
		return res.IntResult();
	}

	public int ReadFirmware(byte[] firmware, int start_addr) {
		byte[] CBW = new byte[16];

		// fct 251, read from flash
		CBW[0] = (byte) 0xFB;
		// The address goes high byte first and only its low 16 bits are used; for example 0x12345
		// yields bytes 0x23 and 0x45.
		CBW[1] = (byte) ((start_addr >> 8) & 0xFF);
		CBW[2] = (byte) (start_addr & 0xFF);

		CBW[3] = 0;

		CBW[4] = 0;
		CBW[5] = 0;
		CBW[6] = 0;
		CBW[7] = 0;

		CBW[8] = 0;
		CBW[9] = 0;
		CBW[10] = 0;
		CBW[11] = 0;
		CBW[12] = 0;

		CBW[13] = 0;
		CBW[14] = 0;
		CBW[15] = 0;

		// we requested data from device!
		BotCommandResultWithData res = __MSCBOTDevice.BotCommand(this, CBW, (byte) 0x80, (byte) 0, firmware.length, WRITE_COMMAND_TIMEOUT, 20000,
				firmware);

		// Reads firmware.length bytes using direction 0x80.
		return res.IntResult();
	}

	@Override
	public void AbortCurrentOperation() {
		// Base abort first, then the bridge device is reset.
		super.AbortCurrentOperation();
		this.__MSCBOTDevice.Reset();
	}

	@Override
	public void CancelAbortCurrentOperation(ATADeviceLocation location) {
		super.CancelAbortCurrentOperation(location);
	}

	public int WriteFirmware(byte[] firmware, int start_addr, int len) {
		byte[] CBW = new byte[16];

		// fct 251, flash access
		CBW[0] = (byte) 0xFB;
		CBW[1] = (byte) ((start_addr >> 8) & 0xFF);
		CBW[2] = (byte) (start_addr & 0xFF);

		CBW[3] = 0;

		CBW[4] = 0;
		CBW[5] = 0;
		CBW[6] = 0;
		CBW[7] = 0;

		CBW[8] = 0;
		CBW[9] = 0;
		CBW[10] = 0;
		CBW[11] = 0;
		CBW[12] = 0;

		CBW[13] = 0;
		CBW[14] = 0;
		CBW[15] = 0;

		// Same 0xFB block as ReadFirmware but with direction 0; len bytes are sent from firmware,
		// with both timeouts 20000.
		BotCommandResultWithData res = __MSCBOTDevice.BotCommand(this, CBW, (byte) 0x0, (byte) 0, len, 20000, 20000, firmware);

		return res.IntResult();
	}

	/**
	 * Same request as the two-argument ReadFirmware, but the length is given explicitly and the
	 * result is not returned.
	 */
	public void ReadFirmware(byte[] rom, int Offset, int Length) {
		byte[] CBW = new byte[16];

		CBW[0] = (byte) 0xFB;
		CBW[1] = (byte) ((Offset & 0xFF00) >> 8);
		CBW[2] = (byte) (Offset & 0xFF);
		CBW[3] = 0x0;

		CBW[4] = 0x00;
		CBW[5] = 0;
		CBW[6] = 0;
		CBW[7] = 0;

		CBW[8] = 0;
		CBW[9] = 0;
		CBW[10] = 0;
		CBW[11] = 0;
		CBW[12] = 0;

		CBW[13] = 0;
		CBW[14] = 0;
		CBW[15] = 0;

		// we requested data from device!
		__MSCBOTDevice.BotCommand(this, CBW, (byte) 0x80, (byte) 0, Length, WRITE_COMMAND_TIMEOUT, 20000, rom);
	}

	public int ReadPins(byte[] pins){
		byte[] CBW = new byte[16];
		// read/write I/O ports fct
		CBW[0] = (byte) 0x24;
		// ReadPins and WritePins send the identical block; only the direction byte (0x80 in, 0
		// out) differs, and both move exactly 4 bytes.
		CBW[1] = (byte) 0x27;
		CBW[2] = 0x00;
		CBW[3] = 0;

		CBW[4] = 0;
		CBW[5] = 0;
		CBW[6] = 0;
		CBW[7] = 0;
		CBW[8] = 0;
		CBW[9] = 0;
		CBW[10] = 0;
		CBW[11] = 0;
		CBW[12] = 0;
		CBW[13] = 0;
		CBW[14] = 0;
		CBW[15] = 0;

        BotCommandResultWithData res =
   		   __MSCBOTDevice.BotCommand(this, CBW, (byte) 0x80, (byte) 0, 4, WRITE_COMMAND_TIMEOUT, 20000, pins);
           return res.IntResult();
	}

	public int WritePins(byte[] pins) {
		byte[] CBW = new byte[16];

		// read/write I/O ports fct
		CBW[0] = (byte) 0x24;
		CBW[1] = (byte) 0x27;
		CBW[2] = 0x00;
		CBW[3] = 0;

		CBW[4] = 0;
		CBW[5] = 0;
		CBW[6] = 0;
		CBW[7] = 0;
		CBW[8] = 0;
		CBW[9] = 0;
		CBW[10] = 0;
		CBW[11] = 0;
		CBW[12] = 0;
		CBW[13] = 0;
		CBW[14] = 0;
		CBW[15] = 0;
		BotCommandResultWithData res = __MSCBOTDevice.BotCommand(this, CBW, (byte) 0, (byte) 0, 4, WRITE_COMMAND_TIMEOUT, 20000, pins);
		return res.IntResult();
	}

	@Override
	public byte ReadB(IDERegister reg) {
		try {
			return ReadAT2LPRegister(reg);
		} catch (MSCBOTDeviceException ex) {
			TalvodorLogger.WriteError(ex);
			// A failed read returns -1, which is 0xFF as an unsigned register byte.
			return -1;
		}
	}

	@Override
	public ATAResultWithData ReadSectorDirect() {
	
		// One standard sector is read through the data-register block; the buffer is returned even
		// when the result is not ataOk.
		byte[] sector = new byte[Constants.STANDARD_SECTOR_SIZE];

		byte[] CBW = new byte[16];
		CBW[0] = (byte) 0x24;
		CBW[1] = (byte) 0x24;
		CBW[2] = 0x16;

		CBW[3] = 0x40;
		CBW[4] = 0;
		CBW[5] = 0;
		CBW[6] = 0;
		CBW[7] = 0;

		CBW[8] = 0;
		CBW[9] = 0;
		CBW[10] = 0;
		CBW[11] = 0;
		CBW[12] = 0;

		CBW[13] = 0;
		CBW[14] = 0;
		CBW[15] = 0;

		// we requested data from device!
		BotCommandResultWithData res = __MSCBOTDevice.BotCommand(this, CBW, (byte) 0x80, (byte) 0, sector.length, WRITE_COMMAND_TIMEOUT, 2000,
				sector);

		// ConvertBotResult throws for any result other than the four it maps.
		ATAResult ataResult = ConvertBotResult(res.Result());
		return new ATAResultWithData(ataResult, res.IntResult(), sector);
	}
	
	@Override
	public short ReadW(IDERegister reg,ATADeviceLocation location)
	{
		if (reg != IDERegister.ir0){
			// TODO: word operations for registers other than Reg0
			throw new IllegalArgumentException("The method or operation is not implemented for registers other the Reg0.");
		}

		byte[] Data = new byte[2];
		
		byte[] CBW = new byte[16];
		CBW[0] = 0x24;
		CBW[1] = 0x24;
		CBW[2] = 0x16;
		
		CBW[3] = 0x40;
		CBW[4] = 0;
		CBW[5] = 0;
		CBW[6] = 0;
		CBW[7] = 0;
		
		CBW[8] = 0;
		CBW[9] = 0;
		CBW[10] = 0;
		CBW[11] = 0;
		CBW[12] = 0;
		
		CBW[13] = 0;
		CBW[14] = 0;
		CBW[15] = 0;
		
        // we need some bytes from device!
        BotCommandResultWithData rs = __MSCBOTDevice.BotCommand(this,CBW,(byte)0x80,(byte)location.ordinal(),2,WRITE_COMMAND_TIMEOUT,2000,Data);
		
        // A failed transfer returns 0.
        if (!rs.IsOk())
        {
            return 0;
        }
        else
        {
            return Helper.ConvertToShort(Data);
        }
	}
	
	@Override
	public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeout){
		        
		// Delegates with bridge configuration enabled.
		if (location == null){
			throw new IllegalArgumentException("location");
		}
		return IdentifyDevice(location, true);
	}
	
	public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation Location) {
		// Delegates using IDENTIFY_DEVICE_TIMEOUT.
		return this.IdentifyDevice(Location, IDENTIFY_DEVICE_TIMEOUT);
	}

	public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, boolean configureBridge) {
		byte[] Data = new byte[512];

		byte[] CBW = new byte[16];
		CBW[0] = (byte) 0x24;
		CBW[1] = (byte) 0x24;
		CBW[2] = 0x30;

		// Mask 0xC0 marks bytes 11 and 12, which hold the device/head and command registers in the
		// layout ProcessATACommand uses; 0xEC is the ATA IDENTIFY DEVICE command.
		CBW[3] = (byte) 0xC0;
		CBW[4] = 0;
		CBW[5] = 0;
		CBW[6] = 0;
		CBW[7] = 0;

		CBW[8] = 0;
		CBW[9] = 0;
		CBW[10] = 0;
		CBW[11] = GetDeviceSelectionCode(location);
		CBW[12] = (byte) 0xEC;
		CBW[13] = 0;
		CBW[14] = 0;
		CBW[15] = 0;

		ATAIdentifyStatus idStatus = ATAIdentifyStatus.idsNotDetected;

		// The return in finally replaces every earlier return and swallows any exception; each
		// path sets idStatus first, so the reported status still matches the path taken.
		try {
			// update LUN info
			__MSCBOTDevice.UpdateLunInfo((byte) 2, (byte) location.ordinal(), LUNData.NoDevice(location));

			BotCommandResultWithData res = __MSCBOTDevice.BotCommand(this, CBW, (byte) 0x80, (byte) location.ordinal(), 512, WRITE_COMMAND_TIMEOUT, IDENTIFY_DEVICE_TIMEOUT, Data, location);
			// A timeout or abort ends identification without reading status.
			if ((res.Result() == BotCommandResult.bcTimeout || res.Result() == BotCommandResult.bcAborted)) {
				idStatus = ATAIdentifyStatus.idsTimeoutOrAbort;
				return new ATAIdentifyStatusWithData(idStatus, Data);
			}

			ATAStatus status = this.ReadStatusImmediate(location);

			// Treated as absent if no bytes arrived, or if a full 512 bytes arrived while status
			// shows both DRQ and write fault.
			if (res.IntResult() == 0 || (res.IntResult() == 512 && status.dreq && status.wrflt)) {
				// no device
				idStatus = ATAIdentifyStatus.idsNotDetected;
				return new ATAIdentifyStatusWithData(idStatus, Data);
			}

			// Builds a disk object from the 512 identify bytes so ConfigureBridge can derive
			// transfer modes from them.
			if (configureBridge) {
				// Configure the Bridge features for the new device
				this.ConfigureBridge(location, new IDEBridgeDisk(this, location, 0, Data, false));
			}

			// Identify Disk Success
			idStatus = ATAIdentifyStatus.idsDiskDetected;

		} catch (Exception ex) {
			TalvodorLogger.Write(ex);
			idStatus = ATAIdentifyStatus.idsNotDetected;
		} finally {
			// always report the current status, whatever was thrown
			return new ATAIdentifyStatusWithData(idStatus, Data);
		}
	}

	// ==== ATA stuff
	public void ConfigureBridge(ATADeviceLocation location, ATADevice device) throws MSCBOTDeviceException {
		if (device == null) {
			throw new IllegalArgumentException("device");
		}

		if (location == null) {
			throw new IllegalArgumentException("location");
		}

		// Transfer modes are negotiated before the LUN info is sent, so the bridge receives the
		// modes after any failed SetFeature has cleared them.
		LUNData lunData = LUNData.FromIdSector(location, device);
		SetMaxTransferMode(location, device, lunData);

		// LUN info
		__MSCBOTDevice.UpdateLunInfo((byte) 2, (byte) location.ordinal(), lunData);
	}

	private void SetMaxTransferMode(ATADeviceLocation location, ATADevice device, LUNData lunData) {
		// UDMA is tried only when the LUN data has a UDMA mode and the high byte of UltraDMA() is
		// zero; subcommand 0x03 is the ATA set-transfer-mode feature. On success PIO is left
		// untouched.
		if (lunData.UdmaTransferMode != 0 && (device.UltraDMA() >> 8) == 0) {
			if (SetFeature(location, (byte) 0x03, lunData.UdmaTransferMode) == ATAResult.ataOk) {
				return;
			} else {
				lunData.UdmaTransferMode = 0;
			}
		}

		// PIO4 is preferred over PIO3; if the PIO4 request fails MaxPIO is cleared and PIO3 is not
		// tried.
		if ((lunData.MaxPIO & Constants.PIO4_SUPPORTED) != 0) {
			if (SetFeature(location, (byte) 0x03, (byte) LUNData.TRANSFER_MODE_PIO4) != ATAResult.ataOk) {
				lunData.MaxPIO = 0;
			}
		}

		else if ((lunData.MaxPIO & Constants.PIO3_SUPPORTED) != 0) {
			if (SetFeature(location, (byte) 0x03, (byte) LUNData.TRANSFER_MODE_PIO3) != ATAResult.ataOk) {
				lunData.MaxPIO = 0;
			}
		}
	}

	public ATAStatus ReadStatus(ATADeviceLocation location, int Timeout) {
		if (location == null) {
			throw new IllegalArgumentException("location");
		}

		byte[] CBW = new byte[16];

		CBW[0] = 0x24;
		CBW[1] = 0x24;
		// Function 0x23 with mask 0x43 returns 8 bytes, of which byte 0 is status and byte 1 is
		// error.
		CBW[2] = 0x23;
		CBW[3] = 0x43;
		CBW[4] = 0;
		CBW[5] = 0;
		CBW[6] = 0;
		CBW[7] = 0;
		CBW[8] = 0;
		CBW[9] = 0;
		CBW[10] = 0;
		CBW[11] = 0;
		CBW[12] = 0;
		CBW[13] = 0;
		CBW[14] = 0;
		CBW[15] = 0;

		// we store the last status retrieve timestamp regardless on whether it was successful or not
		__LastATAStatusRetrieved = System.currentTimeMillis();

		byte[] Regs = new byte[512];
		BotCommandResultWithData res = __MSCBOTDevice.BotCommand(this, CBW, (byte) 0x80, (byte) 0, 8, WRITE_COMMAND_TIMEOUT, Timeout, Regs, location);
		if (res.IsOk()) {

			// The monitor error accumulates every error seen; the monitor status takes the new
			// status but keeps a set bit 0. For example, monitor 0x51 with new real 0x50 stays
			// 0x51.
			__RegRealStatus = Regs[0];
			__RegRealError = Regs[1];
			__RegMonitorError |= __RegRealError;
			byte err_bit = (byte) (__RegMonitorStatus & 1);
			__RegMonitorStatus = __RegRealStatus;
			if (err_bit != 0)
				__RegMonitorStatus |= 1;

			return new ATAStatus(__RegRealStatus, __RegRealError);
		}

		// On failure the real values are cleared and the retrying immediate read supplies the
		// answer.
		__RegRealStatus = 0;
		__RegRealError = 0;
		return ReadStatusImmediate(location);
	}

	@Override
	public ATAStatus ReadStatusImmediate(ATADeviceLocation location) {
		// Uses function 0x27 with a 1000 timeout per attempt instead of ReadStatus's caller-given
		// timeout.
		byte[] CBW = new byte[16];

		CBW[0] = 0x24;
		CBW[1] = 0x24;
		CBW[2] = 0x27;
		CBW[3] = (byte) 0x43;
		CBW[4] = 0;
		CBW[5] = 0;
		CBW[6] = 0;
		CBW[7] = 0;
		CBW[8] = 0;
		CBW[9] = 0;
		CBW[10] = 0;
		CBW[11] = 0;
		CBW[12] = 0;
		CBW[13] = 0;
		CBW[14] = 0;
		CBW[15] = 0;

		byte[] Regs = new byte[512];
		// Up to 10 attempts, sleeping 1000 after each failure, including the last one.
		for (int i = 0; i < 10; i++) {
			BotCommandResultWithData res = __MSCBOTDevice.BotCommand(this, CBW, (byte) 0x80, (byte) location.ordinal(), 8, WRITE_COMMAND_TIMEOUT, 1000, Regs, location);
			if (res.IsOk()) {
				__RegRealStatus = Regs[0];
				__RegRealError = Regs[1];
				__RegMonitorError |= __RegRealError;
				byte err_bit = (byte) (__RegMonitorStatus & 1);
				__RegMonitorStatus = __RegRealStatus;
				if (err_bit != 0)
					__RegMonitorStatus |= 1;
				// Unlike ReadStatus, the timestamp is updated only on success.
				__LastATAStatusRetrieved = System.currentTimeMillis();
				return new ATAStatus(__RegRealStatus, __RegRealError);
			}

			Helper.ThreadSleep(1000);
		}
		// After 10 failures both status and error are reported as zero.
		__RegRealStatus = 0;
		__RegRealError = 0;
		return new ATAStatus(__RegRealStatus, __RegRealError);
	}

	@Override
	public ATAStatus ReadStatus(ATADeviceLocation location) {
		// Uses a fixed timeout of 10000.
		return ReadStatus(location, 10000);
	}

	@Override
	public ATAResultWithData ProcessATACommand(ATARegisters regs, byte[] data, DataDirection direction, int readyTimeout, int transferSize) {
		if (regs == null) {
			throw new IllegalArgumentException("regs");
		}

		if (direction == null) {
			throw new IllegalArgumentException("direction");
		}

		// Outgoing commands need data; incoming ones without a buffer get one of transferSize
		// bytes, or none when transferSize is 0.
		if (direction.equals(DataDirection.ddOut) && data == null) {
			throw new IllegalArgumentException("direction.equals(DataDirection.ddOut) && data == null");
		}

		if (direction.equals(DataDirection.ddIn) && data == null) {
			if (transferSize > 0) {
				data = new byte[transferSize];
			}
		}

		if (data != null) {
			// Every supplied buffer must hold at least transferSize bytes.
			if (data.length < transferSize) {
				throw new IllegalArgumentException("data.length < transferSize");
			}
		}

		byte[] CBW = new byte[16];
		CBW[0] = 0x24;
		CBW[1] = 0x24;
		CBW[2] = 0x30;

		// Register values go into bytes 5 to 12: irAlt, then ir1 to ir7 in order, with the mask
		// from ATARegisters in byte 3.
		CBW[3] = regs.DriveMateCompatibleRegMask();

		CBW[4] = 0;
		CBW[5] = regs.Get(IDERegister.irAlt);
		CBW[6] = regs.Get(IDERegister.ir1);

		CBW[7] = regs.Get(IDERegister.ir2);
		CBW[8] = regs.Get(IDERegister.ir3);
		CBW[9] = regs.Get(IDERegister.ir4);

		CBW[10] = regs.Get(IDERegister.ir5);

		CBW[11] = regs.Get(IDERegister.ir6);
		CBW[12] = regs.Get(IDERegister.ir7);

		CBW[13] = 0;
		CBW[14] = 0;
		CBW[15] = 0;
		try {
			// The target location is decoded from the device/head register value.
			ATADeviceLocation Location = GetLocationBySelectionCode(regs.Get(IDERegister.ir6));
			BotCommandResultWithData result;
			// Only ddIn and ddOut pass a buffer; any other direction sends none even if data was
			// given.
			if (direction == DataDirection.ddIn)
				result = __MSCBOTDevice.BotCommand(this, CBW, (byte) 0x80, (byte) 0, transferSize, WRITE_COMMAND_TIMEOUT,
						readyTimeout, data, Location);
			else if (direction == DataDirection.ddOut)
				result = __MSCBOTDevice.BotCommand(this, CBW, (byte) 0x0, (byte) 0, transferSize, WRITE_COMMAND_TIMEOUT,
						readyTimeout, data, Location);
			else
				// no data phase
				result = __MSCBOTDevice.BotCommand(this, CBW, (byte) 0x0, (byte) 0, transferSize, WRITE_COMMAND_TIMEOUT,
						readyTimeout, null, Location);

			// A timeout or abort returns at once without reading status.
			if (result.Result() == BotCommandResult.bcTimeout)
				return new ATAResultWithData(ATAResult.ataRDYTimeout, result.IntResult());
			else if (result.Result() == BotCommandResult.bcAborted)
				return new ATAResultWithData(ATAResult.ataUserAborted, result.IntResult());

			// Status is read after every completed transfer, because a good bridge result can
			// still hide an ATA error bit.
			ATAStatus status = ReadStatusImmediate(Location);

			if (status.error || result.Result() == BotCommandResult.bcError) {
				// A zero count is reported as -1 on error.
				return new ATAResultWithData(ATAResult.ataERR, (result.IntResult() == 0 ? -1 : result.IntResult()));
			} else {
				return new ATAResultWithData(ATAResult.ataOk, result.IntResult(), data);
			}

		} catch (Exception ex) {
			TalvodorLogger.WriteError(ex);
		}

		// Reached only when an exception was caught and logged.
		return new ATAResultWithData(ATAResult.ataERR, -1);
	}

	@Override
	public void Reset(ATADeviceLocation location) {
		// Abort and soft reset come first; InitChannel then runs on the reset device.
		AbortCurrentOperation();
		try {
			SyncReset(location);
		} catch (MSCBOTDeviceException ex) {
			TalvodorLogger.WriteWarning(ex);
		}

		InitChannel(location);
	}

	@Override
	public ATAStatus GetStatusForMonitor(ATADeviceLocation Location) {
		long currentTime = System.currentTimeMillis();

		// A status read in the last 30 ms, or a busy bridge, returns cached values instead of
		// sending a new command. For example, a read 20 ms ago is reused and one 31 ms ago is not.
		if (((__LastATAStatusRetrieved != 0) && ((currentTime - __LastATAStatusRetrieved) <= 30)) || __MSCBOTDevice.IsBusy()) {
			// report busy while a transfer is in progress
			if (__MSCBOTDevice.IsBusy())
				__RegMonitorStatus |= (byte) 0x80;
			ATAStatus st = new ATAStatus(__RegMonitorStatus, __RegMonitorError);
			// After reporting, the monitor values fall back to the last real ones, clearing the
			// sticky error bit and the accumulated error.
			__RegMonitorStatus = __RegRealStatus;
			__RegMonitorError = __RegRealError;
			return st;
		}

		return ReadStatusImmediate(Location);
	}

	public MSCBOTDevice MSCBOTDevice() {
		return this.__MSCBOTDevice;
	}

	public ATAResultWithData ReadSectors(IDEBridgeDisk disk, long start_sector, int sectors_count, byte[] bytes, int timeout) {
		if (disk == null) {
			throw new IllegalArgumentException("disk");
		}

		if (disk.LBA48Supported()) {
			return ReadSectorsLBA48(disk, start_sector, sectors_count, bytes, timeout);
		} else {
			// LBA28 commands carry at most 256 sectors, so larger reads are split into 256-sector
			// chunks, each read into its own buffer and copied into bytes. For example, 600
			// sectors gives chunks at start+0 and start+256, then 88 sectors at start+512.
			if (sectors_count <= 256) {
				return ReadSectorsLBA28(disk, start_sector, sectors_count, bytes, timeout);
			} else {
				ATAResultWithData res = new ATAResultWithData(ATAResult.ataERR, 0);
				for (long i = 0; i < sectors_count / 256; i++) {

					res = ReadSectorsLBA28(disk, start_sector + (i * 256), 256, new byte[256 * Constants.STANDARD_SECTOR_SIZE], timeout);
					// The first failed chunk stops the loop, and its result is returned.
					if (res.AtaResult() != ATAResult.ataOk)
						break;
					System.arraycopy(res.Data(), 0, bytes, (int) (i * 256 * Constants.STANDARD_SECTOR_SIZE), 256 * Constants.STANDARD_SECTOR_SIZE);
				}

				if (res.AtaResult() == ATAResult.ataOk)
					if (sectors_count % 256 != 0) {
						res = ReadSectorsLBA28(disk, start_sector + (sectors_count / 256) * 256, sectors_count % 256, new byte[(sectors_count % 256) * Constants.STANDARD_SECTOR_SIZE], timeout);
						if (res.AtaResult() == ATAResult.ataOk)
							System.arraycopy(res.Data(), 0, bytes, (sectors_count / 256) * 256 * Constants.STANDARD_SECTOR_SIZE, (sectors_count % 256) * Constants.STANDARD_SECTOR_SIZE);
					}
				// The returned count covers only the last chunk read, not the whole request.
				return res;
			}
		}
	}

	public ATAResultWithData ReadSectorsLBA28(IDEBridgeDisk disk, long start_sector, int sectors_count, byte[] bytes, int timeout) {
		if (bytes == null) {
			throw new IllegalArgumentException("bytes");
		}

		if (disk == null) {
			throw new IllegalArgumentException("disk");
		}

		ATARegisters Regs = new ATARegisters();

		// More than 256 sectors is refused, and a short buffer trims the count to the whole
		// sectors that fit.
		if (sectors_count > 256) {
			return new ATAResultWithData(ATAResult.ataERR, 0);
		}

		if ((sectors_count * Constants.STANDARD_SECTOR_SIZE) > bytes.length) {
			sectors_count = (bytes.length / Constants.STANDARD_SECTOR_SIZE);
		}

		// LBA bits 0-23 go into ir3 to ir5 and bits 24-27 into the low nibble of ir6, together
		// with location ordinal bit 4 and 0xE0. For example, LBA 0x01234567 at ordinal 1 gives
		// 0x67, 0x45, 0x23 and 0xF1.
		Regs.Set(IDERegister.ir3, (byte) (start_sector & 0xFF));
		Regs.Set(IDERegister.ir4, (byte) ((start_sector >> 8) & 0xFF));
		Regs.Set(IDERegister.ir5, (byte) ((start_sector >> 16) & 0xFF));
		Regs.Set(IDERegister.ir6, (byte) (((start_sector >> 24) & 0x0F) | (disk.Location().ordinal() << 4) | 0xE0));

		// A count of 256 is written as 0, which ATA reads as 256.
		if (sectors_count < 256)
			Regs.Set(IDERegister.ir2, (byte) (sectors_count));
		else
			Regs.Set(IDERegister.ir2, (byte) 0);

		// 0x20 is the ATA READ SECTORS command.
		Regs.Set(IDERegister.ir7, (byte) 0x20);
		return ProcessATACommand(Regs, bytes, DataDirection.ddIn, timeout, sectors_count * Constants.STANDARD_SECTOR_SIZE); // Read 28 bit LBA Sectors
	}

	public ATAResultWithData ReadSectorsLBA48(IDEBridgeDisk disk, long LBA, int SectorCount, byte[] bytes, int Timeout) {
		ATARegisters Regs = new ATARegisters();

		// At most 65536 sectors; a short buffer trims the count as in the LBA28 read.
		if (SectorCount > 65536) {
			return new ATAResultWithData(ATAResult.ataERR, 0);
		}

		if ((SectorCount * Constants.STANDARD_SECTOR_SIZE) > bytes.length) {
			SectorCount = (bytes.length / Constants.STANDARD_SECTOR_SIZE);
		}

		// The high-order halves (count bits 8-15 and LBA bits 24-47) are written first with no
		// data phase, and that call's result is ignored. The low-order halves then follow with
		// command 0x24, READ SECTORS EXT.
		Regs.Set(IDERegister.ir2, (byte) (SectorCount >> 8));
		Regs.Set(IDERegister.ir3, (byte) ((LBA >> 24) & 0xFF));
		Regs.Set(IDERegister.ir4, (byte) ((LBA >> 32) & 0xFF));
		Regs.Set(IDERegister.ir5, (byte) ((LBA >> 40) & 0xFF));
		Regs.Set(IDERegister.ir6, (byte) ((disk.Location().ordinal() << 4) | (byte) 0xE0));
		ProcessATACommand(Regs, bytes, DataDirection.ddNone, Timeout, 0);

		// For 65536 sectors both count bytes become 0, which ATA reads as 65536.
		Regs.Set(IDERegister.ir2, (byte) (SectorCount & 0xFF));
		Regs.Set(IDERegister.ir3, (byte) (LBA & 0xFF));
		Regs.Set(IDERegister.ir4, (byte) ((LBA >> 8) & 0xFF));
		Regs.Set(IDERegister.ir5, (byte) ((LBA >> 16) & 0xFF));
		Regs.Set(IDERegister.ir6, (byte) ((disk.Location().ordinal() << 4) | (byte) 0xE0));
		Regs.Set(IDERegister.ir7, (byte) 0x24);

		return ProcessATACommand(Regs, bytes, DataDirection.ddIn, Timeout, SectorCount * Constants.STANDARD_SECTOR_SIZE);
	}

	@Override
	public void InitChannel(ATADeviceLocation location) {
		// Base initialisation is skipped while the channel is aborted.
		if (!this.IsAborted())
			super.InitChannel(location);
	}
}
