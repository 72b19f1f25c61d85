/*
 * Runs a timing test that verifies the first million sectors of an ATA disk in fixed-size batches
 * and prints the elapsed time, the throughput and each batch's result. main first calls Start on a
 * new instance, which detects the drives and fills the static source and destination disks. Only
 * then does it read the source disk, so this call order is required. startup is the separate path
 * that shows the main frame.
 */
package tests;

import dalmetix.ATAChannel;
import dalmetix.ATAController;
import dalmetix.ATADeviceException;
import dalmetix.ATADisk;
import dalmetix.ATAIdentifyStatusWithData;
import dalmetix.ATAResultWithData;
import dalmetix.Constants;
import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.SCSIResult;
import dalmetix.HDDController;
import dalmetix.System.LinuxRecognizer;

import talvodor.Common.CommonConstants;
import talvodor.Communication.Tcp.TcpCommunicationException;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main class of the application.
 */
public class DiskSense2App extends SingleFrameApplication {
    /**
     * At startup create and show the main frame of the application.
     */
    @Override protected void startup() {
        try {
            // If building the view throws TcpCommunicationException, the error is logged at SEVERE
            // level and no frame is shown.
            show(new DiskSense2View());
        } catch (TcpCommunicationException ex) {
            Logger.getLogger(DiskSense2App.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * A convenient static getter for the application instance.
     * @return the instance of DiskSense2App
     */
    public static DiskSense2App getApplication() {
        return Application.getInstance(DiskSense2App.class);
    }
    /**
     * Set only by Start; main reads it, so Start must run first.
     */
    private static ATADisk __Device;
    private static ATADisk __Destination;

    /**
     * Verifies sectors over the first million LBAs and prints the timings.
     */
    public static void main(String[] args) throws NoSuchAlgorithmException, ATADeviceException {
         
        // Start fills __Device; without it, instance below would be null.
        new DiskSense2App().Start();
        System.out.println("VerifySectors");
        byte LUN = 0;
        ATADeviceLocation dl = null;
        // 0x800 is 2048 sectors per verify command.
        short LBCount = 0x800;
        byte control = 0;
        
        ATADisk instance = __Device;
        SCSIResult expResult = SCSIResult.scsiOk;
        
        Hashtable<Integer, Long> verifyTable = new Hashtable<>();
        ArrayList<Long> verifyList = new ArrayList<>();
        long totalData = 0;
        long startTime = System.nanoTime();
        // LBA takes the values 0, 2048, 4096 and so on, up to 999424, so there are 489 commands
        // and the last one ends at sector 1001471.
        for (int LBA = 0; LBA < 1000000; LBA+=LBCount){
        
        ATAResultWithData result = instance.VerifySectors(dl, LBA, LBCount);
        // Counts the requested size of each batch, whatever its result.
        totalData+=LBCount*Constants.STANDARD_SECTOR_SIZE;
        verifyTable.put(LBA, result.LongResult());
        verifyList.add(result.LongResult());
        }
        long endTime = System.nanoTime();
        
        long time = (endTime - startTime) / CommonConstants.NANOSECS_IN_MS;
        System.out.println("Time: " + time + "ms,  Data: " + totalData);
        // Bytes per millisecond divided by 1000 gives decimal MB/s, truncated; for example,
        // 1,000,000,000 bytes in 2000 ms gives 500.
        long mbs = totalData/(time*1000L);
        System.out.println("MB/s: " + mbs);
        
        // Prints the results in command order; println after "\n" leaves a blank line between
        // values.
        for(int i = 0; i < verifyList.size(); i++){
            long t = verifyList.get(i);
            System.out.println(t + "\n");
        }
        
    }
    
    /**
     * Detects the drives and registers the source and destination disks.
     */
    private void Start(){
        LinuxRecognizer recognizer = new LinuxRecognizer();
        ATAController[] controllers = recognizer.FindDrives();
        // Assumes the first detected controller is an HDDController; any other type makes the cast
        // throw ClassCastException.
        HDDController ideController = (HDDController)controllers[0];
        ArrayList<ATAChannel> channels = ideController.Channels();
        ATAChannel channel = channels.get(0);
        
        // The source disk takes its OS id from the second device of channel 0, but it is
        // identified and built at the master location.
        int deviceId = channel.Devices()[1].OSDeviceId();
        ATAIdentifyStatusWithData identifyData = channel.IdentifyDevice(ATADeviceLocation.dlMaster, 20000);
        __Device = new ATADisk(channel, ATADeviceLocation.dlMaster, deviceId, identifyData.DeviceInfo());
        __Device.RegisterIfNotAvailable();
        
        // The destination disk is the first device of the second channel, also at the master
        // location.
        channel = channels.get(1);
        deviceId = channel.Devices()[0].OSDeviceId();
        identifyData = channel.IdentifyDevice(ATADeviceLocation.dlMaster, 20000);
        __Destination = new ATADisk(channel, ATADeviceLocation.dlMaster, deviceId, identifyData.DeviceInfo());
        __Destination.RegisterIfNotAvailable();
        
    }

}
