/*
 * Drives a USB bulk-only mass storage bridge. Each command is wrapped in a command block and sent
 * on the bulk OUT endpoint, followed by an optional data stage and a 13-byte status block read
 * from the bulk IN endpoint. All bus access goes through the shared USB singleton, and a static
 * lock makes commands from any instance run one at a time. Device errors reported as
 * MSCBOTDeviceException are turned into BotCommandResultWithData values. Aborts, timeouts, phase
 * errors and bad status signatures trigger a mass storage reset, which waits for the bridge to
 * report completion and then reinitialises the caller's channel.
 */
package dalmetix.IDEBridge;

import dalmetix.Enums.ATADeviceLocation;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.Helper;
import talvodor.Communication.BinaryDataFormatter;

import java.nio.ByteBuffer;

public final class MSCBOTDevice {

    /**
     * Passed to USB.Initialize by the constructor; the product ID is also what USB passes as the
     * first argument of each native call it wraps.
     */
    public static final int IDE_BRIDGE_VENDOR_ID = 0xA71A;
    public static final int IDE_BRIDGE_PRODUCT_ID = 0x6830;

    /**
     * Vendor request codes for the bridge's control endpoint; of these, this class itself sends
     * only VRQ_RSTCOMPL and VRQ_LUNINFO.
     */
    public static final byte VRQ_XMEM = (byte) 0xA0;
    public static final byte VRQ_LUNINFO = (byte) 0xC0;
    public static final byte VRQ_STAMP = (byte) 0xC1;
    public static final byte VRQ_BSYTMOUT = (byte) 0xC2;
    public static final byte VRQ_RSTCOMPL = (byte) 0xC3;
    public static final byte VRQ_RESCAN = (byte) 0xD0;
    public static final byte VRQ_DATAMEM = (byte) 0xD1;
    public static final byte VRQ_STACKPTR = (byte) 0xD2;
    public static final byte VRQ_STACK = (byte) 0xD3;

    /**
     * A transfer result equal to either value triggers a mass storage reset, and the command
     * reports bcAborted or bcTimeout carrying the raw code.
     */
    private static final int ERROR_OPERATION_ABORTED = -995;
    private static final int ERROR_TIMEOUT = -1460;

    protected static final int BOT_Signature = 0x43425355; // "USBC"
    /**
     * Static, so commands from every MSCBOTDevice instance are serialised, not just those of one
     * object; it is held for the whole command, status stage included.
     */
    private final static Object __CommandLock = new Object();
    /**
     * One-byte buffer shared by all instances, read into and checked only by IsResetCompleted.
     */
    private static byte[] __ResetCheckSegment = new byte[1];

    /**
     * Holds the serialised command block; 64 bytes leaves room for the 15 header bytes plus the
     * 16-byte command maximum enforced in BotCommand.
     */
    private byte[] __PktBuffer;
    /**
     * Receives the 13-byte status block read after the data stage.
     */
    private byte[] __CSWBuffer;

    private BinaryDataFormatter __BinaryFormatter;
    /**
     * Set for the whole of BotCommand, including time spent waiting for the command lock, and
     * cleared in its finally block; read by IsBusy.
     */
    private boolean __IsBusy;
    /**
     * Tag written into each command block, starting at 1 and advanced after each serialise; the
     * status block must echo it back or the command fails.
     */
    private int __PacketCounter;
    /**
     * Sent as the interface index of the class-specific reset request.
     */
    private int __InterfaceNumber = 0; // Currently always 0

    public MSCBOTDevice() {
        __BinaryFormatter = new BinaryDataFormatter();
        __PktBuffer = new byte[64];
        __CSWBuffer = new byte[13];
        __IsBusy = false;
        __PacketCounter = 1;
        // Touching USB here runs its static initialiser, which loads the native library, before
        // the bridge is opened with the fixed IDs.
        USB.Instance().Initialize(IDE_BRIDGE_PRODUCT_ID, IDE_BRIDGE_VENDOR_ID);
    }


