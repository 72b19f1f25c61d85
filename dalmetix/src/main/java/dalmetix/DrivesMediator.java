/*
 * Routes ATA register and command calls, SCSI-style sector reads and writes, and media-scan and
 * fill-eraser requests to whichever device is currently selected, picking the first controller's
 * first master device at start-up. It also drives disk-to-disk copying: each read from the current
 * (source) disk may be followed by a write to the target disk, which is the first device on
 * channel index 1 of the SATA controller. Erase requests build sector contents in one reusable
 * pattern buffer, and a per-device map of the next LBA after the last numbered fill lets
 * consecutive LBA-number fills carry on from where they stopped. Block comparison reads both disks
 * through their read caches and returns mismatched ranges as LBA triples.
 */
package dalmetix;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.DataDirection;
import dalmetix.Enums.FillType;
import dalmetix.Enums.HashType;
import dalmetix.Enums.IDERegister;
import dalmetix.Enums.IOMode;
import dalmetix.Enums.MediaScanType;
import dalmetix.Enums.SCSIResult;
import dalmetix.IDEBridge.IDEBridgeChannel;
import dalmetix.IDEBridge.IDEBridgeDisk;
import dalmetix.System.DeviceRecognizer;
import dalmetix.System.IRecognizer;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.BlockComparisonResult;
import talvodor.Common.CopyBufferComparer;
import talvodor.Common.CommonConstants;
import talvodor.Common.CopyBufferWithoutResultComparer;
import talvodor.Common.Helper;
import talvodor.Common.IVarLogMessagesParser;
import talvodor.Communication.BinaryDataFormatter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

public class DrivesMediator implements IATAChannel, ISCSI, IVarLogMessagesParser
{

    /**
     * 655360 bytes is 640 * 1024; with 512-byte sectors the buffer holds 1280 sectors, and pattern
     * fills write capacity / bytesPerLB sectors into it.
     */
    private static final int FILL_OR_ERASE_BUFFER_SIZE = 655360; //640K

    /**
     * Created once per instance and asked for the controller list, which is fixed for the life of
     * the object.
     */
    protected DeviceRecognizer __DeviceRecognizer;
    /**
     * Every lookup by device id, channel or device index walks this array in order, so the first
     * match wins.
     */
    protected ATAController[] __Controllers;
    /**
     * Chosen by GetSATAController; its channel index 1, device index 0 is treated as the
     * disk-to-disk copy target.
     */
    protected ATAController __SATAController;   //todo:__SATAController может не существовать, если драйвер запущен на первоначальной стадии настроечных программ, обращение к нему не будет работать
    /**
     * Almost every public method acts on this device, either directly or through its channel;
     * SetIdentifiedDeviceIfNew repoints it when the device in its slot is replaced.
     */
    protected ATADevice __CurrentDevice;
    /**
     * Used by CompareBlocks to find the sector ranges that differ between the source and target
     * copies of a block.
     */
    protected CopyBufferComparer __BlockComparer;
    //todo:пунш выделить из Comparer отдельный класс для сравнения со сбросом. При этом результат деления на секторы можно не делать.
    protected CopyBufferWithoutResultComparer __BlockComparerWithoutResult;
    /**
     * Built in the public constructor but not otherwise read in this class.
     */
    protected BinaryDataFormatter __Formatter;
    //Буфер заполнения подготавливается один раз и затем используется много раз. Начинаем новую подготовку только если заполняет секторы новым паттерном.
    private PatternBuffer __FillOrEraseBuffer;
    /**
     * Maps a device to the LBA just after the last block filled with LBA numbers.
     * IsNewEraseSession reads it; every LBA-number fill method writes it. Hashtable rejects null
     * keys, so these calls need a selected device.
     */
    private Hashtable<ATADevice, Long> __DiskToLastErasedLBA;
    /**
     * One-shot flag set by CalculateChecksumAfterNextReadError and cleared each time
     * WriteSectorsToTargetDiskIfNeeded runs in copy mode.
     */
    private boolean __CalculateChecksumAfterNextReadError;

    /**
     * Construction order matters: controllers must be found before a current device can be picked,
     * and the SATA controller must exist with at least two channels because TargetDisk reads
     * channel index 1. Any failure here throws before the buffers are allocated.
     */
    public DrivesMediator()
    {
        __DeviceRecognizer = new DeviceRecognizer();
        __Controllers = __DeviceRecognizer.Find();
        __CurrentDevice = null;
        // Leaves the current device null if the first controller has no channels or its first
        // channel has no master.
        SetFirstDeviceAsCurrent();
        __SATAController = GetSATAController();
        // A missing SATA controller or one with a single channel makes the object unusable for
        // copying, so it is rejected at construction.
        if (__SATAController == null)
        {
            //todo: сделать конкретные типы исключений и вызывать их вместо этого
            TalvodorLogger.WriteCritical("SATA Controller is not found.");
            throw new UnsupportedOperationException("DrivesMediator(): __SATAController == null");
        }
        else if (__SATAController.Channels().size() <= 1)
        {
            TalvodorLogger.WriteCritical("SATA Controller has no channels.");
            throw new UnsupportedOperationException("DrivesMediator(): __SATAController.Channels().size() < 1");
        }
        __BlockComparer = new CopyBufferComparer();
        __BlockComparerWithoutResult = new CopyBufferWithoutResultComparer();
        // Allocated once and reused by every erase and pattern comparison; PatternBuffer remembers
        // which fill type and pattern it currently holds.
        __FillOrEraseBuffer = new PatternBuffer(FILL_OR_ERASE_BUFFER_SIZE);
        __Formatter = new BinaryDataFormatter();
        __DiskToLastErasedLBA = new Hashtable<>();
        ClearCalculateChecksumFlag();
    }

    /**
     * Only the recognizer and controller list are set here; the current device, SATA controller,
     * comparers, pattern buffer and LBA map stay null, so methods relying on them need these set
     * first.
     */
    protected DrivesMediator(IRecognizer recognizer)
    {
        if (recognizer == null)
        {
            throw new IllegalArgumentException("recognizer");
        }
        //todo2: Нужно ли использовать __Formatter в протестируемой версии класса?
        __DeviceRecognizer = new DeviceRecognizer(recognizer);
        __Controllers = __DeviceRecognizer.Find();
    }

    private void ClearCalculateChecksumFlag()
    {
        __CalculateChecksumAfterNextReadError = false;
    }

