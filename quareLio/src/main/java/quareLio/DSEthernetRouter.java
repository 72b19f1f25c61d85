/*
 * Handles the device-management commands that DSEthernetApplication attaches to its
 * CommandPacketRouter as OtherRouter. These cover writing the stored network address, installing
 * firmware in one or two steps, and reporting the server version. IsCommandOverriden and
 * QuickCommandDeserialize turn raw bytes into CommandPacket parameters for four of those names,
 * and Route dispatches a packet by its name. The address and firmware-install commands end by
 * stopping the owning application and exiting: status 2 after an address write and status 1 after
 * a firmware install. Building a router also checks the power button for an address reset.
 */
package quareLio;

import dalmetix.Constants;
import dalmetix.GPIO.GPIOMediator;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.Helper;
import talvodor.Communication.BinaryDataFormatter;
import talvodor.Communication.CommandPacket;
import talvodor.Communication.DataPacket;
import talvodor.Communication.IOtherCommandPacketRouter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class DSEthernetRouter implements IOtherCommandPacketRouter
{

    private static final String SCRIPTS_FOLDER = "Scripts";
    private static final String FILE_UPDATE_FIRMWARE = "UpdateFirmware.sh";

    /**
     * Command names are matched exactly with equals in Route, QuickCommandDeserialize and
     * IsCommandOverriden.
     */
    private static final String SCRIPT_UPDATE_DISKSENSE_IP = "SCRIPT_UPDATE_DISKSENSE_IP";
    private static final String SCRIPT_UPDATE_FIRMWARE = "SCRIPT_UPDATE_FIRMWARE";
    private static final String SCRIPT_UPDATE_FIRMWARE_START = "SCRIPT_UPDATE_FIRMWARE_START";
    private static final String SCRIPT_UPDATE_FIRMWARE_FINISH = "SCRIPT_UPDATE_FIRMWARE_FINISH";
    private static final String GET_SERVER_VERSION = "GSV";

    private static final String VERSION_FILENAME = "/root/ds/Version";
    /**
     * Sector index that is multiplied by STANDARD_SECTOR_SIZE to get the byte offset where
     * UpdateIP writes the address.
     */
    private static final int IP_ADDRESS_SECTOR_NUMBER = 50;
    private static final String DEFAULT_IP_ADDRESS = "192.168.0.177";
    
    /**
     * Marker file checked during construction; its presence, together with a pressed power button,
     * triggers the address reset.
     */
    private static final String IP_RESET_POSSIBLE_FILE =  "/dev/shm/DiskSenseIPResetPossible";

    private final BinaryDataFormatter __Formatter;

    private final DSEthernetApplication __Application;
    private final GPIOMediator __GPIOMediator;

    
    /**
     * Both arguments are required. Every construction deletes the marker file, so each marker is
     * used for at most one check. The reset path calls application.Stop, which needs the
     * application's router to be assigned already.
     */
    public DSEthernetRouter(DSEthernetApplication application, GPIOMediator mediator) throws FileNotFoundException, IOException
    {
        if(mediator == null)
        {
            throw new IllegalArgumentException("mediator");
        }
        if(application == null)
        {
            throw new IllegalArgumentException("application");
        }
        
        this.__Application = application;
        __Formatter = new BinaryDataFormatter();
        this.__GPIOMediator = mediator;
        // power button held while the reset marker exists: restore the default address and quit
        if (this.__GPIOMediator.PowerOffPressed() && IPResetPossibleFileExists())
        {
            DeleteIPResetPossibleFile();
            UpdateIP(DEFAULT_IP_ADDRESS);
            this.__Application.Stop();
            System.exit(2);
        }
        DeleteIPResetPossibleFile();
    }

    private void DeleteIPResetPossibleFile()
    {
        if (IPResetPossibleFileExists())
        {
            File file = new File(IP_RESET_POSSIBLE_FILE);
            file.delete();
        }
    }

    private boolean IPResetPossibleFileExists()
    {
        File file = new File(IP_RESET_POSSIBLE_FILE);
        return file.exists();
    }

    /**
     * One-step install. It requires exactly one parameter, a non-empty byte array, then unzips and
     * copies the firmware, runs the update script and exits with status 1. Any exception before
     * the exit goes back to Route, which logs it.
     */
    private void UpdateFirmware(CommandPacket commandPacket) throws IOException
    {
        Object[] parameters = commandPacket.Parameters();
        if(parameters.length != 1)
        {
            throw new IllegalArgumentException("UpdateFirmware: parameters.length != 1");
        }
        byte[] fileBytes = (byte[]) parameters[0];
        if(fileBytes.length == 0)
        {
            throw new IllegalArgumentException("UpdateFirmware: fileBytes.length == 0");
        }

        Helper.UnzipAndCopyFirmware(fileBytes);
        Helper.RunShScript(SCRIPTS_FOLDER + "/" + FILE_UPDATE_FIRMWARE);

        __Application.Stop();
        System.exit(1);
    }

    /**
     * First step of the two-step install. It unpacks the same kind of payload as UpdateFirmware
     * but runs no script, then answers with one Boolean telling whether VERSION_FILENAME exists
     * afterwards. The initial false response is replaced before returning; if an exception
     * escapes, Route answers true instead.
     */
    private CommandPacket UpdateFirmwareStart(CommandPacket commandPacket) throws IOException
    {
        CommandPacket response = new CommandPacket(commandPacket, new Object[]{false});
        boolean result = true;
        Object[] parameters = commandPacket.Parameters();
        if(parameters.length != 1)
        {
            throw new IllegalArgumentException("UpdateFirmware: parameters.length != 1");
        }
        byte[] fileBytes = (byte[]) parameters[0];

        if(fileBytes.length == 0)
        {
            throw new IllegalArgumentException("UpdateFirmware: fileBytes.length == 0");
        }

        Helper.UnzipAndCopyFirmware(fileBytes);

        result = Helper.CheckIfVersionFileExists(VERSION_FILENAME);
            if (!result)
                TalvodorLogger.WriteWarning("Version file is not found");

        response = new CommandPacket(commandPacket, new Object[]{result});
        return response;
    }

    /**
     * Second step: runs the update script on what UpdateFirmwareStart unpacked, ignoring the
     * packet's parameters, then stops the application and exits with status 1.
     */
    private void UpdateFirmwareFinish(CommandPacket commandPacket) throws IOException
    {
        Helper.RunShScript(SCRIPTS_FOLDER + "/" + FILE_UPDATE_FIRMWARE);

        __Application.Stop();
        System.exit(1);
    }

    /**
     * Expects exactly one parameter, which must be a String, or the cast throws. After the write,
     * the application is stopped and the process exits with status 2.
     */
    private void UpdateIP(CommandPacket commandPacket) throws IOException
    {
        Object[] parameters = commandPacket.Parameters();
        if(parameters.length != 1)
        {
            throw new IllegalArgumentException("UpdateIP: parameters.length != 1");
        }
        String ipAddress = (String) parameters[0];
        UpdateIP(ipAddress);
        __Application.Stop();
        System.exit(2);

    }
    
    // stores the raw address bytes at the start of sector IP_ADDRESS_SECTOR_NUMBER of /dev/sda
    private void UpdateIP(String ipAddress) throws FileNotFoundException, IOException, UnknownHostException
    {
        // The name is resolved before the device is opened, so an unresolvable name throws before
        // anything is written. The address bytes are 4 long for IPv4 and 16 long for IPv6.
        InetAddress ip = InetAddress.getByName(ipAddress);
        File f = new File("/dev/sda");
        RandomAccessFile fileIO = new RandomAccessFile(f, "rw");
        try
        {
            fileIO.seek(IP_ADDRESS_SECTOR_NUMBER * Constants.STANDARD_SECTOR_SIZE);
            fileIO.write(ip.getAddress());
        }
        finally
        {
            // Closing in finally releases the device handle even when seek or write throws.
            fileIO.close();
        }
    }


    /**
     * Answers with one parameter holding the version text that DSEthernetApplication's static
     * block loaded.
     */
    private CommandPacket GetServerVersion(CommandPacket command)
    {
        String version = DSEthernetApplication.GetVersion();
        CommandPacket response = new CommandPacket(command, new Object[]
                {
                    version
                });
        return response;
    }

    /**
     * Returns null for names this router does not handle, which sets them apart from handled ones.
     * A handled command returns its response packet, or true when the handler produced no packet
     * or threw, because exceptions are only logged. Commands that end the process normally never
     * return here.
     */
    public Object Route(CommandPacket commandPacket)
    {
        if(commandPacket == null)
        {
            throw new IllegalArgumentException("commandPacket");
        }
        CommandPacket response = null;

        try
        {
            if(commandPacket.CommandName().equals(SCRIPT_UPDATE_DISKSENSE_IP))
            {
                UpdateIP(commandPacket);
            }
            else if(commandPacket.CommandName().equals(SCRIPT_UPDATE_FIRMWARE))
            {
                UpdateFirmware(commandPacket);
            }
            else if(commandPacket.CommandName().equals(SCRIPT_UPDATE_FIRMWARE_START))
            {
                response = UpdateFirmwareStart(commandPacket);
            }
            else if(commandPacket.CommandName().equals(SCRIPT_UPDATE_FIRMWARE_FINISH))
            {
                UpdateFirmwareFinish(commandPacket);
            }
            else if(commandPacket.CommandName().equals(GET_SERVER_VERSION))
            {
                response = GetServerVersion(commandPacket);
            }
            else
            {
                return null;
            }
        }
        catch(Exception ex)
        {
            TalvodorLogger.WriteError(ex);
        }

        if(response == null)
        {
            return true;
        }
        return response;
    }

    /**
     * Reads the common packet fields first, then the one command-specific value from the same
     * bytes. The FINISH command carries no parameters. Any other name, including GSV, throws
     * UnsupportedOperationException. The resulting packet combines the decoded indices and
     * exception flag with these parameters.
     */
    public CommandPacket QuickCommandDeserialize(String commandName, byte[] byteData)
    {
        CommandPacket result = null;
        Object[] parameters = null;

        DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);

        if(commandName.equals(SCRIPT_UPDATE_DISKSENSE_IP))
        {
            String ipAddress = __Formatter.TakeString(byteData);
            parameters = new Object[]
            {
                ipAddress
            };
        }
        else if(commandName.equals(SCRIPT_UPDATE_FIRMWARE))
        {
            byte[] fileBytes = __Formatter.TakeByteArray(byteData);
            parameters = new Object[]
            {
                fileBytes
            };
        }
        else if(commandName.equals(SCRIPT_UPDATE_FIRMWARE_START))
        {
            byte[] fileBytes = __Formatter.TakeByteArray(byteData);
            parameters = new Object[]
            {
                fileBytes
            };
        }
        else if(commandName.equals(SCRIPT_UPDATE_FIRMWARE_FINISH))
        {
            parameters = new Object[]
            {
            };
        }
        else
        {
            throw new UnsupportedOperationException(commandName);
        }

        result = new CommandPacket(commandName,
                baseDataPacket.ControllerIndex(),
                baseDataPacket.ChannelIndex(),
                baseDataPacket.DeviceIndex(),
                baseDataPacket.IsException(),
                parameters);
        return result;
    }

    /**
     * Returns true only for the four names that QuickCommandDeserialize can decode; GSV returns
     * false even though Route handles it. A null or empty name throws IllegalArgumentException.
     */
    public final boolean IsCommandOverriden(String commandName)
    {
        if(commandName == null)
        {
            throw new IllegalArgumentException("commandName");
        }
        if(commandName.length() == 0)
        {
            throw new IllegalArgumentException("commandName");
        }

        if(commandName.equals(SCRIPT_UPDATE_DISKSENSE_IP))
        {
            return true;
        }
        if(commandName.equals(SCRIPT_UPDATE_FIRMWARE))
        {
            return true;
        }
        if(commandName.equals(SCRIPT_UPDATE_FIRMWARE_START))
        {
            return true;
        }
        if(commandName.equals(SCRIPT_UPDATE_FIRMWARE_FINISH))
        {
            return true;
        }

        return false;
    }
}