    /**
     * Each poll is one vendor control read; 1200 polls 100 ms apart give the 120 seconds the error
     * message calls 2 minutes, and a failed poll throws at once.
     */
    private void OnMassStorageReset(IDEBridgeChannel channel, Object param) throws MSCBOTDeviceException {
        // Poll the bridge every 100 ms, up to 1200 times
        int polls = 0;
        int maxPolls = 1200;
        while (!IsResetCompleted()) {
            if (polls < maxPolls) {
                polls++;
                Helper.ThreadSleep(100);
            } else {
                break;
            }
        }

        if (polls >= maxPolls) {
            throw new MSCBOTDeviceException("Bridge was not initialized in 2 minutes");
        }

        // Only an ATADeviceLocation parameter leads to channel reinitialisation; null or any other
        // object skips it, though the wait above still happens.
        if (param instanceof ATADeviceLocation) {
            ATADeviceLocation loc = (ATADeviceLocation) param;
            channel.InitChannel(loc);
        }
    }


    /**
     * Reads one byte with VRQ_RSTCOMPL using request type 0xC0 (vendor, device-to-host); the byte
     * is signed, so 1 to 127 mean complete while 0 and 0x80 to 0xFF do not.
     */
    private boolean IsResetCompleted() throws MSCBOTDeviceException {
        if (!USB.Instance().ControlRead(0xc0, VRQ_RSTCOMPL, 0, 0, __ResetCheckSegment, 1)) {
            throw new MSCBOTDeviceException("IsResetCompleted check error");
        }

        return (__ResetCheckSegment[0] > 0);
    }


    /**
     * Byte-array form with no reset parameter, so a reset triggered by this call does not
     * reinitialise the channel.
     */
    public BotCommandResultWithData BotCommand(IDEBridgeChannel channel, byte[] CBW, byte Flags, byte lun, int TransferSize, int WriteTimeout, int ReadTimeout, byte[] Seg) {
        return BotCommand(channel, CBW, Flags, lun, TransferSize, WriteTimeout, ReadTimeout, Seg, null);
    }