    /**
     * Picks the disk class from the channel's runtime type and carries the old device's OS device
     * id over to the new object, so the OS-level identity of the slot is kept across
     * re-identification. Any other channel type throws UnsupportedOperationException.
     */
    private ATADisk CreateDetectedDisk(ATAChannel channel, ATADeviceLocation location, ATADevice oldDevice, ATAIdentifyStatusWithData result)
    {
        ATADisk res;
        if (channel instanceof IDEBridgeChannel)
        {
            res = new IDEBridgeDisk(channel, location, oldDevice.OSDeviceId(), result.DeviceInfo());
        }
        else if (channel instanceof HDDChannel)
        {
            res = new ATADisk(channel, location, oldDevice.OSDeviceId(), result.DeviceInfo());
        }
        else
        {
            throw new UnsupportedOperationException("CreateDetectedDisk is not supported for channel - " + channel.toString());
        }
        return res;
    }

    //todo: для краткости, в целях ослабления зависимости от источника данных. Стоит ли вместо этого подумать о классификации входящих параметров класса DrivesMediator
    private ATADisk SourceDisk()
    {
        return (ATADisk) __CurrentDevice;
    }

    //todo: для краткости, в целях ослабления зависимости от источника данных. Стоит ли вместо этого подумать о классификации входящих параметров класса DrivesMediator
    private ATADisk TargetDisk()
    {
        return (ATADisk) __SATAController.Channels().get(1).Devices()[0];
    }

    /**
     * An empty pattern means random data: the buffer is refilled on every call for exactly
     * bytesPerLB * LBCount bytes, e.g. 512 * 16 = 8192 bytes. A non-empty pattern is written only
     * when the fill type or pattern differs from what the buffer already holds, and then it fills
     * capacity / bytesPerLB sectors, e.g. 655360 / 512 = 1280, whatever LBCount is. A null pattern
     * throws NullPointerException on isEmpty.
     */
    private void FillPatternBufferForDoD(FillType fillType, String pattern, int LBCount, int bytesPerLB)
    {
        if (pattern.isEmpty())
        {
            //Если заполняем случайными значениями, перезагружаем каждый раз
            __FillOrEraseBuffer.SetPatternType(fillType, pattern);
            ATADisk.FillRandomly(__FillOrEraseBuffer.Buffer().ByteBuffer(), bytesPerLB * LBCount);
        }
        else if (!fillType.equals(__FillOrEraseBuffer.FillType()) || !pattern.equals(__FillOrEraseBuffer.Pattern()))
        {
            __FillOrEraseBuffer.SetPatternType(fillType, pattern);
            Helper.FillByteDataWithPattern(__FillOrEraseBuffer.Buffer().ByteBuffer(), pattern, __FillOrEraseBuffer.Buffer().ByteBuffer().capacity() / bytesPerLB, bytesPerLB);
        }
    }

