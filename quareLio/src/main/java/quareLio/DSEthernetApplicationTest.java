/*
 * Times read-verify calls on a disk found through LinuxRecognizer and prints the figures to
 * standard output. main first sets the shared static console writer, then SetUp builds two ATADisk
 * objects from the first controller found. main then runs ReadVerify over a fixed range of LBAs.
 * It prints the total time, the byte count, a rate and each call's IntegerResult. Start, Stop,
 * ClearTempFolder and GetApplicationPath follow DSEthernetApplication, but main calls none of
 * them.
 */
package quareLio;

import dalmetix.ATAChannel;
import dalmetix.ATAController;
import dalmetix.ATADeviceException;
import dalmetix.ATADisk;
import dalmetix.ATAIdentifyStatusWithData;
import dalmetix.ATAResultWithData;
import dalmetix.Constants;
import dalmetix.DrivesMediator;
import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.SCSIResult;
import dalmetix.HDDChannel;
import dalmetix.HDDController;
import dalmetix.System.LinuxRecognizer;

import talvodor.Common.CommonConstants;
import talvodor.Common.TalvodorLogger;
import talvodor.Common.Helper;
import talvodor.Communication.CommandPacketRouter;
import talvodor.Communication.Tcp.TcpCommunicationException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DSEthernetApplicationTest
{
    private static final String NO_START = "no_start";
    private static final String WINDOW_MODE = "window";
    private static final String STOP_COMMAND = "stop";
    private static final String START_COMMAND = "start";
    private static final String EXIT_COMMAND = "exit";

    static private String        __Version = null;

    static private String[]     __StartupParams              = null;
    private       CommandPacketRouter __Router                 = null;
    private       DrivesMediator      __DrivesMediator         = null;
    private       boolean            __IsStarted            = false;
    /**
     * Static here so that the static main and WriteToConsole can share it. main must assign it
     * before any message is written.
     */
    private static BufferedWriter     __MainWriter               = null;
    
    /**
     * Disk that main reads in its timing loop; it is assigned by SetUp.
     */
    private static ATADisk __Device;
    private static ATADisk __Destination;

    /**
     * Assumes the first controller found is an HDDController with at least two channels. __Device
     * takes the OS id of the second device on channel 0 and the identify data of the master
     * location. __Destination takes the first device on channel 1. Each identify call passes a
     * timeout of 20000, and each disk is registered if not already available.
     */
    private static void SetUp()
    {
        LinuxRecognizer recognizer = new LinuxRecognizer();
        ATAController []ataControllers = recognizer.FindDrives();
        HDDController ideController = (HDDController) ataControllers[0];
        ArrayList<ATAChannel> channels = ideController.Channels();
        ATAChannel channel = channels.get(0);
        int deviceId = channel.Devices()[1].OSDeviceId();
        ATAIdentifyStatusWithData identifyData = channel.IdentifyDevice(ATADeviceLocation.dlMaster, 20000);
        __Device = new ATADisk(channel,ATADeviceLocation.dlMaster,deviceId,identifyData.DeviceInfo());
        __Device.RegisterIfNotAvailable();
        
        channel = channels.get(1);
        deviceId = channel.Devices()[0].OSDeviceId();
        identifyData = channel.IdentifyDevice(ATADeviceLocation.dlMaster, 20000);
        __Destination = new ATADisk(channel,ATADeviceLocation.dlMaster,deviceId,identifyData.DeviceInfo());
        __Destination.RegisterIfNotAvailable(); 
    }
    
    
    /**
     * Writes one line and flushes. An IOException is logged under DSEthernetApplication's logger
     * name instead of being thrown, so callers never see it.
     */
    private static void WriteToConsole(String message)
    {
        try
        {
            __MainWriter.write(message + '\n');
            __MainWriter.flush();
        }
        catch (IOException ex)
        {
            Logger.getLogger(DSEthernetApplication.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Same folder handling as DSEthernetApplication: both folders are created if missing, and the
     * temp folder is emptied only when it already existed.
     */
    private void ClearTempFolder()
    {
        File folder = new File(CommonConstants.WORKING_FOLDER);
        if(!folder.exists())
            folder.mkdir();


        folder = new File(CommonConstants.TEMP_FOLDER);
        if(!folder.exists())
        {
            folder.mkdir();
            return;
        }

        Helper.EmptyDirectory(CommonConstants.TEMP_FOLDER);
    }

    public void RunServer()
    {
    }


    /**
     * Builds a mediator and router like DSEthernetApplication.Start, but attaches no
     * DSEthernetRouter. Status messages go through the static writer, which must already be set. A
     * failed initialization exits with status 0, and zero controllers throws after __IsStarted has
     * been set.
     */
    public void Start() throws TcpCommunicationException, IOException
    {
            ClearTempFolder();
            __DrivesMediator = new DrivesMediator();
            String message = "DiskSense has started succesfully.";
            __Router = new CommandPacketRouter(__DrivesMediator);

            if(!__Router.IsInitialized())
            {
                message = "DiskSense has encountered an initialization error";
                TalvodorLogger.WriteCritical(message);
                WriteToConsole(message);
                System.exit(0);
            }
            this.__IsStarted = true;

            if (__DrivesMediator.GetControllers().length>0)
            {
                message = "DiskSense has started succesfully.";
                TalvodorLogger.WriteInfo(message);
                WriteToConsole(message);
            }
            else
            {
                message = "DiskSense didn't find any SATA controllers.";
                TalvodorLogger.WriteCritical(message);
                WriteToConsole(message);
                throw new UnsupportedOperationException(message);
            }

    }

    /**
     * Stops the router built by Start and writes through the static writer, so both must exist
     * first.
     */
    public void Stop() throws IOException
    {
        this.__Router.Stop();
        this.__IsStarted = false;

        String message = "DiskSense has been stopped.";
        TalvodorLogger.WriteInfo(message);
        
        __MainWriter.write(message + '\n');
        __MainWriter.flush();
    }
    /**
     * Nothing in this class assigns __Version, so the value returned is null.
     */
    public static String GetVersion()
    {
        return __Version;
    }

    /**
     * Looks up DSEthernetApplication's class file rather than this class's. The result is
     * therefore the folder holding that class or its jar, cut with the same steps as
     * DSEthernetApplication.GetApplicationPath.
     */
    public static String GetApplicationPath()
    {
        URL loc = DSEthernetApplication.class.getResource("DSEthernetApplication.class");
        try 
        {
            String pathString = URLDecoder.decode(loc.getPath(), "UTF-8");
            
            if(pathString.startsWith("file:"))
                pathString = pathString.substring("file:".length());
            
            int jarIndex = pathString.indexOf(".jar!");
            if(jarIndex > -1)
                pathString = pathString.substring(0, jarIndex+".jar".length());
            String sep = System.getProperty("file.separator");
            int pathSepIndex = pathString.lastIndexOf(sep);
            if(pathSepIndex > -1)
                pathString = pathString.substring(0, pathSepIndex + sep.length());
            
            return pathString;
        }
        catch (UnsupportedEncodingException uee) 
        {
            
            // Unlike DSEthernetApplication, a decoding failure is not logged here; the empty
            // string is the only sign of it.
            return "";
        }
    }

    /**
     * Needs SetUp to succeed first, so it only runs on a machine where the expected controller,
     * channels and devices are present.
     */
    public static void main(String[] args) throws NoSuchAlgorithmException, ATADeviceException
    {
        InputStreamReader inReader = new InputStreamReader(System.in);
        BufferedReader reader = new BufferedReader(inReader);
        OutputStreamWriter outWriter = new OutputStreamWriter(System.out);
        __MainWriter =  new BufferedWriter(outWriter);
        SetUp();
        
        
        System.out.println("VerifySectors");
        byte LUN = 0;
        ATADeviceLocation location = ATADeviceLocation.dlMaster;
        // Each ReadVerify call covers 2048 blocks, starting at the current LBA.
        short LBCount = 2048;
        byte control = 0;
        ATADisk instance = __Device;
        SCSIResult expResult = SCSIResult.scsiOk;
        ATAResultWithData result = null;
        Hashtable<byte[], Byte> dataParts = new Hashtable<>();


        ArrayList<Integer> timeList = new ArrayList<Integer>();

        long dataSize = 0;
        long start = 0;
        long end = 0;
        HDDChannel myChan =(HDDChannel) instance.Channel();
        start = System.nanoTime();
        // LBA takes the values 0, 2048, 4096 and so on up to 999424, the last multiple of 2048
        // below 1000000. The loop therefore makes 489 calls and covers 1001472 blocks.
        for(int LBA = 0; LBA < 1000000; LBA += LBCount)
        {
            result = instance.ReadVerify(location, LBA, LBCount, 20000);
            // Bytes per call are blocks times STANDARD_SECTOR_SIZE, multiplied as int and then
            // added to the long total.
            dataSize += LBCount*Constants.STANDARD_SECTOR_SIZE;
            timeList.add(result.IntegerResult());
        }

        end = System.nanoTime();
        // Elapsed time in whole milliseconds, measured around the loop only, so SetUp is not
        // included.
        long time = (end-start)/CommonConstants.NANOSECS_IN_MS;
        
        WriteToConsole("Time: " + time +
                   "ms,  Data: " + dataSize);
        
        // Bytes per millisecond divided by 1000 gives megabytes (10^6 bytes) per second, truncated
        // to a whole number. For example, 500000000 bytes in 4000 ms gives 500000000 / 4000000 =
        // 125.
        long speed = dataSize / (time * 1000);
        WriteToConsole("MB/s: " + speed);

        long t;
        // Prints the IntegerResult of each ReadVerify call in LBA order, one value per line.
        for(int i = 0; i<timeList.size(); i++)
        {
            t = timeList.get(i);
            WriteToConsole(t+"");
        }
        
        // Closing the BufferedWriter flushes any pending output and also closes System.out through
        // the wrapped OutputStreamWriter.
        try
        {
            __MainWriter.close();
        }
        catch (IOException ex)
        {
            Logger.getLogger(DSEthernetApplication.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
}