    /**
     * Runs one transaction: command out, optional data in or out, then status in. Seg may be a
     * byte[] or ByteBuffer; param is handed to MassStorageReset. bcOk carries the data-stage
     * result, aborts and timeouts carry the raw code, caught device exceptions give -9999 and an
     * undersized buffer gives -3333.
     */
    public BotCommandResultWithData BotCommand(IDEBridgeChannel channel, byte[] CBW, byte Flags, byte lun, int TransferSize, int WriteTimeout, int ReadTimeout, Object Seg, Object param) {
        ByteBuffer buffer = null;
        boolean isByteBuffer = false;

        byte[] array = null;
        if (Seg instanceof byte[]) {
            array = (byte[]) Seg;
        }
        if (Seg instanceof ByteBuffer) {
            buffer = (ByteBuffer) Seg;
            isByteBuffer = true;
        }


        // A ByteBuffer is measured by capacity, not remaining bytes; byteCount stays 0 when no
        // data stage is asked for.
        int byteCount = 0;
        if (TransferSize > 0) {
            byteCount = isByteBuffer ? buffer.capacity() : array.length;
        }

        // Accepts no buffer with no data, or a buffer at least TransferSize long; a 512-byte array
        // with TransferSize 1024, or a null Seg with TransferSize 8, falls through to -3333, while
        // a buffer with TransferSize 0 passes since 0 <= 0.
        if (((Seg == null) && (TransferSize == 0)) || ((Seg != null) && (TransferSize <= byteCount))) {
            // Bulk-only command blocks carry at most 16 command bytes; longer input throws instead
            // of returning a result.
            if (CBW.length > 16)
                throw new IllegalArgumentException("Found BUG: Invalid CBW size: " + CBW.length);

            Boolean is_read;
            // Bit 7 of the flags is the bulk-only direction bit: set means data flows from device
            // to host.
            if ((Flags & 0x80) == 0x80)
                is_read = true;
            else
                is_read = false;

            try {
                int result;
                BotResponse receivedCSW;
                // Set before taking the lock, so a command still waiting for it already reports
                // busy.
                __IsBusy = true;
                synchronized (__CommandLock) {
                    // The pipe is reset only if the status query returns bit 0 set; a failed query
                    // throws and ends the command with -9999.
                    if ((InputEndpointStatus() & 1) == 1)
                        ResetInPipe();

                    if ((OutputEndpointStatus() & 1) == 1)
                        ResetOutPipe();

                    // Captured before the counter advances, so the status checks below compare
                    // against this command's tag.
                    int tagCounter = __PacketCounter;

                    __BinaryFormatter.SerializeToArray(__PktBuffer,
                            BOT_Signature,
                            tagCounter,
                            TransferSize,
                            Flags,
                            lun,
                            (byte) CBW.length,
                            CBW);

                    __PacketCounter++;
                    // 15 header bytes plus the command bytes: a 10-byte command sends 25 bytes, a
                    // 16-byte one 31.
                    result = USB.Instance().Write(__PktBuffer, 15 + CBW.length, WriteTimeout);

                    if (result < 0) {
                        throw new MSCBOTDeviceException("Write bulk command device error: " + result + " IEP: " + InputEndpointStatus() + " OEP: " + OutputEndpointStatus());
                    }

                    // With TransferSize 0 no data read happens, and result still holds the command
                    // write's result for the checks below.
                    if (is_read) {
                        if (TransferSize > 0) {
                            if (isByteBuffer) {
                                result = USB.Instance().Read(buffer, TransferSize, ReadTimeout);
                            } else {
                                result = USB.Instance().Read(array, TransferSize, ReadTimeout);
                            }
                        }
                        if ((result == ERROR_OPERATION_ABORTED) || (result == ERROR_TIMEOUT)) {
                            TalvodorLogger.WriteError("Operation aborted or Error timeout during USBRead");
                            // If the reset itself fails it throws, and the command reports -9999
                            // instead of bcAborted or bcTimeout.
                            MassStorageReset(channel, param);
                            if (result == ERROR_OPERATION_ABORTED)
                                return new BotCommandResultWithData(BotCommandResult.bcAborted, result);
                            else
                                return new BotCommandResultWithData(BotCommandResult.bcTimeout, result);
                        }
                        // Other read errors only reset the IN pipe; the command goes on to read
                        // the status block.
                        if (result < 0) {
                            ResetInPipe();
                            TalvodorLogger.Write("Resetting In Pipe: " + result);
                        }
                        if ((InputEndpointStatus() & 1) == 1)
                            ResetInPipe();

                        if ((OutputEndpointStatus() & 1) == 1)
                            ResetOutPipe();

                    } else {
                        if (TransferSize > 0) {
                            if (isByteBuffer) {
                                result = USB.Instance().Write(buffer, TransferSize, WriteTimeout);
                            } else {
                                result = USB.Instance().Write(array, TransferSize, WriteTimeout);
                            }
                        }

                        if ((result == ERROR_OPERATION_ABORTED) || (result == ERROR_TIMEOUT)) {
                            TalvodorLogger.Write("Operation aborted or Error timeout during USBWrite");
                            MassStorageReset(channel, param);
                            if (result == ERROR_OPERATION_ABORTED)
                                return new BotCommandResultWithData(BotCommandResult.bcAborted, result);
                            else
                                return new BotCommandResultWithData(BotCommandResult.bcTimeout, result);
                        }
                        // Other write errors reset the OUT pipe, and the status block read below
                        // still decides the outcome.
                        if (result < 0) {
                            ResetOutPipe();
                            TalvodorLogger.Write("Resetting Out Pipe: " + result);
                        }
                    }

                    // A short read may carry the CSW at the end of the data
                    if ((is_read) && (result >= 13) && (result != TransferSize) && (TransferSize > 0)) {
                        if (isByteBuffer) {
                            receivedCSW = BotResponse.Deserialize(buffer, result - 13);
                        } else {
                            receivedCSW = BotResponse.Deserialize(array, result - 13, __BinaryFormatter);
                        }
                        // Example: TransferSize 512 and a 205-byte read put a candidate status
                        // block at bytes 192 to 204; if it has the bulk-only status signature and
                        // this command's tag, 192 data bytes are reported and no separate status
                        // read is made.
                        if (receivedCSW.Signature() == 0x53425355 && receivedCSW.Tag() == tagCounter) {
                            result -= 13;
                            if (receivedCSW.CSWStatus() == 2) {
                                TalvodorLogger.Write("CSW.CCSStatus == 2 (Phase error). Sending MassStorage Reset.");
                                MassStorageReset(channel, param);
                                return new BotCommandResultWithData(BotCommandResult.bcError, result);
                            }
                            return new BotCommandResultWithData(BotCommandResult.bcOk, result);
                        }
                    }
                    int statusRes;
                    BotResponse CSW;
                    boolean return_with_error = false;
                    // Status stage: a 13-byte read into the shared status buffer, using the read
                    // timeout even for write commands.
                    statusRes = USB.Instance().Read(__CSWBuffer, __CSWBuffer.length, ReadTimeout);

                    if ((statusRes == ERROR_OPERATION_ABORTED) || (statusRes == ERROR_TIMEOUT)) {
                        TalvodorLogger.Write("Operation aborted or Error timeout during USBRead");
                        MassStorageReset(channel, param);
                        if (statusRes == ERROR_OPERATION_ABORTED)
                            return new BotCommandResultWithData(BotCommandResult.bcAborted, statusRes);
                        else
                            return new BotCommandResultWithData(BotCommandResult.bcTimeout, statusRes);
                    }
                    // On a non-timeout failure the IN pipe is reset and the read retried once; if
                    // the retry succeeds the command still ends as bcError through
                    // return_with_error.
                    if (statusRes < 0) {
                        return_with_error = true;
                        ResetInPipe();
                        statusRes = USB.Instance().Read(__CSWBuffer, __CSWBuffer.length, ReadTimeout);
                        if (statusRes < 0) {
                            TalvodorLogger.Write("MessStorage Reset. Error Code: " + statusRes);
                            MassStorageReset(channel, param);
                            return new BotCommandResultWithData(BotCommandResult.bcError, statusRes);
                        }
                    }

                    // Checks run in order: bad signature resets and gives bcError, a tag mismatch
                    // throws (-9999), status 2 resets and gives bcError, status 1 gives bcError
                    // without a reset, and any other status gives bcOk unless the first status
                    // read had failed.
                    CSW = BotResponse.Deserialize(__CSWBuffer, 0, __BinaryFormatter);
                    if (CSW.Signature() != 0x53425355) {
                        TalvodorLogger.Write("Wrong Signature. MessStorage Reset.");
                        MassStorageReset(channel, param);
                        return new BotCommandResultWithData(BotCommandResult.bcError, statusRes);
                    }
                    if (CSW.Tag() != tagCounter) {
                        throw new MSCBOTDeviceException("Wrong bulk packet from device");
                    }
                    if (CSW.CSWStatus() == 2) {
                        TalvodorLogger.Write("CSW.CCSStatus == 2 (Phase error). Sending MassStorage Reset.");
                        MassStorageReset(channel, param);
                        return new BotCommandResultWithData(BotCommandResult.bcError, statusRes);
                    }
                    if (CSW.CSWStatus() == 1)
                        return new BotCommandResultWithData(BotCommandResult.bcError, statusRes);
                    if (!return_with_error)
                        return new BotCommandResultWithData(BotCommandResult.bcOk, result);
                    else
                        return new BotCommandResultWithData(BotCommandResult.bcError, statusRes);
                }
            } catch (MSCBOTDeviceException e) {
                // Device exceptions from the pipe checks, resets or tag check all end here as
                // bcError -9999; the finally clears the busy flag on every exit path.
                TalvodorLogger.WriteWarning(e);
                return new BotCommandResultWithData(BotCommandResult.bcError, -9999);
            } finally {
                __IsBusy = false;
            }
        } else {
            TalvodorLogger.WriteError("Found BUG: buffer too small to transfer " + TransferSize + " bytes");
            return new BotCommandResultWithData(BotCommandResult.bcError, -3333);
        }
    }