    /**
     * Searches every controller, channel and device in order and returns the channel of the first
     * device whose OS id matches, or null when none does.
     */
    private ATAChannel FindChannelByDeviceId(int deviceId)
    {
        for (ATAController controller : __Controllers)
        {
            for (ATAChannel channel : controller.Channels())
            {
                for (ATADevice device : channel.Devices())
                {
                    if (device.OSDeviceId() == deviceId)
                    {
                        return device.Channel();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns null when no device is selected; the ATA wrappers below turn that null into
     * IllegalArgumentException.
     */
    protected ATAChannel Channel()
    {
        if (__CurrentDevice == null)
        {
            return null;
        }
        return __CurrentDevice.Channel();
    }

    /**
     * A session is new when this device has no recorded fill yet or the requested LBA lies below
     * the next expected LBA. Example: a fill of LBAs 0..99 stored 100; a request at 100 or above
     * continues the session (false), while a request at 50 starts a new one (true).
     */
    private boolean IsNewEraseSession(long LBA, int LBCount)
    {
        Long lastLBA = __DiskToLastErasedLBA.get(__CurrentDevice);
        boolean result = (lastLBA == null) || (LBA < lastLBA);
        return result;
    }

    /**
     * Returns the first controller that has more than one channel and whose friendly name contains
     * "SATA", or null when there is none; both tests must hold.
     */
    protected ATAController GetSATAController()
    {
        for (ATAController controller : __Controllers)
        {
            if (controller.Channels().size() > 1)
            {
                //todo2: в процессе реального использования нужно поэкспериментировать с сугубо ориентацией на первый канал, возможно, такой подход сам даст нужный результат
                if (controller.FriendlyName().contains("SATA"))
                {
                    return controller;
                }
            }
        }
        return null;
    }

    /**
     * Channel index 1, device index 0; the cast throws ClassCastException if that device is not an
     * ATADisk.
     */
    protected ATADisk GetTargetDisk()
    {
        return (ATADisk) __SATAController.Channels().get(1).Devices()[0];
    }

    /**
     * Writes the decimal text of each LBA at the start of its sector inside byteData, leaving the
     * rest of each sector as it was. Example: LBA 1000, LBCount 2, bytesPerLB 512 puts "1000" at
     * offset 0 and "1001" at offset 512, then records 1002 as the next LBA.
     */
    protected void FillByteDataWithLBANumber(byte[] byteData, long LBA, int LBCount, int bytesPerLB)
    {
        for (int i = 0; i < LBCount; i++)
        {
            int sectorNumber = bytesPerLB * i;
            Long currentLBA = LBA + i;
            String stringLBA = currentLBA.toString();
            // String.getBytes(int, int, byte[], int) keeps only the low eight bits of each char,
            // which is enough for ASCII digits.
            stringLBA.getBytes(0, stringLBA.length(), byteData, sectorNumber);
            sectorNumber++;
        }
        __DiskToLastErasedLBA.put(__CurrentDevice, LBA + LBCount);
    }

    /**
     * Uses one scratch array the size of a standard sector and writes all of it at each sector, so
     * each sector gets the LBA digits followed by zero bytes; because LBAs only grow within a
     * call, a longer number always overwrites the shorter one before it. Sectors are placed at
     * multiples of STANDARD_SECTOR_SIZE, and the buffer position is left after the last sector
     * written.
     */
    protected final void FillByteBufferWithLBANumber(ByteBuffer byteBuffer, long LBA, int LBCount, int bytesPerLB)
    {
        byte[] byteData = new byte[Constants.STANDARD_SECTOR_SIZE];
        for (int i = 0; i < LBCount; i++)
        {
            int sectorNumber = bytesPerLB * i;
            Long currentLBA = LBA + i;
            String stringLBA = currentLBA.toString();
            stringLBA.getBytes(0, stringLBA.length(), byteData, 0);
            byteBuffer.position(i * Constants.STANDARD_SECTOR_SIZE);
            byteBuffer.put(byteData);
            sectorNumber++;
        }
        __DiskToLastErasedLBA.put(__CurrentDevice, LBA + LBCount);
    }

    /**
     * Writes LBA digits sector by sector while avoiding a full conversion each time: the scratch
     * array is sized for the digits of LBA + LBCount, fully converted on the first sector and
     * whenever the LBA ends in 0, and otherwise has its byte at index digitCount(LBA) - 1
     * incremented by one. Example: LBA 98, LBCount 4 sizes it for 102 (3 bytes), converts 98,
     * increments for 99, converts 100, increments for 101. Only the scratch array's bytes are put
     * at each sector offset, so the rest of the sector keeps its old contents.
     */
    private final void FillByteBufferWithLBANumberOnly(ByteBuffer byteBuffer, long LBA, int LBCount, int bytesPerLB)
    {
        //Здесь инициализируется наибольшая возможная длина данных, некоторые символы -ноли останутся нулями
        int maxBytesCount = Helper.CalculateNumberCount(LBA + LBCount);
        byte[] byteData = new byte[maxBytesCount];
        int bytesCount;
        for (int i = 0; i < LBCount; i++)
        {
            byte lastByte = (byte) (LBA % 10);
            if ((i != 0) && (lastByte != 0))
            {
                bytesCount = Helper.CalculateNumberCount(LBA);
                byteData[bytesCount - 1]++;  //Наращиваем последний байт, предполагая, что предыдущие байты не нарушаются.
            }
            else
            {
                //Полное преобразование. Оно потребуется в начале заполнения и каждый раз, когда происходит прогресс на разряд.
                Helper.ConvertLongToStringBytes(LBA, byteData);
            }
            byteBuffer.position(i * Constants.STANDARD_SECTOR_SIZE);
            byteBuffer.put(byteData, 0, byteData.length);
            // The loop advances LBA itself, so after the loop it already equals the start LBA plus
            // LBCount and is stored as the next expected LBA.
            LBA++;
        }
        __DiskToLastErasedLBA.put(__CurrentDevice, LBA);
    }

    /**
     * Same text layout as the ByteBuffer overload, but writes into the pattern buffer's backing
     * byte array and then copies that array into its ByteBuffer; without the final copy, a writer
     * reading the ByteBuffer would miss the new numbers.
     */
    protected final void FillByteBufferWithLBANumber(PatternBuffer patternBuffer, long LBA, int LBCount, int bytesPerLB)
    {
        byte[] byteData = new byte[Constants.STANDARD_SECTOR_SIZE];
        for (int i = 0; i < LBCount; i++)
        {
            int sectorNumber = bytesPerLB * i;
            Long currentLBA = LBA + i;
            String stringLBA = currentLBA.toString();
            stringLBA.getBytes(0, stringLBA.length(), byteData, 0);
            System.arraycopy(byteData, 0, patternBuffer.Buffer().ByteData(), i * Constants.STANDARD_SECTOR_SIZE, byteData.length);
            sectorNumber++;
        }
        patternBuffer.CopyByteDataToByteBuffer();
        __DiskToLastErasedLBA.put(__CurrentDevice, LBA + LBCount);
    }

    /**
     * Converts every LBA in full and copies only the digit bytes to offset i * bytesPerLB of the
     * pattern buffer's byte array, then syncs the array into its ByteBuffer and records the next
     * LBA. Example: LBA 7, LBCount 3, bytesPerLB 512 uses a 2-byte scratch array (digits of 10)
     * and copies it to offsets 0, 512 and 1024.
     */
    private final void FillByteBufferWithLBANumberOnly(PatternBuffer patternBuffer, long LBA, int LBCount, int bytesPerLB)
    {
        //Здесь инициализируется наибольшая возможная длина данных, некоторые символы -ноли останутся нулями
        int maxBytesCount = Helper.CalculateNumberCount(LBA + LBCount);
        byte[] byteData = new byte[maxBytesCount];
        byte[] targetByteArray = patternBuffer.Buffer().ByteData();
        for (int i = 0; i < LBCount; i++)
        {
            Helper.ConvertLongToStringBytes(LBA, byteData);
            System.arraycopy(byteData, 0, targetByteArray, i * bytesPerLB, maxBytesCount);
            LBA++;
        }

        patternBuffer.CopyByteDataToByteBuffer();
        __DiskToLastErasedLBA.put(__CurrentDevice, LBA);
    }

    /**
     * Leaves the current device as it was when there are no controllers, the first controller has
     * no channels, or its first channel has no master.
     */
    protected final void SetFirstDeviceAsCurrent()
    {
        if ((__Controllers.length > 0) && (__Controllers[0].Channels().size() > 0))
        {
            ATAChannel firstChannel = __Controllers[0].Channels().get(0);
            ATADevice device = firstChannel.MasterDevice();
            if (device != null)
            {
                __CurrentDevice = device;
            }
        }
    }

    /**
     * Only acts when the given disk is in disk-to-disk copy mode, and then requires the target
     * disk to be in that mode too. A block is dropped from the target's pending writes only when a
     * checksum is being computed, the read failed, and the one-shot flag was not set; in every
     * other case it is written. Example: checksum on, flag false, read error leads to
     * RemoveBlockFromSectorsToWrite; checksum off with the same read error still writes. When
     * nothing is written the read result is returned with 0 as its data value.
     */
    protected SCSIResultWithData WriteSectorsToTargetDiskIfNeeded(SCSIResult readingResult, ATADisk disk, long LBA, int LBCount, int bytesPerLB) throws ATADeviceException
    {
        if (disk.IsInDiskToDiskCopyMode())
        {
            ATADisk targetDisk = GetTargetDisk();
            if (!targetDisk.IsInDiskToDiskCopyMode())
            {
                throw new UnsupportedOperationException("WriteSectorsToTargetDiskIfNeeded(): !targetDisk.IsInDiskToDiskCopyMode()");
            }
            else
            {
                boolean isChecksumCalculated = targetDisk.IsChecksumBeingCalculated();
                boolean blockMustNotBeWritten = isChecksumCalculated && !__CalculateChecksumAfterNextReadError;
                // Cleared before the decision is used, so the flag affects only this one block,
                // whatever the outcome.
                ClearCalculateChecksumFlag();
                if ((readingResult.equals(SCSIResult.scsiOk)) || (!blockMustNotBeWritten))
                {
                    // An empty byte array is passed; what is written is decided inside the target
                    // disk's WriteSectors.
                    return targetDisk.WriteSectors(new byte[0], (byte) 0, ATADeviceLocation.dlMaster, LBA, LBCount, (byte) 0, bytesPerLB);
                }
                else
                {
                    targetDisk.RemoveBlockFromSectorsToWrite(LBA, LBCount);
                }
            }
        }
        return new SCSIResultWithData(readingResult, 0);
    }

    /**
     * Compares fresh identify data with what the device in that slot already holds and does
     * nothing if they match. Otherwise the status decides the replacement: a detected disk stops
     * the old device and builds a new disk, a CD-ROM or missing device becomes an
     * ATAUnknownDevice, and a timeout or abort keeps the old device. The new device is installed
     * only if its identify data differ from the old one; otherwise the old device just takes the
     * new data.
     */
    protected void SetIdentifiedDeviceIfNew(ATADeviceLocation location, ATAChannel channel, ATAIdentifyStatusWithData result) throws UnsupportedOperationException
    {
        ATADevice oldDevice = location.equals(ATADeviceLocation.dlMaster) ? channel.MasterDevice() : channel.SlaveDevice();
        if (Arrays.equals(oldDevice.IdentifyData(), result.DeviceInfo()))
        {
            return;
        }
        ATADevice newDevice = null;
        switch (result.Status())
        {
            case idsDiskDetected:
                oldDevice.Stop();
                newDevice = CreateDetectedDisk(channel, location, oldDevice, result);
                ATADisk newDisk = (ATADisk) newDevice;
                if (oldDevice.IsInDiskToDiskCopyMode())
                {
                    // Copy mode is carried over with fixed settings, unreadable-sector pattern
                    // "00", no checksum and MD5, rather than the old device's own settings.
                    newDevice.InitializeDiskToDiskCopying("00", false, HashType.htMD5);
                }
                String diskPortString = "Source";
                if (channel.IsTarget())
                {
                    diskPortString = "Target";
                }
                TalvodorLogger.WriteInfo(diskPortString + " disk identified: " + newDisk.ToModelString());
                //todo: перед применением этого проверить, нет ли у оставленного диска установки __IsInDiskToDiskCopyMode_HashType
                break;
            case idsCDROMDetected:
                // In the CD-ROM case the old device is not stopped before being replaced.
                newDevice = new ATAUnknownDevice(channel, location, oldDevice.OSDeviceId());
                Throwable t = new Throwable("ATAUnknownDevice was set");
                TalvodorLogger.WriteWarning(t);
                break;
            case idsTimeoutOrAbort:
                return;
            case idsNotDetected:
                // Compares exact classes, so the warning is logged only for a plain ATADisk, not
                // for a subclass such as IDEBridgeDisk.
                if (ATADisk.class.equals(oldDevice.getClass()))
                {
                    t = new Throwable("ATAUnknownDevice set after ATADisk.");
                    TalvodorLogger.WriteWarning(t);
                }
                oldDevice.Stop();
                newDevice = new ATAUnknownDevice(channel, location, oldDevice.OSDeviceId());
                break;
            default:
                TalvodorLogger.WriteCritical("Unsupported value  of ATAIdentifyStatus: " + result.Status().toString());
                throw new UnsupportedOperationException(result.Status().toString());
        }
        if (newDevice == null)
        {
            return;
        }

        if (!Arrays.equals(oldDevice.IdentifyData(), newDevice.IdentifyData()))
        {
            if (location.equals(ATADeviceLocation.dlMaster))
            {
                channel.SetMasterDevice(newDevice);
            }
            else
            {
                channel.SetSlaveDevice(newDevice);
            }
            // Repointing the current device keeps every delegating method working on the new
            // object instead of the uninstalled one.
            if (__CurrentDevice == oldDevice)
            {
                __CurrentDevice = newDevice;
            }
            oldDevice.Uninstall();
        }
        else
        {
            oldDevice.UpdateIdentifyData(newDevice.IdentifyData());
        }
    }

    /**
     * Channel and device indexes are checked against the selected controller's sizes and rejected
     * with IllegalArgumentException; the device is read from the channel's device array field
     * directly.
     */
    public void SelectDevice(byte controllerIndex, byte channelIndex, byte deviceIndex)
    {
        ArrayList<ATAChannel> channels = __Controllers[controllerIndex].Channels();
        if (channelIndex >= channels.size())
        {
            throw new IllegalArgumentException("Wrong selection of channel: Channel=" + channelIndex);
        }
        ATAChannel selectedChannel = channels.get(channelIndex);
        if (deviceIndex >= selectedChannel.Devices().length)
        {
            throw new IllegalArgumentException("Wrong selection of device:  Device=" + deviceIndex);
        }
        __CurrentDevice = selectedChannel.__Devices[deviceIndex];
    }

    public ATAController[] GetControllers()
    {
        return __Controllers;
    }

    public void AbortOperation()
    {
        __CurrentDevice.AbortCurrentOperation();
    }

    public void CancelAbortOperation()
    {
        __CurrentDevice.CancelAbortCurrentOperation();
    }

    /**
     * Like each ATA register and command wrapper below, it rejects null arguments, resolves the
     * current device's channel and forwards the call unchanged, throwing IllegalArgumentException
     * when no device is selected.
     */
    @Override
    final public ATAStatus GetStatusForMonitor(ATADeviceLocation location)
    {
        if (location == null)
        {
            throw new IllegalArgumentException("location");
        }
        ATAChannel channel = Channel();
        if (channel == null)
        {
            throw new IllegalArgumentException("Current channel is not identified");
        }
        return channel.GetStatusForMonitor(location);
    }

    /**
     * After forwarding, the identify result is used to replace the device in that slot if it
     * changed, which may also change the current device; the raw result is returned either way.
     */
    @Override
    public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeout)
    {
        if (location == null)
        {
            throw new IllegalArgumentException("location");
        }
        ATAChannel channel = Channel();
        if (channel == null)
        {
            throw new IllegalArgumentException("Current channel is not identified");
        }
        ATAIdentifyStatusWithData result = channel.IdentifyDevice(location, timeout);
        SetIdentifiedDeviceIfNew(location, channel, result);
        return result;
    }

    /**
     * byteData may be null only when the direction is not ddOut, since outgoing transfers need
     * data to send.
     */
    @Override
    final public ATAResultWithData ProcessATACommand(ATARegisters regs, byte[] byteData, DataDirection direction, int rdyTimeout, int transferSize)
    {
        //todo2: могут возникнуть проблемы со связью ------ channel = Channel();  и обращением к CurrentDevice
        if (direction == null)
        {
            throw new IllegalArgumentException("direction");
        }
        if (direction.equals(DataDirection.ddOut) && (byteData == null))
        {
            throw new IllegalArgumentException("direction.equals(DataDirection.ddOut) && byteData == null");
        }
        if (regs == null)
        {
            throw new IllegalArgumentException("regs");
        }
        ATAChannel channel = Channel();
        if (channel == null)
        {
            throw new IllegalArgumentException("Current channel is not identified");
        }
        return channel.ProcessATACommand(regs, byteData, direction, rdyTimeout, transferSize);
    }

    @Override
    final public byte ReadB(IDERegister reg)
    {
        if (reg == null)
        {
            throw new IllegalArgumentException("reg");
        }
        ATAChannel channel = Channel();
        if (channel == null)
        {
            throw new IllegalArgumentException("Current channel is not identified");
        }
        return channel.ReadB(reg);
    }

    @Override
    final public ATAResultWithData ReadSectorDirect()
    {
        ATAChannel channel = Channel();
        if (channel == null)
        {
            throw new IllegalArgumentException("Current channel is not identified");
        }
        return channel.ReadSectorDirect();
    }

    @Override
    final public ATAStatus ReadStatus(ATADeviceLocation location)
    {
        if (location == null)
        {
            throw new IllegalArgumentException("location");
        }
        ATAChannel channel = Channel();
        if (channel == null)
        {
            throw new IllegalArgumentException("Current channel is not identified");
        }
        return channel.ReadStatus(location);
    }

    @Override
    final public ATAStatus ReadStatusImmediate(ATADeviceLocation location)
    {
        if (location == null)
        {
            throw new IllegalArgumentException("location");
        }
        ATAChannel channel = Channel();
        if (channel == null)
        {
            throw new IllegalArgumentException("Current channel is not identified");
        }
        return channel.ReadStatusImmediate(location);
    }

    @Override
    final public short ReadW(IDERegister reg, ATADeviceLocation location)
    {
        if (location == null)
        {
            throw new IllegalArgumentException("location");
        }
        if (reg == null)
        {
            throw new IllegalArgumentException("reg");
        }
        ATAChannel channel = Channel();
        if (channel == null)
        {
            throw new IllegalArgumentException("Current channel is not identified");
        }
        return channel.ReadW(reg, location);
    }

    @Override
    final public void Reset(ATADeviceLocation location)
    {
        if (location == null)
        {
            throw new IllegalArgumentException("location");
        }
        ATAChannel channel = Channel();
        if (channel == null)
        {
            throw new IllegalArgumentException("Current channel is not identified");
        }
        channel.Reset(location);
    }

    @Override
    final public void WriteB(IDERegister reg, byte value)
    {
        if (reg == null)
        {
            throw new IllegalArgumentException("reg");
        }
        ATAChannel channel = Channel();
        if (channel == null)
        {
            throw new IllegalArgumentException("Current channel is not identified");
        }
        channel.WriteB(reg, value);
    }

    @Override
    final public int WriteSectorDirect(byte[] data)
    {
        if (data == null)
        {
            throw new IllegalArgumentException("data");
        }
        ATAChannel channel = Channel();
        if (channel == null)
        {
            throw new IllegalArgumentException("Current channel is not identified");
        }
        return channel.WriteSectorDirect(data);
    }

    @Override
    final public void WriteW(IDERegister reg, short value)
    {
        if (reg == null)
        {
            throw new IllegalArgumentException("reg");
        }
        ATAChannel channel = Channel();
        if (channel == null)
        {
            throw new IllegalArgumentException("Current channel is not identified");
        }
        channel.WriteW(reg, value);
    }

    /**
     * The null check only catches an unselected device; a selected device that does not implement
     * ISCSI throws ClassCastException at the cast.
     */
    @Override
    final public byte[] Inquiry(byte LUN, ATADeviceLocation location, byte pageCode, short allocationLength, byte control) throws ATADeviceException
    {
        if (location == null)
        {
            throw new IllegalArgumentException("location");
        }
        ISCSI scsi = (ISCSI) __CurrentDevice;
        if (scsi == null)
        {
            throw new IllegalArgumentException("Current device is not identified");
        }
        byte[] result = scsi.Inquiry(LUN, location, pageCode, allocationLength, control);
        return result;
    }

    @Override
    final public SCSIResultWithData ReadCapacity(byte LUN, ATADeviceLocation location, byte control, long LBA) throws ATADeviceException
    {
        if (location == null)
        {
            throw new IllegalArgumentException("location");
        }
        ISCSI scsi = (ISCSI) __CurrentDevice;
        if (scsi == null)
        {
            throw new IllegalArgumentException("Current device is not identified");
        }
        SCSIResultWithData result = scsi.ReadCapacity(LUN, location, control, LBA);
        return result;
    }

    /**
     * Always reads in DMA mode with timeout value 20000, so reads through this method also feed
     * the disk-to-disk copy path.
     */
    @Override
    final public SCSIResultWithData ReadSectors(byte LUN, ATADeviceLocation location, long LBA, int LBCount, byte control, int bytesPerLB) throws ATADeviceException
    {
        if (location == null)
        {
            throw new IllegalArgumentException("location");
        }
        return ReadSectorsTimeout(LUN, location, LBA, LBCount, control, bytesPerLB, IOMode.DMA, 20 * 1000);//todo: делаем таймаут 20c. Возможно, тут стоит сделать настройку
    }

    //todo: Если будет работать нормально - удалять
    public void CalculateChecksumAfterNextReadError(boolean value)
    {
        __CalculateChecksumAfterNextReadError = value;
    }

    /**
     * Reads from the current disk, then lets the copy path write or drop the block on the target.
     * The write result replaces the read result only when it reports source or target power-off;
     * any other write outcome is not returned from here.
     */
    @Override
    final public SCSIResultWithData ReadSectorsTimeout(byte LUN, ATADeviceLocation location, long LBA, int LBCount, byte control, int bytesPerLB, IOMode mode, int timeOut) throws ATADeviceException
    {
        if (mode == null)
        {
            throw new IllegalArgumentException("mode");
        }
        if (location == null)
        {
            throw new IllegalArgumentException("location");
        }
        ATADisk disk = (ATADisk) __CurrentDevice;
        if (disk == null)
        {
            throw new IllegalArgumentException("Current device is not identified");
        }
        SCSIResultWithData result = disk.ReadSectorsTimeout(LUN, location, LBA, LBCount, control, bytesPerLB, mode, timeOut);
        SCSIResultWithData writingResult = WriteSectorsToTargetDiskIfNeeded(result.SCSIResult(), disk, LBA, LBCount, bytesPerLB);
        if ( (writingResult.SCSIResult() == SCSIResult.sourcePowerOff) || (writingResult.SCSIResult() == SCSIResult.targetPowerOff))
        {
            return writingResult;
        }
        else
        {
            return result;
        }
    }

    /**
     * Forwards without checking arguments or whether a device is selected; a null current device
     * throws NullPointerException.
     */
    final public boolean PlanReadingInCache(byte LUN, ATADeviceLocation location, long LBA, int LBCount, byte control, int bytesPerLB, IOMode mode)
    {
        //todo: нужно решить, добавлять ли проверки аргументов при каждом обращении к диску
        //В данный момент проверка производится пришедшим из __DeviceRecognizer объектом
        ATADisk ataDisk = (ATADisk) __CurrentDevice;
        boolean result = ataDisk.PlanReadingInCache(LUN, location, LBA, LBCount, control, bytesPerLB, mode);
        return result;
    }

    /**
     * Times the verify call with System.nanoTime and stores the elapsed time in microseconds in
     * the result's long field. Example: 2,500,000 ns elapsed with the constant at 1000 stores
     * 2500; the int cast limits the value to int range.
     */
    public final ATAResultWithData VerifySectors(ATADeviceLocation location, long LBA, short LBCount) throws ATADeviceException
    {
        if (location == null)
        {
            throw new IllegalArgumentException("location");
        }
        long start = System.nanoTime();
        ATAResultWithData result = __CurrentDevice.VerifySectors(location, LBA, LBCount);
        long end = System.nanoTime();
        int time = (int) ((end - start) / CommonConstants.NANOSECS_IN_MICROSEC);
        result.SetLongResult(time);
        return result;

    }

    /**
     * Writes straight to the current device and, unlike ReadSectorsTimeout, does not trigger any
     * target-disk copying.
     */
    @Override
    final public SCSIResultWithData WriteSectors(byte[] byteData, byte LUN, ATADeviceLocation location, long LBA, int LBCount, byte control, int bytesPerLB) throws ATADeviceException
    {
        if (location == null)
        {
            throw new IllegalArgumentException("location");
        }
        ISCSI scsi = (ISCSI) __CurrentDevice;
        if (scsi == null)
        {
            throw new IllegalArgumentException("Current device is not identified");
        }
        SCSIResultWithData result = scsi.WriteSectors(byteData, LUN, location, LBA, LBCount, control, bytesPerLB);
        return result;
    }

    /**
     * Fills the shared pattern buffer for the fill type and writes LBCount sectors from it to the
     * current disk. Buffer-usage mode is set for the whole call and cleared in finally, so it is
     * released even when the fill or write throws. Pattern and NIST rebuild the buffer only when
     * type or pattern changed, LBANumber continues or restarts numbering, DoD may use random data,
     * and any other type throws.
     */
    final public SCSIResultWithData EraseWithPattern(ATADeviceLocation location, long LBA, int LBCount, int bytesPerLB, FillType fillType, String pattern) throws ATADeviceException
    {
        if (fillType == null)
        {
            throw new IllegalArgumentException("fillType");
        }
        ATADisk disk = (ATADisk) __CurrentDevice;
        SCSIResultWithData result = null;
        try
        {
            //Контролируем разумное использование буфера исходных данных (__ReadBufferToBeSent)
            disk.SetByteBufferUsageMode();
            //todo: нужно добавить настройку или решить вопрос иначе. Возможно, требовать, чтобы в наиболее часто используемых паттернах создавался соответсвующий каталог  в ресурсах
            if (fillType.equals(FillType.Pattern) || fillType.equals(FillType.NIST))
            {
                //todo: пока пусть будет такое отступление. Надо будет продумать улучшения.
                if (fillType == FillType.NIST)
                {
                    // NIST always uses pattern "00", whatever was passed in.
                    pattern = "00";
                }
                // Example: two successive erases with Pattern "AA" fill the buffer once; switching
                // to "55" or to NIST refills it. A null pattern with FillType.Pattern throws
                // NullPointerException here.
                if (!fillType.equals(__FillOrEraseBuffer.FillType()) || !pattern.equals(__FillOrEraseBuffer.Pattern()))
                {
                    __FillOrEraseBuffer.SetPatternType(fillType, pattern);
                    Helper.FillByteDataWithPattern(__FillOrEraseBuffer.Buffer().ByteBuffer(), pattern, __FillOrEraseBuffer.Buffer().ByteBuffer().capacity() / bytesPerLB, bytesPerLB);
                }
            }
            else
            {
                // Numbering continues incrementally only when the buffer already holds LBA numbers
                // and the request starts at or after the next expected LBA; otherwise the numbers
                // are rebuilt from scratch.
                if (fillType.equals(FillType.LBANumber))
                {
                    //Нам будет нужна полная инициализация, если на диске еще не проводилось заполнение или стартовый сектор

                    //находится срединее по диску и мы не можем оправдать ожиданий, связанных с сохранением заполнителем прогресса заполнения.
                    //todo: проблема выглядит не очень приятной. можно подойти так, что если фактор IsNewEraseSession(LBA) сработал, то скорее всего мы не имеем достаточных оснований предполагать,
                    //todo: что происходит что быстрого.
                    //todo: Назревает потребность сбросить заполнение при смене диска. "Не хозяйское" это дело - хранить ссылки на неопределенный свздивающий объекта }{ХЭШдля определения (диск_канал_устройство)
                    if (fillType.equals(__FillOrEraseBuffer.FillType()) && !IsNewEraseSession(LBA, LBCount))
                    {
                        //Если наращиваем заполнители на единицу, будем продолжать нумерацию уже начатую в предыдущей сессии заполнения
                        FillByteBufferWithLBANumberOnly(__FillOrEraseBuffer.Buffer().ByteBuffer(), LBA, LBCount, bytesPerLB);
                    }
                    else
                    {
                        __FillOrEraseBuffer.SetPatternType(fillType, pattern);
                        // Recording the type first means the next LBANumber call can take the
                        // incremental path.
                        FillByteBufferWithLBANumber(__FillOrEraseBuffer.Buffer().ByteBuffer(), LBA, LBCount, bytesPerLB);
                    }
                }
                else if (fillType.equals(FillType.DoD))
                {
                    FillPatternBufferForDoD(fillType, pattern, LBCount, bytesPerLB);
                }
                else
                {
                    throw new UnsupportedOperationException(fillType.toString());
                }
            }
            // The write takes the whole pattern buffer, so LBCount sectors are expected to fit in
            // its 655360 bytes, e.g. up to 1280 sectors of 512 bytes.
            result = disk.WriteSectors(__FillOrEraseBuffer.Buffer(), (byte) 0, location, LBA, LBCount, (byte) 0, bytesPerLB);
        }
        finally
        {
            //Завершена или прервана, разрешаем другим процессам использовать __ReadBufferToBeSent
            disk.ClearByteBufferUsageMode();
        }
        return result;
    }

    /**
     * This method and the two registration methods below act on the current device and throw
     * NullPointerException when none is selected.
     */
    final public boolean IsRegisteredInOs()
    {
        return __CurrentDevice.IsRegisteredInOS();
    }

    //todo: это что-то вроде отладочного метода: при необходимости вовремя стартовать нешироко распротраненный драйвер
    //todo: как только драйвер будет проинсталлирован, метод надо будет убрать
    final public void RegisterInOs()
    {
        __CurrentDevice.RegisterIfNotAvailable();
    }

    final public void UnregisterFromOs()
    {
        __CurrentDevice.UnregisterIfAvailable();
    }

    /**
     * Copy settings apply only to the current device; the target disk reached through TargetDisk
     * is set up by its own call once selected.
     */
    public void InitializeDiskToDiskCopyMode(String unreadableSectorsPattern, boolean calculateChecksum, HashType hashType)
    {
        __CurrentDevice.InitializeDiskToDiskCopying(unreadableSectorsPattern, calculateChecksum, hashType);
    }    

    /**
     * Returns whatever hash bytes the device produces when copying stops.
     */
    public byte[] StopDiskToDiskCopyMode()
    {
        byte[] hashResult = __CurrentDevice.StopDiskToDiskCopying();
        return hashResult;
    }

    /**
     * Restores a saved checksum state, such as one taken from GetChecksumCalculationState, into
     * the current device; null is rejected.
     */
    public void UpdateChecksumCalculationState(byte[] checksumState)
    {
        if (checksumState == null)
        {
            throw new IllegalArgumentException("checksumState");
        }
        __CurrentDevice.UpdateChecksumCalculationState(checksumState);
    }
    
    public byte[] GetChecksumCalculationState()
    {
        return __CurrentDevice.GetChecksumCalculationState();
    }    
    
    /**
     * Uses an exact class match, so devices of ATADisk subclasses such as IDEBridgeDisk are
     * skipped, as are unknown devices.
     */
    public void StopDiskToDiskCopyModeForAllDrives()
    {
        for (ATAController controller : __Controllers)
        {
            for (ATAChannel channel : controller.Channels())
            {
                for (ATADevice device : channel.Devices())
                {
                    if (ATADisk.class.equals(device.getClass()))
                    {
                        ((ATADisk) device).StopDiskToDiskCopying();
                    }
                }
            }
        }
    }

    /**
     * Forwards to the current device and returns its set of writing results.
     */
    public SCSIWritingResultSet FlushDiskToDiskCopyModeState()
    {
        return __CurrentDevice.FlushDiskToDiskCopyModeState();
    }

    /**
     * This and the other media-scan methods cast the current device to ATADisk and throw
     * IllegalArgumentException when none is selected.
     */
    public ATAResultWithData MediaScanRead(Long LBA)
    {
        ATADisk disk = (ATADisk) __CurrentDevice;
        if (disk == null)
        {
            throw new IllegalArgumentException("Current device is not identified");
        }
        ATAResultWithData result = disk.MediaScanRead(LBA);
        return result;
    }

    public ATAResultWithData[] MediaScanFlushResults()
    {
        ATADisk disk = (ATADisk) __CurrentDevice;
        if (disk == null)
        {
            throw new IllegalArgumentException("Current device is not identified");
        }
        ATAResultWithData[] result = disk.MediaScanFlushResults();
        return result;
    }

    /**
     * A null scan type is rejected; null start or end LBAs are passed on unchecked.
     */
    public void MediaScanStart(Long startLBA, Long endLBA, MediaScanType mediaScanType)
    {
        if (mediaScanType == null)
        {
            throw new IllegalArgumentException("mediaScanType");
        }
        ATADisk disk = (ATADisk) __CurrentDevice;
        if (disk == null)
        {
            throw new IllegalArgumentException("Current device is not identified");
        }
        disk.MediaScanStart(startLBA, endLBA, mediaScanType);
    }

    public void MediaScanEnd()
    {
        ATADisk disk = (ATADisk) __CurrentDevice;
        if (disk == null)
        {
            throw new IllegalArgumentException("Current device is not identified");
        }
        disk.MediaScanEnd();
    }

    /**
     * Returns LBA triples {first, last, flag}. The default {start, start + count - 1, 1} marks the
     * whole range as not compared and is returned when either read is missing or failed; after a
     * successful comparison there is one {first, last, 0} triple per mismatched block, and an
     * empty array when all sectors match. Example: start 100, count 8 with a mismatch at 102..104
     * returns {102, 104, 0}; a failed read returns {100, 107, 1}.
     */
    public long[] CompareBlocks(long startSector, long lbCount) throws ATADeviceException
    {
        long[] result = new long[]{startSector, startSector + lbCount - 1, 1};
        CopyBuffer sourceCopyBuffer = null, targetCopyBuffer = null;
        BlockOfSectors comparedBlock = new BlockOfSectors(startSector, (int) lbCount);
        try
        {
            SourceDisk().SetByteBufferUsageMode();
            // Both disks are planned and started before either is waited on, so the two reads run
            // at the same time.
            SourceDisk().PlanReadingInCache((byte) 0, ATADeviceLocation.dlMaster, startSector, (int) lbCount, (byte) 0, Constants.STANDARD_SECTOR_SIZE, IOMode.DMA);
            SourceDisk().PerformReadingInCache(20 * 1000);

            TargetDisk().SetByteBufferUsageMode();
            TargetDisk().PlanReadingInCache((byte) 0, ATADeviceLocation.dlMaster, startSector, (int) lbCount, (byte) 0, Constants.STANDARD_SECTOR_SIZE, IOMode.DMA);
            TargetDisk().PerformReadingInCache(20 * 1000);

            // Keeps polling while either disk reports it is still reading; because of ||, the
            // target is polled only in passes where the source returns false, and the loop ends
            // when one pass sees both false.
            while (SourceDisk().WaitReadingWithRarePowerChecks() || TargetDisk().WaitReadingWithRarePowerChecks())
            {
            }

            // Taking the blocks removes them from each disk's read cache; both are freed in
            // finally.
            sourceCopyBuffer = SourceDisk().TakeBlockFromReadCache(comparedBlock);
            targetCopyBuffer = TargetDisk().TakeBlockFromReadCache(comparedBlock);

            if ((sourceCopyBuffer != null) && (targetCopyBuffer != null) &&
                (sourceCopyBuffer.SCSIResultWithData().SCSIResult().equals(SCSIResult.scsiOk)) && (targetCopyBuffer.SCSIResultWithData().SCSIResult().equals(SCSIResult.scsiOk)))
            {
                //todo: потом уже можно будет создавать уникальный для каждого диска компаратор
                BlockComparisonResult comparisonResult = __BlockComparer.Compare(sourceCopyBuffer, targetCopyBuffer, new BlockOfSectors(startSector, (int) lbCount));
                result = new long[comparisonResult.UnmatchedBlocks().length * 3];
                int index = 0;
                for (BlockOfSectors block : comparisonResult.UnmatchedBlocks())
                {
                    result[index] = block.LBA();
                    result[index + 1] = block.LBA() + block.LBCount() - 1L;
                    result[index + 2] = 0L;
                    index += 3;
                }
            }
        }
        finally
        {
            //Сбросить кэши на тот случай, если процесс был прерван
            if (sourceCopyBuffer == null)
            {
                sourceCopyBuffer = SourceDisk().TakeBlockFromReadCache(comparedBlock);
            }
            if (targetCopyBuffer == null)
            {
                targetCopyBuffer = TargetDisk().TakeBlockFromReadCache(comparedBlock);
            }
            if (sourceCopyBuffer != null)
            {
                ATADisk.CopyBufferManager().Free(sourceCopyBuffer);
            }
            if (targetCopyBuffer != null)
            {
                ATADisk.CopyBufferManager().Free(targetCopyBuffer);
            }
            // Cleared for both disks regardless of outcome so other work can use their read
            // buffers again.
            SourceDisk().ClearByteBufferUsageMode();
            TargetDisk().ClearByteBufferUsageMode();
        }
        return result;
    }

    //Ищем канал устройства по номеру операционной системы
    @Override
    public void Parse(String stringToParse)
    {
        // Null input is rejected with IllegalArgumentException before any lookup.
        if (stringToParse == null)
        {
            throw new IllegalArgumentException("stringToParse");
        }
        //todo:пока в логах не сообщается данные об актуальных системных номерах дисков. атульно для установки режима DiskToDisk
        //todo: на основательстве приведенного выше должен полностью быть переделан метод. это пока вообще не важно для работы
        //todo: также нужно организовать процедуру автоматической установки этого режима после полного освобождения диска
        //todo: это важно, т.к. предполагается регулярное обновление диска в процессе работы, что чревато установкой исходной системной информации
        int deviceId = 0;
        ATAChannel targetChannel = FindChannelByDeviceId(deviceId);
    }

    /**
     * Casts the current device to ATADisk and passes the Boolean through unchanged.
     */
    public void ChangeDiskToDiskCopyMode(Boolean setDiskToDiskCopyMode)
    {
        ATADisk disk = (ATADisk) __CurrentDevice;
        disk.ChangeDiskToDiskCopyMode(setDiskToDiskCopyMode);
    }

    /**
     * Null patterns are rejected; any other string goes to the current disk as is.
     */
    public void ChangeDiskToDiskCopyUnreadablePattern(String pattern)
    {
        if (pattern == null)
        {
            throw new IllegalArgumentException("pattern");
        }
        ATADisk disk = (ATADisk) __CurrentDevice;
        disk.ChangeDiskToDiskCopyUnreadablePattern(pattern);
    }

    //todo: нужно после гарантии работоспособности послать программисту
    public long CompareBlockWithPattern(long startSector, long lbCount, int sectorSize, String pattern) throws ATADeviceException
    {
        long result = -1;
        CopyBuffer copyBuffer = null;
        ATADisk disk = (ATADisk) __CurrentDevice;
        try
        {
            //todo: по идее надо бы еще поставить пометку об использовании __ReadBufferToBeSent и
            //todo: воткнуть остальные поторы в нужные участки кода, но пока начнем пальцем в небо, попавши в цель
            //todo: позже в процессе тестирования пошагового прохода разберемся с этим
            disk.SetByteBufferUsageMode();
            FillPatternBufferForDoD(FillType.Pattern, pattern, (int) lbCount, sectorSize);
            disk.ReadSectors((byte) 0, ATADeviceLocation.dlMaster, startSector, (int) lbCount, (byte) 0, sectorSize);
            // ReadSectors leaves its data in ATADisk's static read buffer, which is taken here and
            // freed in finally.
            copyBuffer = ATADisk.__ReadBufferToBeSent;
            if ((copyBuffer != null) && (copyBuffer.SCSIResultWithData() != null) && (copyBuffer.SCSIResultWithData().SCSIResult().equals(SCSIResult.scsiOk)))
            {
                BlockComparisonResult comparisonResult = __BlockComparerWithoutResult.Compare(copyBuffer, __FillOrEraseBuffer.Buffer(),new BlockOfSectors(startSector, (int) lbCount));
                if (comparisonResult.UnmatchedBlocks().length > 0)
                {
                    result = comparisonResult.UnmatchedBlocks()[0].LBA();
                }
            }
            else
            {
                if (copyBuffer == null)
                {
                    TalvodorLogger.WriteWarning("CompareBlockWithPattern(): copyBuffer == null.   startSector = " + startSector);
                }
                else if (copyBuffer.SCSIResultWithData() == null)
                {
                    TalvodorLogger.WriteWarning("CompareBlockWithPattern(): copyBuffer.SCSIResultWithData(). == null.   startSector = " + startSector);
                }
                else
                {
                    TalvodorLogger.WriteWarning("CompareBlockWithPattern(): SCSIResult == " + copyBuffer.SCSIResultWithData().SCSIResult() + "    startSector = " + startSector);
                }
                // A failed or missing read is reported as a mismatch at the first sector so
                // callers can tell it apart from -1.
                result = startSector;
            }
        }
        finally
        {
            if (copyBuffer != null)
            {
                ATADisk.CopyBufferManager().Free(copyBuffer);
            }
            // Runs after the buffer is freed so that usage mode is released on every path,
            // including exceptions.
            disk.ClearByteBufferUsageMode();
        }
        return result;
    }

    /**
     * Hands back the fill-eraser results gathered by the current disk; no device selected throws
     * IllegalArgumentException.
     */
    public SCSIResultWithData[] FlushFillEraserResults()
    {
        ATADisk disk = (ATADisk) __CurrentDevice;
        if (disk == null)
        {
            throw new IllegalArgumentException("Current device is not identified");
        }
        SCSIResultWithData[] result = disk.FlushFillEraserResults();
        return result;
    }

    /**
     * Type and pattern go to the disk unchecked; only the lack of a selected device is rejected.
     */
    public void StartFillEraser(Long startLBA, Long endLBA, FillType type, String pattern)
    {
        ATADisk disk = (ATADisk) __CurrentDevice;
        if (disk == null)
        {
            throw new IllegalArgumentException("Current device is not identified");
        }
        disk.StartFillEraser(startLBA, endLBA, type, pattern);
    }

    /**
     * Stops the fill eraser on the current disk; callers can still collect its results with
     * FlushFillEraserResults.
     */
    public void StopFillEraser()
    {
        ATADisk disk = (ATADisk) __CurrentDevice;
        if (disk == null)
        {
            throw new IllegalArgumentException("Current device is not identified");
        }
        disk.StopFillEraser();
    }

}
