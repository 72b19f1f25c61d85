/*
 * Static utility toolkit: converts values to and from little-endian byte arrays, fills sector
 * buffers with hex patterns or LBA numbers, runs shell, sh and python commands, handles files and
 * zip archives, and finds the boot disk and extra USB partitions. The shell methods all run
 * through RunShellCommand or RunScript, which wait for the process to end and then return its
 * standard output through GetShellResult. FindBootDevice tries the /proc/mounts UUID lookup first,
 * falls back to listing /proc/fs/ext4, and caches a found name in a static field.
 * FindAdditionalUsbPartitions uses that cached name to leave the boot disk out of its results. The
 * class holds no other state.
 */
package talvodor.Common;

import dalmetix.ATAChannel;
import dalmetix.BlockOfSectors;
import dalmetix.Constants;
import dalmetix.CopyBuffer;
import dalmetix.Enums.FillType;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class Helper
{
    /**
     * Cache for FindBootDevice. It stays empty until a lookup succeeds, so a failed lookup is
     * retried on every call, while a found name is returned without running any more shell
     * commands.
     */
    private static String __BootDevice = "";

    /**
     * Name of system property listing native library directories
     */
    private static final String JAVA_LIBRARY_PATH = "java.library.path";

    /**
     * Name of ClassLoader field holding native library directories
     */
    private static final String USR_PATHS_FIELD_NAME = "usr_paths";

    /**
     * Path to bash command
     */
    private static final String BASH_COMMAND = "/bin/bash";

    /**
     * Arguments for bash command
     */
    private static final String BASH_COMMAND_OPTION = "-c";

    /**
     * Character code of '0'. Adding a digit from 0 to 9 gives its ASCII digit, for example 0x30 +
     * 7 = '7'.
     */
    private static final byte ASCII_NUMBER_OFFSET = 0x30;

    /**
     * Bootable disk identifier prefix in mounts table
     */
    private static final String DISK_UUID_PREFIX = "/dev/disk/by-uuid/";

    /**
     * Shell command for searching UUID of bootable disk
     */
    private static final String DISK_UUID_SEARCH_COMMAND =
        "cat /proc/mounts | grep " + DISK_UUID_PREFIX;

    /**
     * Directory in proc fs for searching device name of boot disk
     */
    private static final String PROC_FS_EXT4_FOLDER = "/proc/fs/ext4";

    /**
     * Shell command for searching device name of boot disk
     */
    private static final String PROC_FS_EXT4_SEARCH_COMMAND =
        "ls " + PROC_FS_EXT4_FOLDER;

    /**
     * Shell command for searching device name of boot disk by UUID of boot disk
     */
    private static final String BOOT_DEVICE_SEARCH_COMMAND =
        "ls -l " + DISK_UUID_PREFIX + "%s";

    /**
     * Shell command for searching names of additional usb drives connected to host PC
     */
    private static final String ADDITIONAL_DEVICE_SEARCH_COMMAND =
        "ls /dev | grep -Z sd.[1-9]$";

    /**
     * Path prefix for device
     */
    private static final String DEVICE_PREFIX = "/dev/";

    /**
     * Prefix of scsi device
     */
    private static final String SCSI_DEVICE_PREFIX = DEVICE_PREFIX + "sd";

    /**
     * Shell command for getting list of usb drivers
     */
    private static final String PROC_USB_SEARCH_COMMAND = "ls /proc/scsi/usb-storage";

    /**
     * Shell command for getting scsi device name from usb driver id
     */
    private static final String SCSI_DEVICE_NAME_SEARCH_COMMAND = "ls /sys/class/scsi_device/%s:0:0:0/device/block";

    /**
     * Turns a hex text pattern into bytes, two characters per byte with the first as the high
     * nibble. An odd-length pattern is doubled first so it can be paired, for example "A5F"
     * becomes "A5FA5F" and gives {0xA5, 0xFA, 0x5F}.
     */
    private static final byte[] CreatePatternByteArray(String pattern)
    {
        //if pattern length is odd, duplicate it to make length to be even
        if (pattern.length() % 2 == 1)
        {
            // Doubling keeps the whole pattern repeating. Dropping the last character or padding
            // it would change the byte sequence that repeats across the sector.
            pattern += pattern;
        }

        int patternLength = pattern.length();
        byte bHigh = 0; //high 4 bits from one symbol from pattern
        byte[] patternBytes = new byte[patternLength / 2]; //array of pattern bytes
        // Even indices only save a shifted high nibble. Odd indices combine it with their own
        // nibble, so the loop writes patternBytes[i / 2] once per pair.
        for (int i = 0; i < patternLength; i++)
        {
            char symbol = pattern.charAt(i);

            //get 4 bits of symbol and copy it to low 4 bits of b
            byte b = (byte)Character.digit(symbol, 16);

            //if i is odd - store high and low 4 bits in one byte in patternBytes
            if (i % 2 == 1)
            {
                //byte with two 4 bits - high and low
                patternBytes[i / 2] = (byte)(bHigh | b);
            }
            else
            {
                //save low half of b in high half of bHigh
                bHigh = (byte)(b * 16);
            }
        }

        return patternBytes;
    }

    private Helper()
    {
    }

    /**
     * Writes each sector's LBA as ASCII decimal digits at that sector's start. For example LBA
     * 100, LBCount 2 and 512 bytes per sector give "100" at offset 0 and "101" at offset 512.
     * Bytes after the digits are not touched, so they keep whatever the array held before.
     */
    private static void FillByteDataWithLBANumber(byte[] byteData, long LBA, long LBCount, int bytesPerLB)
    {
        //write LBA number as text at the start of every sector
        for (int i = 0; i < LBCount; i++)
        {
            int sectorOffset = bytesPerLB * i;
            // Each sector's number is the start LBA plus its index in the block, so numbers rise
            // by one from sector to sector.
            Long currentLBA = new Long(LBA + i);

            //generate byte array from LBA number
            String stringLBA = currentLBA.toString();
            // The deprecated String.getBytes(int, int, byte[], int) keeps only the low eight bits
            // of each char. That is exact for the ASCII digits written here.
            stringLBA.getBytes(0, stringLBA.length(), byteData, sectorOffset);

            sectorOffset++;
        }
    }

    /**
     * ByteBuffer form of the LBA writer. It uses absolute put(index, byte) calls, so the buffer's
     * position and limit stay as they were, and each sector gets its LBA digits at bytesPerLB * i.
     */
    private static void FillByteDataWithLBANumber(ByteBuffer byteBuffer, long LBA, long LBCount, int bytesPerLB)
    {
        //write LBA number as text at the start of every sector
        for (int i = 0; i < LBCount; i++)
        {
            int sectorOffset = bytesPerLB * i;
            Long currentLBA = new Long(LBA + i);

            //generate byte array from LBA number
            String stringLBA = currentLBA.toString();
            for (int j = 0; j < stringLBA.length(); j++)
            {
                byte byteChar = (byte)stringLBA.charAt(j);
                byteBuffer.put(sectorOffset + j, byteChar);
            }

            sectorOffset++;
        }
    }

    /**
     * First boot-disk lookup. It finds the /proc/mounts line for a /dev/disk/by-uuid/ device,
     * takes the UUID, then lists that symlink so the output ends with a path to the real device,
     * such as "... -> ../../sda1". It returns "" when either command gives no output.
     */
    private static String FindBootDeviceWhenLoadingGrub()
    {
        //search for line with boot UUID
        String diskUuidSearchResult = RunShellCommand(DISK_UUID_SEARCH_COMMAND);
        if (diskUuidSearchResult.isEmpty())
        {
            return "";
        }

        //extract UUID only
        String uuid = diskUuidSearchResult.replace(DISK_UUID_PREFIX, "").split(" ")[0];

        //get device name from UUID
        String bootDeviceSearchResult =
            RunShellCommand(String.format(BOOT_DEVICE_SEARCH_COMMAND, uuid));
        if (bootDeviceSearchResult.isEmpty())
        {
            return "";
        }

        //done
        return bootDeviceSearchResult;
    }

    /**
     * Fallback boot-disk lookup. It lists /proc/fs/ext4, whose entries are named after mounted
     * ext4 devices, such as "sda1". It returns "" without running a shell when that directory is
     * absent.
     */
    private static String FindBootDeviceWhenLoadingLilo()
    {
        File file = new File(PROC_FS_EXT4_FOLDER);
        if (!(file.exists() && file.isDirectory()))
        {
            return "";
        }
        String result = RunShellCommand(PROC_FS_EXT4_SEARCH_COMMAND);
        return result;
    }

    /**
     * Reads the whole standard output of a finished process, one line at a time, and adds
     * CommonConstants.NEW_LINE after every line, empty lines included. Any non-empty output
     * therefore ends with a separator. Standard error is not read.
     */
    private static final String GetShellResult(Process p)
        throws IOException
    {
        //create new StringBuilder - it will hold result of command execution
        InputStreamReader reader = new InputStreamReader(p.getInputStream());
        BufferedReader bufferedReader = new BufferedReader(reader);
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = bufferedReader.readLine()) != null)
        {
            //if line readed is empty - replace line with new line
            if (line.equals(""))
            {
                sb.append(CommonConstants.NEW_LINE);
            }
            //line contains text - add it with new line to result string
            else
            {
                sb.append(line).append(CommonConstants.NEW_LINE);
            }
        }
        //assign StringBuilder content to string
        String result = sb.toString();
        // The buffered reader is closed before the reader it wraps, and both are closed only after
        // the stream has been read to its end.
        bufferedReader.close();
        reader.close();
        return result;
    }

    /**
     * Runs script in named interpreter and gets result of its execution.
     * @param runner Path to script interpretor.
     * @param command Command to be executed.
     * @return Result of script execution.
     */
    private static final String RunScript(String runner, String command)
    {
        if ((command == null) || (command.length() == 0))
        {
            throw new IllegalArgumentException("command");
        }

        String result = "";
        Process p;
        try
        {
            p = Runtime.getRuntime().exec(runner + " " + command);
            try
            {
                //pause this thread while command execution is not yet finished
                //(procees p is not terminated)
                p.waitFor();
            }
            catch (InterruptedException ex)
            {
                TalvodorLogger.WriteError("Helper.RunScript: " + command + " - " + ex.toString());
            }

            //invoke GetShellResult method to get output text of process p
            result = GetShellResult(p);
        }
        catch (IOException ex)
        {
            // Any IOException from starting the process or reading its output is logged, and the
            // method returns "" instead of throwing.
            TalvodorLogger.WriteCritical("Running of " + command + " was unsuccessful: " + ex.toString());
        }

        return result;
    }

    /**
     * Copies array items into a new ArrayList in the same order. A null array is rejected, and an
     * empty array gives an empty list.
     */
    public static final <T> ArrayList<T> ConvertToList(T[] objects)
    {
        if (objects == null)
        {
            throw new IllegalArgumentException("objects");
        }
        ArrayList<T> list = new ArrayList<T>();
        for (T obj : objects)
        {
            list.add(obj);
        }
        return list;
    }

    public static final <T> T[] ConvertToArray(ArrayList<T> objects, Class<T> type)
    {
        if (objects == null)
        {
            throw new IllegalArgumentException("objects");
        }
        // Java cannot create a generic T[] directly, so Array.newInstance uses the passed class to
        // build an array of the right runtime type before it is filled in list order.
        T[] result = (T[])Array.newInstance(type, objects.size());
        for (int i = 0; i < objects.size(); i++)
        {
            result[i] = objects.get(i);
        }
        return result;
    }

    /**
     * Packs an int into four little-endian bytes, for example 0x12345678 gives {0x78, 0x56, 0x34,
     * 0x12}. ConvertToInt reverses it.
     */
    public static final byte[] ConvertToBytes(int integer)
    {
        byte[] result = new byte[4];
        Helper.ConvertToBytes(integer, result);
        return result;
    }

    /**
     * Writes into an array the caller supplies. The array needs at least four elements, and any
     * elements after index 3 are left as they are.
     */
    public static void ConvertToBytes(int value, byte[] result)
    {
        result[3] = (byte)((value >> 24) & 0xFF);
        result[2] = (byte)((value >> 16) & 0xFF);
        result[1] = (byte)((value >> 8) & 0xFF);
        result[0] = (byte)(value & 0xFF);
    }

    /**
     * Little-endian form of a short, for example 0x1234 gives {0x34, 0x12}. The array form of
     * ConvertToShort reverses it.
     */
    public static final byte[] ConvertToBytes(short value)
    {
        byte[] result = new byte[2];
        result[1] = (byte)((value >> 8) & 0xFF);
        result[0] = (byte)(value & 0xFF);
        return result;
    }

    /**
     * Little-endian eight-byte form of a long, low byte first. ConvertToLong reverses it when
     * given all eight bytes.
     */
    public static final byte[] ConvertToBytes(long value)
    {
        byte[] result = new byte[8];
        result[7] = (byte)((value >> 56) & 0xFF);
        result[6] = (byte)((value >> 48) & 0xFF);
        result[5] = (byte)((value >> 40) & 0xFF);
        result[4] = (byte)((value >> 32) & 0xFF);
        result[3] = (byte)((value >> 24) & 0xFF);
        result[2] = (byte)((value >> 16) & 0xFF);
        result[1] = (byte)((value >> 8) & 0xFF);
        result[0] = (byte)(value & 0xFF);
        return result;
    }

    /**
     * Stores the IEEE 754 bit pattern of the double through the long conversion, so
     * ConvertToDouble on the eight bytes gives the same value back.
     */
    public static final byte[] ConvertToBytes(double value)
    {
        long longValue = Double.doubleToLongBits(value);
        byte[] result = ConvertToBytes(longValue);
        return result;
    }

    /**
     * Stores the IEEE 754 bit pattern of the float through the int conversion, so ConvertToFloat
     * gives the same value back.
     */
    public static final byte[] ConvertToBytes(float value)
    {
        int intValue = Float.floatToIntBits(value);
        byte[] result = ConvertToBytes(intValue);
        return result;
    }

    /**
     * Keeps only the low eight bits of the char, so a one-byte result matches ConvertToChar only
     * for chars up to 0xFF.
     */
    public static final byte[] ConvertToBytes(char value)
    {
        byte[] result =
        {
            (byte)value
        };
        return result;
    }

    /**
     * Unboxes each Byte into a new primitive array. A null item in the list throws
     * NullPointerException at byteValue().
     */
    public static final byte[] ConvertToBytes(ArrayList<Byte> list)
    {
        if (list == null)
        {
            throw new IllegalArgumentException("list");
        }
        byte[] result = new byte[list.size()];
        for (int i = 0; i < list.size(); i++)
        {
            Byte b = list.get(i);
            result[i] = b.byteValue();
        }
        return result;
    }

    /**
     * Narrows every int to its low eight bits, for example 0x1FF becomes (byte)0xFF, which is -1.
     */
    public static final byte[] ConvertToBytes(int[] intArray)
    {
        if (intArray == null)
        {
            throw new IllegalArgumentException("intArray");
        }
        byte[] result = new byte[intArray.length];
        for (int i = 0; i < intArray.length; i++)
        {
            result[i] = (byte)intArray[i];
        }
        return result;
    }

    /**
     * Reads only the first byte. An empty array throws ArrayIndexOutOfBoundsException, and a
     * negative byte sign-extends, so (byte)0x80 gives char 0xFF80.
     */
    public static final char ConvertToChar(byte[] bytes)
    {
        if (bytes == null)
        {
            throw new IllegalArgumentException("bytes");
        }
        char result = (char)bytes[0];
        return result;
    }

    /**
     * Reads the int as unsigned 32 bits by masking into a long, for example -1 gives 4294967295.
     */
    public static final long ToUInt(int value)
    {
        return value & 0xFFFFFFFFL;
    }

    /**
     * Reads the byte as unsigned, 0 to 255, so it can be shifted and ORed without sign-extension
     * filling the upper bits.
     */
    public static final int ToUByte(byte value)
    {
        return value & 0xFF;
    }

    /**
     * Little-endian decode of the first three or four bytes. The array needs at least three
     * elements, and byte 3 is used only when present, so {0x78, 0x56, 0x34} gives 0x345678.
     */
    public static final int ConvertToInt(byte[] bytes)
    {
        if (bytes == null)
        {
            throw new IllegalArgumentException("bytes");
        }
        int result = 0;
        if (bytes.length > 3)
        {
            result = (ToUByte(bytes[3]) << 24);
        }
        result |= (ToUByte(bytes[2]) << 16);
        result |= (ToUByte(bytes[1]) << 8);
        result |= ToUByte((bytes[0]));
        return result;
    }

    /**
     * Reverses ConvertToBytes(double). Through ConvertToLong it needs at least five bytes, and an
     * exact round trip needs all eight.
     */
    public static final double ConvertToDouble(byte[] bytes)
    {
        if (bytes == null)
        {
            throw new IllegalArgumentException("bytes");
        }
        long longValue = ConvertToLong(bytes);
        double result = Double.longBitsToDouble(longValue);
        return result;
    }

    /**
     * Reverses ConvertToBytes(float) by decoding four little-endian bytes into the float's bit
     * pattern.
     */
    public static float ConvertToFloat(byte[] bytes)
    {
        if (bytes == null)
        {
            throw new IllegalArgumentException("bytes");
        }
        int intValue = ConvertToInt(bytes);
        float result = Float.intBitsToFloat(intValue);
        return result;
    }

    /**
     * Little-endian decode into a long. Bytes 0 to 4 must exist, and bytes 5, 6 and 7 are added
     * only when the array is long enough, so a five-byte array fills the low 40 bits.
     */
    public static long ConvertToLong(byte[] bytes)
    {
        if (bytes == null)
        {
            throw new IllegalArgumentException("bytes");
        }
        long result = 0;
        if (bytes.length > 7)
        {
            // The cast to long comes before the shift. Shifting an int by 56 would use only the
            // low five bits of the count and give a wrong value.
            result = (long)ToUByte(bytes[7]) << 56;
        }
        if (bytes.length > 6)
        {
            long temp = (long)ToUByte(bytes[6]) << 48;
            result |= temp;
        }
        if (bytes.length > 5)
        {
            long temp = (long)ToUByte(bytes[5]) << 40;
            result |= temp;
        }
        result |= (long)ToUByte(bytes[4]) << 32;
        result |= (long)ToUByte(bytes[3]) << 24;
        result |= (long)ToUByte(bytes[2]) << 16;
        result |= (long)ToUByte(bytes[1]) << 8;
        result |= (long)ToUByte(bytes[0]);
        return result;
    }

    /**
     * Big-endian pair, high byte first, which is the opposite order to the array form below. For
     * example (0x12, 0x34) gives 0x1234.
     */
    public static final short ConvertToShort(byte byteHigh, byte byteLow)
    {
        short result = (short)(ToUByte(byteHigh) << 8);
        result |= (short)(ToUByte(byteLow));
        return result;
    }

    /**
     * Little-endian decode of bytes 0 and 1, the inverse of ConvertToBytes(short).
     */
    public static final short ConvertToShort(byte[] bytes)
    {
        if (bytes == null)
        {
            throw new IllegalArgumentException("bytes");
        }
        short result = (short)(ToUByte(bytes[1]) << 8);
        result |= (short)(ToUByte(bytes[0]));
        return result;
    }

    /**
     * Copies capacity bytes starting at the buffer's current position. The buffer must be at
     * position 0 with its limit at capacity, or get throws BufferUnderflowException. Afterwards
     * the position is left at the end.
     */
    public static final byte[] GetBytesFromByteBuffer(ByteBuffer byteBuffer)
    {
        if (byteBuffer == null)
        {
            throw new IllegalArgumentException("jniResult");
        }
        byte[] result = new byte[byteBuffer.capacity()];
        byteBuffer.get(result, 0, result.length);
        return result;
    }

    /**
     * Rewinds to position 0 and copies targetArray.length bytes, so only the first part of the
     * buffer is taken when the array is shorter. The position is left just after the copied bytes.
     */
    public static final void GetBytesFromByteBuffer(ByteBuffer sourceByteBuffer, byte[] targetArray)
    {
        if (targetArray == null)
        {
            throw new IllegalArgumentException("targetArray");
        }
        if (sourceByteBuffer == null)
        {
            throw new IllegalArgumentException("jniResult");
        }
        if (targetArray.length > sourceByteBuffer.capacity())
        {
            throw new IllegalArgumentException("targetArray.length > sourceByteBuffer.capacity()");
        }
        sourceByteBuffer.position(0);
        sourceByteBuffer.get(targetArray, 0, targetArray.length);
    }

    /**
     * Checks only that dataSize fits the buffer's capacity, then leaves the copy to byteList.Add.
     */
    public static final void GetBytesFromByteBuffer(ByteBuffer sourceByteBuffer, ByteArrayList byteList, int dataSize)
    {
        if (byteList == null)
        {
            throw new IllegalArgumentException("byteList");
        }
        if (sourceByteBuffer == null)
        {
            throw new IllegalArgumentException("jniResult");
        }
        if (dataSize > sourceByteBuffer.capacity())
        {
            throw new IllegalArgumentException("dataSize > sourceByteBuffer.capacity()");
        }
        byteList.Add(sourceByteBuffer, dataSize);
    }

    /**
     * Builds one sector by repeating the pattern bytes, cutting the last copy short where it would
     * pass the sector end, then writes that sector LBCount times at sector-aligned positions. For
     * example a 3-byte pattern in a 512-byte sector gives 170 full copies plus 2 bytes.
     */
    public static final void FillByteDataWithPattern(ByteBuffer byteBuffer, String pattern, long LBCount, int bytesPerLB)
    {
        if (byteBuffer == null)
        {
            throw new IllegalArgumentException("byteBuffer");
        }
        //generate byte array from pattern
        byte[] patternBytes = CreatePatternByteArray(pattern);

        byte[] patternSector = new byte[bytesPerLB];

        int patternBytesLength = patternBytes.length;
        int firstSectorIndex;

        for (firstSectorIndex = 0; firstSectorIndex < bytesPerLB; firstSectorIndex += patternBytesLength)
        {
            //copy whole pattern by default
            int length = patternBytesLength;

            //if pattern index sum is more than sector length - copy only remained bytes
            if (firstSectorIndex + length > bytesPerLB)
            {
                // With firstSectorIndex 510 and a 3-byte pattern, length becomes 512 - 510 = 2, so
                // arraycopy never writes past the sector.
                length = bytesPerLB - firstSectorIndex;
            }

            System.arraycopy(patternBytes, 0, patternSector, firstSectorIndex, length);
        }

        //copy pattern sector into every sector of the buffer
        for (int sectorIndex = 0; sectorIndex < LBCount; sectorIndex++)
        {
            // Each sector's position is set before the put, so the block is written whatever
            // position the buffer had on entry. The buffer must hold at least LBCount * bytesPerLB
            // bytes, and the position ends just after the last sector.
            byteBuffer.position(sectorIndex * bytesPerLB);
            byteBuffer.put(patternSector, 0, bytesPerLB);
        }
    }

    /**
     * Array form. It fills sector 0 of byteData in place with the repeated pattern, then copies
     * that sector into each later sector, up to LBCount * bytesPerLB bytes.
     */
    public static final void FillByteDataWithPattern(byte[] byteData, String pattern, long LBCount, int bytesPerLB)
    {
        if (byteData == null)
        {
            throw new IllegalArgumentException("byteData");
        }
        //generate byte array from pattern
        byte[] patternBytes = CreatePatternByteArray(pattern);

        //fill first sector with pattern
        int firstSectorIndex;
        int patternBytesLength = patternBytes.length;
        for (firstSectorIndex = 0; firstSectorIndex < bytesPerLB; firstSectorIndex += patternBytesLength)
        {
            //copy whole pattern by default
            int length = patternBytesLength;

            //if pattern index sum is more than sector length - copy only remained bytes
            if (firstSectorIndex + length > bytesPerLB)
            {
                length = bytesPerLB - firstSectorIndex;
            }

            System.arraycopy(patternBytes, 0, byteData, firstSectorIndex, length);
        }

        // The byte count is computed as a long, so the product does not overflow int arithmetic,
        // although the loop offset below is an int.
        long byteCount = LBCount * bytesPerLB;

        //copy first sector into the following ones
        for (int sectorOffset = bytesPerLB; sectorOffset < byteCount; sectorOffset += bytesPerLB)
        {
            // Each copy reads from sector 0, which is already complete, so the source and target
            // ranges never overlap.
            System.arraycopy(byteData, 0, byteData, sectorOffset, bytesPerLB);
        }
    }

    /**
     * Adds a directory to the JVM's native library search path by reflection. It replaces
     * ClassLoader's static usr_paths array with a copy that has one more item, and appends the
     * directory to java.library.path. A path already in the array returns early, so repeat calls
     * do not add it twice.
     */
    public static void AddLibraryDirectory(String libraryPath)
        throws IOException
    {
        if (libraryPath == null || libraryPath.isEmpty())
        {
            throw new IllegalArgumentException("libraryPath");
        }
        try
        {
            Field field = ClassLoader.class.getDeclaredField(USR_PATHS_FIELD_NAME);
            field.setAccessible(true);
            // usr_paths is static, so get and set take null as the instance.
            String[] paths = (String[])field.get(null);
            for (int i = 0; i < paths.length; i++)
            {
                if (libraryPath.equals(paths[i]))
                {
                    return;
                }
            }
            String[] tmp = new String[paths.length + 1];
            System.arraycopy(paths, 0, tmp, 0, paths.length);
            tmp[paths.length] = libraryPath;
            field.set(null, tmp);
            // The system property is updated as well, so code that reads java.library.path sees
            // the same list as the field the class loader uses.
            System.setProperty(JAVA_LIBRARY_PATH,
                System.getProperty(JAVA_LIBRARY_PATH) + File.pathSeparator + libraryPath);
        }
        catch (IllegalAccessException e)
        {
            throw new IOException("Failed to get permissions to set library path");
        }
        catch (NoSuchFieldException e)
        {
            throw new IOException("Failed to get field handle to set library path");
        }
    }

    /**
     * Runs shell script and gets its result.
     * @param command Shell script to be executed.
     * @return Result of script execution.
     */
    public static String RunShellCommand(String command)
    {
        if ((command == null) || (command.length() == 0))
        {
            throw new IllegalArgumentException("command");
        }

        String result = "";
        Process p;
        try
        {
            //we should specify shell interpretor yet
            //to set redirections and other shell logic for command
            p = Runtime.getRuntime().exec(new String[]
                    {
                        BASH_COMMAND, BASH_COMMAND_OPTION, command
                    });
            try
            {
                //pause this thread while command execution is not yet finished(procees p is not terminated)
                p.waitFor();
            }
            catch (InterruptedException ex)
            {
                TalvodorLogger.WriteError("Helper.RunShellCommand: " + command + " - " + ex.toString());
            }

            //invoke GetShellResult method to get output text of process p
            result = GetShellResult(p);
        }
        catch (IOException ex)
        {
            TalvodorLogger.WriteCritical("Running of " + command + " was unsuccessful: " + ex.toString());
        }

        // The result is "" when the process could not be started or read, and the same as for a
        // command with no output, so callers cannot tell the two apart.
        return result;
    }

    /**
     * Runs sh script and gets its result.
     * @param command Sh script to be executed.
     * @return Result of script execution.
     */
    public static String RunShScript(String command)
    {
        return RunScript("/bin/sh", command);
    }

    /**
     * Runs python script and gets its result.
     * @param command Python script to be executed.
     * @return Result of script execution.
     */
    public static String RunPythonScript(String command)
    {
        return RunScript("/usr/bin/python", command);
    }

    /**
     * Deletes everything inside the directory, depth first, and keeps the directory itself.
     * Subdirectories are emptied before they are deleted, because File.delete does not remove a
     * directory that still has entries. A path that is not a readable directory makes listFiles
     * return null, and the method then does nothing.
     */
    public static void EmptyDirectory(String directoryName)
    {
        File directory = new File(directoryName);
        File[] files = directory.listFiles();

        if (files == null)
        {
            return;
        }

        for (File file : files)
        {
            if (file.isDirectory())
            {
                EmptyDirectory(file.getAbsolutePath());
            }
            // The boolean from delete is ignored, so a file that cannot be removed stays in place
            // without an error.
            file.delete();
        }
    }

    public static void ThreadSleep(long ms)
    {
        ThreadSleep(ms, 0);
    }

    /**
     * An interrupt ends the sleep early. It is logged and not rethrown, so callers carry on as if
     * the full time had passed.
     */
    public static void ThreadSleep(long ms, int nanoSecs)
    {
        try
        {
            Thread.sleep(ms, nanoSecs);
        }
        catch (InterruptedException ex)
        {
            TalvodorLogger.WriteError(ex);
        }
    }

    /**
     * Lower-case hex, two characters per byte. A byte under 0x10 gets a leading zero, so {0x0A,
     * (byte)0xFF} gives "0aff".
     */
    public static String ConvertBytesToHexString(byte[] bytes)
    {
        if (bytes == null)
        {
            throw new IllegalArgumentException("bytes");
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++)
        {
            int unsignedByte = ToUByte(bytes[i]);
            if (unsignedByte < 0x10)
            {
                sb.append("0");
            }
            sb.append(Integer.toHexString(unsignedByte));
        }
        return sb.toString();
    }

    /**
     * Returns the decimal digits of a non-negative value as ASCII bytes, for example 305 gives
     * {'3', '0', '5'}, sized by CalculateNumberCount.
     */
    public static byte[] ConvertLongToStringBytes(long value)
    {
        byte[] result = new byte[CalculateNumberCount(value)];
        ConvertLongToStringBytes(value, result);
        return result;
    }

    /**
     * Fills the digits from the last index backwards by taking value % 10 and then dividing by 10,
     * so the most significant digit lands at index 0. The array needs at least
     * CalculateNumberCount(value) elements, and any later elements are untouched.
     */
    public static void ConvertLongToStringBytes(long value, byte[] result)
    {
        if (result == null)
        {
            throw new IllegalArgumentException("result");
        }
        int bytesCount = CalculateNumberCount(value);

        for (int i = bytesCount - 1; i >= 0; i--)
        {
            result[i] = (byte)(ASCII_NUMBER_OFFSET + (value % 10));
            value /= 10;
        }
    }

    /**
     * Counts the decimal digits of a non-negative value. Zero gives 1, values below 10^12 are
     * matched by range checks, and larger values fall through to a loop that divides by 10, for
     * example 1234567890123 takes 13 passes. A negative value matches no range and fails the loop
     * test, so it gives 0.
     */
    public static int CalculateNumberCount(long value)
    {
        //fast calcualtion without loops and dividings (optimization)
        if (value >= 0 && value < 10)
        {
            return 1;
        }
        if (value > 9 && value < 100)
        {
            return 2;
        }
        if (value > 99 && value < 1000)
        {
            return 3;
        }
        if (value > 999 && value < 10000)
        {
            return 4;
        }
        if (value > 9999 && value < 100000)
        {
            return 5;
        }
        if (value > 99999 && value < 1000000)
        {
            return 6;
        }
        if (value > 999999 && value < 10000000)
        {
            return 7;
        }
        if (value > 9999999 && value < 100000000)
        {
            return 8;
        }
        if (value > 99999999 && value < 1000000000)
        {
            return 9;
        }
        if (value > 999999999 && value < 10000000000L)
        {
            return 10;
        }
        if (value > 9999999999L && value < 100000000000L)
        {
            return 11;
        }
        if (value > 99999999999L && value < 1000000000000L)
        {
            return 12;
        }

        //slow calculation with loop and dividings
        int result = 0;
        while (value > 0)
        {
            value /= 10;
            result++;
        }
        return result;
    }

    /**
     * Swaps each adjacent byte pair in place with the three-step XOR swap, for example {1, 2, 3,
     * 4, 5} becomes {2, 1, 4, 3, 5}. A trailing odd byte is left where it is.
     */
    public static void SwapWordBytes(byte[] bytes)
    {
        for (int i = 0; i < bytes.length; i += 2)
        {
            // The XOR swap is only correct for two different elements, and this guard keeps i + 1
            // inside the array.
            if (i + 1 < bytes.length)
            {
                bytes[i] ^= bytes[i + 1];
                bytes[i + 1] ^= bytes[i];
                bytes[i] ^= bytes[i + 1];
            }
        }
    }

    /**
     * byteList.Size() is called before the null check in the three-argument overload, so a null
     * list throws NullPointerException here rather than IllegalArgumentException.
     */
    public static void DumpToConsole(String prefix, ByteArrayList byteList)
    {
        DumpToConsole(prefix, byteList, byteList.Size());
    }

    /**
     * Logs the prefix followed by at most size items, separated by spaces, then a second line with
     * the list's full size. A size larger than the list is limited by the second loop condition.
     */
    public static void DumpToConsole(String prefix, ByteArrayList byteList, int size)
    {
        if (byteList == null)
        {
            throw new IllegalArgumentException("byteList");
        }
        StringBuilder s = new StringBuilder(prefix);
        for (int i = 0; i < size && i < byteList.Size(); i++)
        {
            s.append(byteList.Get(i)).append(" ");
        }
        TalvodorLogger.WriteToConsole(s.toString());
        TalvodorLogger.WriteToConsole("size = " + new Integer(byteList.Size()).toString());
    }

    public static void DumpToConsole(String prefix, byte[] byteList)
    {
        DumpToConsole(prefix, byteList, byteList.length);
    }

    /**
     * Bytes are printed as signed decimals, so 0xFF shows as -1.
     */
    public static void DumpToConsole(String prefix, byte[] byteList, int size)
    {
        if (byteList == null)
        {
            throw new IllegalArgumentException("byteList");
        }
        StringBuilder s = new StringBuilder(prefix);
        for (int i = 0; i < size && i < byteList.length; i++)
        {
            s.append(byteList[i]).append(" ");
        }
        TalvodorLogger.WriteToConsole(s.toString());
        TalvodorLogger.WriteToConsole("size = " + new Integer(byteList.length).toString());
    }

    /**
     * The argument is appended with no separator, so it must begin with one, for example
     * "/version.txt", to name a file inside the Temp directory. A missing file is logged as an
     * error and gives false.
     */
    public static final boolean CheckIfVersionFileExists(String versionFile)
    {
        String versionFileName = "/dev/shm/Talvodor/Temp" + versionFile;

        boolean result = true;

        if (!(new File(versionFileName).exists()))
        {
            TalvodorLogger.WriteError("Version file does not exist - " + versionFileName);
            result = false;
        }

        return result;
    }

    /**
     * Clears the Temp directory, then extracts every entry of the in-memory zip into it. Each
     * entry's canonical path must be the Temp directory or lie under it, otherwise extraction
     * stops with an IOException, so a name such as "../x" is rejected. Files already written
     * before that point stay on disk.
     */
    public static final void UnzipAndCopyFirmware(byte[] fileBytes)
        throws IOException
    {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(fileBytes);
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        try
        {
            Helper.EmptyDirectory("/dev/shm/Talvodor/Temp");
            String basePath = new File("/dev/shm/Talvodor/Temp").getCanonicalPath();
            ZipEntry ze = null;

            while ((ze = zipInputStream.getNextEntry()) != null)
            {
                String outputFileName = "/dev/shm/Talvodor/Temp/" + ze.getName();

                String outputPath = new File(outputFileName).getCanonicalPath();
                // Checking against basePath plus a separator stops a sibling directory whose name
                // only starts with "Temp" from passing the startsWith test.
                if (!outputPath.equals(basePath) && !outputPath.startsWith(basePath + File.separator))
                {
                    throw new IOException("Zip entry is outside of target directory: " + ze.getName());
                }

                if (ze.isDirectory())
                {
                    File directory = new File(outputFileName);
                    // mkdir makes only the last level, so the entry's parent directories must
                    // already exist or have come earlier in the archive.
                    directory.mkdir();
                }
                else
                {
                    FileOutputStream fileOutputStream = new FileOutputStream(outputFileName);
                    try
                    {
                        byte[] buffer = new byte[8192];
                        int readed;
                        // Copies the current entry in 8 KB chunks until read returns a value of 0
                        // or less, which happens at the end of that entry.
                        while ((readed = zipInputStream.read(buffer)) > 0)
                        {
                            fileOutputStream.write(buffer, 0, readed);
                        }
                    }
                    finally
                    {
                        fileOutputStream.close();
                        // closeEntry runs even when writing fails, and the file stream is closed
                        // before it.
                        zipInputStream.closeEntry();
                    }
                }
            }
        }
        finally
        {
            zipInputStream.close();
            inputStream.close();
        }
    }

    /**
     * Extracts file from zip archive and returns it as string.
     */
    public static String GetFileTextFromZipArchive(File zipFile, String targetFile)
        throws IOException
    {
        if ((targetFile == null) || (targetFile.length() == 0))
        {
            throw new IllegalArgumentException("targetFile");
        }
        if (zipFile == null)
        {
            throw new IllegalArgumentException("zipFile");
        }
        if (!zipFile.exists())
        {
            throw new IllegalArgumentException("!zipFile.exists()");
        }

        String result = null;

        FileInputStream fileStream = null;
        // The byte array is sized from File.length, cast to int, so the whole archive must fit in
        // one Java array.
        byte[] fileBytes = new byte[(int)zipFile.length()];
        try
        {
            fileStream = new FileInputStream(zipFile);
            fileStream.read(fileBytes);
        }
        finally
        {
            if (fileStream != null)
            {
                fileStream.close();
            }
        }
        ByteArrayInputStream inputStream = new ByteArrayInputStream(fileBytes);
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        try
        {
            ZipEntry ze = null;
            while ((ze = zipInputStream.getNextEntry()) != null)
            {
                if (ze.getName().equals(targetFile))
                {
                    byte[] targetFileBytes = new byte[(int)ze.getSize()];
                    try
                    {
                        zipInputStream.read(targetFileBytes);

                        result = new String(targetFileBytes);
                    }
                    finally
                    {
                        zipInputStream.closeEntry();
                    }
                }
            }
        }
        finally
        {
            zipInputStream.close();
            inputStream.close();
        }

        return result;
    }

    /**
     * Polls every 100 ms until the file exists. It returns quietly when the channel reports abort,
     * and throws TalvodorTimeoutException once the counted time passes 15000 ms, which is after
     * 151 sleeps. The counter adds only the sleep time, so slow checks make the real wait longer.
     */
    public static void WaitForFileToAppear(String filePath, ATAChannel channel)
        throws TalvodorTimeoutException
    {
        if (channel == null)
        {
            throw new IllegalArgumentException("channel");
        }
        if ((filePath == null) || (filePath.length() == 0))
        {
            throw new IllegalArgumentException("filePath");
        }
        final int timeOut = 15000;
        int currentTime = 0;
        // A new File object is made on each pass, and exists() checks the file system again each
        // time, so a file that appears between checks is seen on the next one.
        while (!new File(filePath).exists())
        {
            //wait 100 miliseconds
            currentTime += 100;
            Helper.ThreadSleep(100);
            //exit loop if channel has been aborted
            if (channel.IsAborted())
            {
                break;
            }
            //throw exception if timeout has reached and file does not appear
            if (currentTime > timeOut)
            {
                throw new TalvodorTimeoutException("File creation timeout - " + filePath);
            }
        }
    }

    /**
     * Same polling as WaitForFileToAppear but for removal, with a 30000 ms limit. On timeout it
     * throws UnsupportedOperationException, and an aborted channel ends the wait without an error.
     */
    public static void WaitForFileToDisappear(String filePath, ATAChannel channel)
    {
        if ((filePath == null) || (filePath.length() == 0))
        {
            throw new IllegalArgumentException("filePath");
        }
        if (channel == null)
        {
            throw new IllegalArgumentException("channel");
        }
        final int timeOut = 30000;
        int currentTime = 0;
        while (new File(filePath).exists())
        {
            //wait 100 miliseconds
            currentTime += 100;
            Helper.ThreadSleep(100);
            //exit loop if channel has been aborted
            if (channel.IsAborted())
            {
                break;
            }
            //throw exception if timeout has reached and file still exists
            if (currentTime > timeOut)
            {
                throw new UnsupportedOperationException("File erasing timeout - " + filePath);
            }
        }
    }

    /**
     * Writes every line followed by CR LF. The file is created first when it is missing, and
     * FileWriter then replaces any earlier contents instead of appending.
     */
    public static void SaveLinesToFile(String[] lines, File file)
        throws IOException
    {
        if (lines == null)
        {
            throw new IllegalArgumentException("lines");
        }
        if (file == null)
        {
            throw new IllegalArgumentException("file");
        }
        if (!file.exists())
        {
            boolean result = file.createNewFile();
            if (!result)
            {
                throw new IOException("File '" + file.getAbsolutePath() + "' cannot be created");
            }
        }

        FileWriter writer = null;
        try
        {
            writer = new FileWriter(file);
            for (String line : lines)
            {
                // A null item in the array is written as the text "null" by the string
                // concatenation.
                writer.write(line + "\r\n");
            }
        }
        finally
        {
            // Flush and close run even when a write fails. The writer is null only if opening the
            // file threw.
            if (writer != null)
            {
                writer.flush();
                writer.close();
            }
        }
    }

    /**
     * Reads the file with the platform default charset. readLine removes each line ending, whether
     * LF, CR or CR LF, so files written by SaveLinesToFile load back to the same lines.
     */
    public static String[] LoadLinesFromFile(File file)
        throws IOException
    {
        if (file == null)
        {
            throw new IllegalArgumentException("file");
        }
        if (!file.exists())
        {
            throw new IOException("File '" + file.getAbsolutePath() + "' does not exist");
        }
        FileInputStream stream = new FileInputStream(file);
        InputStreamReader streamReader = new InputStreamReader(stream);
        BufferedReader reader = new BufferedReader(streamReader);
        ArrayList<String> result = new ArrayList<String>();
        try
        {
            String line = reader.readLine();
            while (line != null)
            {
                result.add(line);
                line = reader.readLine();
            }
        }
        finally
        {
            // The readers and the stream are closed in the finally block, so they are released
            // even when reading throws.
            reader.close();
            streamReader.close();
            stream.close();
        }

        return Helper.ConvertToArray(result, String.class);
    }

    /**
     * Returns the boot disk name without its partition number, for example "sda" from "../../sda1"
     * in the GRUB path or from "sda1" in the fallback. A found name is cached, and "" is returned
     * and logged when both methods fail.
     */
    public static String FindBootDevice()
    {
        //check in cache
        if (!__BootDevice.isEmpty())
        {
            return __BootDevice;
        }

        String bootDeviceSearchResult = FindBootDeviceWhenLoadingGrub();

        // For GRUB output the device name follows the last '/', so scanning starts after it.
        // Without a '/', the fallback path is used and index is reset to -1 so scanning starts at
        // 0.
        int index = bootDeviceSearchResult.lastIndexOf("/");

        //if no last index of / - try lilo method
        if ((index < 0) || (bootDeviceSearchResult == null) || (bootDeviceSearchResult.isEmpty()))
        {
            bootDeviceSearchResult = FindBootDeviceWhenLoadingLilo();
            index = -1;
        }

        if ((bootDeviceSearchResult == null) || (bootDeviceSearchResult.isEmpty()))
        {
            TalvodorLogger.WriteCritical("Boot device is not found by 2 methods");
            return "";
        }

        //extract non-digit chars from any method result starting after index
        String result = "";
        // Copies characters until the first digit, which drops the partition number. For example
        // "sdb12" gives "sdb", and with several fallback lines only the text before the first
        // digit of the first name is kept.
        for (int i = index + 1; i < bootDeviceSearchResult.length(); i++)
        {
            char c = bootDeviceSearchResult.charAt(i);

            if ('0' <= c && c <= '9')
            {
                break;
            }

            result += c;
        }

        TalvodorLogger.Write("Boot device: " + result);

        //save to cache
        __BootDevice = result;

        return result;
    }

    /**
     * Finds all name of all devices of the following kind : /dev/sdb1 (should be usb and not system boot disk/part).
     * Returns array of strings of device names.
     */
    public static String[] FindAdditionalUsbPartitions()
    {
        ArrayList<String> result = new ArrayList<String>();
        String bootDevice = FindBootDevice();
        String allUsbPartitions = Helper.RunShellCommand(ADDITIONAL_DEVICE_SEARCH_COMMAND);
        // Splitting on NEW_LINE can leave empty or padded items, so each one is trimmed and empty
        // items are skipped.
        String[] partitions = allUsbPartitions.split(CommonConstants.NEW_LINE);

        for (String partition : partitions)
        {
            partition = partition.trim();

            //check if found partition is not boot unit
            if (!partition.isEmpty() && !partition.contains(bootDevice))
            {
                result.add(DEVICE_PREFIX + partition);
            }
        }

        //if pure usb disk - version without separate partition
        if (result.isEmpty())
        {
            String allUsbIds = Helper.RunShellCommand(PROC_USB_SEARCH_COMMAND);
            String[] usbIds = allUsbIds.split(CommonConstants.NEW_LINE);
            for (String usbId : usbIds)
            {
                // The id fills the host part of "<id>:0:0:0", so only channel 0, target 0 and LUN
                // 0 of each USB host are checked.
                String usbDeviceName = Helper.RunShellCommand(String.format(SCSI_DEVICE_NAME_SEARCH_COMMAND, usbId));
                usbDeviceName = usbDeviceName.trim();
                if (!usbDeviceName.isEmpty() && !usbDeviceName.contains(bootDevice))
                {
                    result.add(DEVICE_PREFIX + usbDeviceName);
                }
            }
        }
        return ConvertToArray(result, String.class);
    }

    /**
     * Finds first occurency of additional usb partiotion if it exist.
     * If there are no usb drives connected to computer returs null.
     */
    public static String FindAdditionalUsbPartition()
    {
        // Returns the first item in the order that FindAdditionalUsbPartitions built, or null when
        // the array is empty.
        String[] result = FindAdditionalUsbPartitions();
        return result.length > 0 ? result[0] : null;
    }

    /**
     * Gets the current date and time string.
     */
    public static String GetCurrentDateTimeAsString()
    {
        // Calendar months start at 0, hence the +1. The time uses underscores and no colons, and
        // every field except the year is zero-padded to two digits.
        Calendar calendar = Calendar.getInstance();
        String result = String.format("%d-%02d-%02d %02d_%02d_%02d",
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH) + 1,
            calendar.get(Calendar.DATE),
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
            calendar.get(Calendar.SECOND));
        return result;
    }

    /**
     * Gets the current time string.
     */
    public static String GetCurrentTimeAsString()
    {
        // Hour, minute and second use 24-hour time, zero-padded to two digits and separated by
        // colons.
        final Calendar calendar = Calendar.getInstance();
        final String result =
            String.format("%02d:%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND));
        return result;
    }

    /**
     * Reverses array of any type.
     */
    public static <T> T[] ReverseArray(T[] objects, Class<T> type)
    {
        if (objects == null)
        {
            throw new IllegalArgumentException("objects");
        }
        // Builds a new typed array and fills it from the end of the input, so the input array is
        // not changed. {a, b, c} gives {c, b, a}.
        T[] result = (T[])Array.newInstance(type, objects.length);
        for (int i = 0; i < objects.length; i++)
        {
            result[i] = objects[objects.length - i - 1];
        }
        return result;
    }

    /**
     * Finds the first file path of the form "directory/prefix - N suffix" that does not exist yet, counting N from 1.
     * @param directory Directory where the file is to be placed.
     * @param fileNamePrefix First part of result file name - before " - " characters.
     * @param fileNameSuffix Last part of result file name - after the number.
     * @return Built of directory, prefix, " - ", first free number and suffix.
     */
    public static String DetermineIncrementalFileName(String directory, String fileNamePrefix, String fileNameSuffix)
    {
        if (fileNameSuffix == null)
        {
            throw new IllegalArgumentException("fileNameSuffix");
        }
        if (fileNamePrefix == null)
        {
            throw new IllegalArgumentException("fileNamePrefix");
        }
        if (directory == null)
        {
            throw new IllegalArgumentException("directory");
        }
        if (!(new File(directory).exists()))
        {
            throw new IllegalArgumentException("!new File(directory).exists()");
        }

        String result = "";
        int increment = 1;
        boolean found = false;

        // Tries 1, 2, 3 and so on until a path does not exist. For directory "/tmp", prefix "log"
        // and suffix ".txt", it returns "/tmp/log - 1.txt" unless that exists, then tries
        // "/tmp/log - 2.txt". Nothing reserves the name, so it can be taken between this check and
        // its use.
        while (!found)
        {
            String filePath = String.format(
                "%s/%s - %d%s",
                directory,
                fileNamePrefix,
                increment,
                fileNameSuffix);
            if (!(new File(filePath).exists()))
            {
                result = filePath;
                break;
            }
            increment++;
        }

        return result;
    }

    /**
     * Shortens long lines and adds suffix (like "...") to line.
     * @param lines Lines to be shortened if long enough.
     * @param suffix Suffix to be added to shortened lines.
     * @param maxLength Lines longer than this are cut to maxLength - 1 characters before the suffix.
     */
    public static String[] ShortenLines(String[] lines, String suffix, int maxLength)
    {
        if (lines == null)
        {
            throw new IllegalArgumentException("lines");
        }
        String[] result = new String[lines.length];
        for (int i = 0; i < lines.length; i++)
        {
            // Only lines longer than maxLength change. With maxLength 10 and suffix "...", a
            // 15-character line becomes its first 9 characters plus "...", 12 in all. maxLength
            // must be at least 1 for substring.
            if (lines[i].length() > maxLength)
            {
                result[i] = lines[i].substring(0, maxLength - 1) + suffix;
            }
            else
            {
                result[i] = lines[i];
            }
        }
        return result;
    }

    /**
     * Fills a copy buffer for one block of sectors, choosing the hex pattern fill or the
     * per-sector LBA number fill from fillType. The choice of ByteBuffer or byte-array overload
     * comes from IsStaticByteBuffer, and any other fill type throws UnsupportedOperationException.
     */
    public static void FillCopyBufferWithPattern(CopyBuffer copyBuffer,
                                                 BlockOfSectors block,
                                                 int sectorSize,
                                                 FillType fillType,
                                                 String pattern)
    {
        if (block == null)
        {
            throw new IllegalArgumentException("block");
        }
        if (copyBuffer == null)
        {
            throw new IllegalArgumentException("copyBuffer");
        }
        if (fillType == null)
        {
            throw new IllegalArgumentException("fillType");
        }
        if (fillType.equals(FillType.Pattern))
        {
            if (copyBuffer.IsStaticByteBuffer())
            {
                Helper.FillByteDataWithPattern(copyBuffer.ByteBuffer(), pattern, block.LBCount(), sectorSize);
            }
            else
            {
                Helper.FillByteDataWithPattern(copyBuffer.ByteData(), pattern, block.LBCount(), sectorSize);
            }
        }
        else if (fillType.equals(FillType.LBANumber))
        {
            if (copyBuffer.IsStaticByteBuffer())
            {
                // LBA numbering starts at the block's first LBA, so each sector is stamped with
                // its own address.
                Helper.FillByteDataWithLBANumber(copyBuffer.ByteBuffer(), block.LBA(), block.LBCount(), sectorSize);
            }
            else
            {
                Helper.FillByteDataWithLBANumber(copyBuffer.ByteData(), block.LBA(), block.LBCount(), sectorSize);
            }
        }
        else
        {
            throw new UnsupportedOperationException("FillType: " + fillType.name());
        }
    }

    /**
     * Stamps only the first standard-size sector of the buffer: the LBA digits at offset 0, then
     * the signature straight after them. For example LBA 2048 and signature "SIG" give "2048SIG"
     * at the start. Absolute puts leave the position unchanged.
     */
    public static void FillByteDataWithLBANumberAndSignature(ByteBuffer byteBuffer, long LBA, String signature)
    {
        if ((signature == null) || (signature.length() == 0))
        {
            throw new IllegalArgumentException("signature");
        }
        FillByteDataWithLBANumber(byteBuffer, LBA, 1, Constants.STANDARD_SECTOR_SIZE);
        // The signature offset equals the digit count of the LBA, the same length the LBA writer
        // used, so the two parts sit next to each other with no gap.
        int nextByte = new Long(LBA).toString().length();
        for (int i = 0; i < signature.length(); i++)
        {
            byteBuffer.put(i + nextByte, (byte)signature.charAt(i));
        }
    }
}