    public void RequestReinitAfterMassStorageReset() {
    }

    /**
     * Sends lunData's bytes with VRQ_LUNINFO and request type 0x40 (vendor, host-to-device), with
     * deviceCount as value and lun as index.
     */
    public void UpdateLunInfo(byte deviceCount, byte lun, LUNData lunData) throws MSCBOTDeviceException {
        if (lunData == null) {
            throw new IllegalArgumentException("lunData");
        }

        if (!USB.Instance().ControlWrite(0x40, VRQ_LUNINFO, deviceCount, lun, lunData.Data(), lunData.Data().length)) {
            throw new MSCBOTDeviceException("UpdateLunInfo error");
        }
    }

    /**
     * Fills the caller's buffer with a VRQ_LUNINFO vendor read; the return value is the buffer
     * length, not a count of bytes received, and a read whose status is 0 throws.
     */
    public int GetLunInfo(byte[] lunInfo) throws MSCBOTDeviceException {
        // Получение списка LUN;
        if (!USB.Instance().ControlRead(0xc0, VRQ_LUNINFO, 0, 0, lunInfo, lunInfo.length)) {
            throw new MSCBOTDeviceException("UpdateLunInfo error");
        }

        return lunInfo.length;
    }

    /**
     * Sends the class-specific Bulk-Only Mass Storage Reset (type 0x21, request 255) to the
     * interface, resets the USB device, then waits for the bridge; the control request and the
     * wait throw on failure.
     */
    public void MassStorageReset(IDEBridgeChannel channel, Object param) throws MSCBOTDeviceException {
        if (!USB.Instance().ControlWrite(0x21, 255, 0, __InterfaceNumber, new byte[0], 0)) {
            throw new MSCBOTDeviceException("MassStorageReset error");
        }
        USB.Instance().USBReset();
        OnMassStorageReset(channel, param);
    }


    /**
     * Returns 0 when the native status query succeeds and throws otherwise.
     */
    public int GetEndpointStatus(int Endpoint) throws MSCBOTDeviceException {
        if (USB.Instance().GetEndpointStatus(Endpoint))
            return 0;
        else
            throw new MSCBOTDeviceException("Usb.GetEndPointStatus() error for endpoint: " + Endpoint);
    }

    public int InputEndpointStatus() throws MSCBOTDeviceException {
        return GetEndpointStatus(USB.READ_ENDPOINT);
    }

    public int OutputEndpointStatus() throws MSCBOTDeviceException {
        return GetEndpointStatus(USB.WRITE_ENDPOINT);
    }

    /**
     * Resets the bulk IN endpoint; failure throws with the endpoint address in the message.
     */
    public void ResetInPipe() throws MSCBOTDeviceException {
        int ep = USB.READ_ENDPOINT;
        if (!USB.Instance().USBResetPipe(ep)) {
            throw new MSCBOTDeviceException("Device pipe reset error: " + ep);
        }
    }

    public void ResetOutPipe() throws MSCBOTDeviceException {
        int ep = USB.WRITE_ENDPOINT;
        if (!USB.Instance().USBResetPipe(ep)) {
            throw new MSCBOTDeviceException("Device pipe reset error: " + ep);
        }
    }

    /**
     * Reads the flag BotCommand sets, without taking the command lock.
     */
    boolean IsBusy() {
        return __IsBusy;
    }

    /**
     * Resets the USB device directly, with no mass storage reset request and no wait for the
     * bridge; returns whether the native reset succeeded.
     */
    boolean Reset() {
        return USB.Instance().USBReset();
    }
}
