package dalmetix.System;

import dalmetix.ATAController;
import dalmetix.ATADeviceException;
import dalmetix.ATAUnknownDevice;
import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.PortCommutation;
import dalmetix.HDDChannel;
import dalmetix.HDDController;
import dalmetix.IDEBridge.IDEBridgeChannel;
import dalmetix.IDEBridge.IDEBridgeController;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.CommonConstants;
import talvodor.Common.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/*
 * 00:19.0 Ethernet controller: Intel Corporation DH89xxCC LAN Controller
00:1a.0 USB Controller: Intel Corporation DH89xxCC USB 2.0 Host Controller #2 (Enhanced Host Controller Interface)
00:1c.0 PCI bridge: Intel Corporation DH89xxCC PCI Express Port 1 (rev 75)
00:1c.3 PCI bridge: Intel Corporation DH89xxCC PCI Express Port 4 (rev 75)
00:1d.0 USB Controller: Intel Corporation DH89xxCC USB 2.0 Host Controller #1 (Enhanced Host Controller Interface)
00:1f.0 ISA bridge: Intel Corporation DH89xxCC LPC Interface Controller
00:1f.2 SATA Controller [RAID mode]: Intel Corporation DH89xxCC 6-Port SATA Controller
 */
public class LinuxRecognizer implements IRecognizer
{
    /*
     00:1d.7 USB Controller: Intel Corporation Cougar Point USB2 Enhanced Host Controller #1 (rev 05) (prog-if 20 [EHCI])
            Subsystem: Intel Corporation Cougar Point USB2 Enhanced Host Controller
            Flags: bus master, medium devsel, latency 0, IRQ 16
            Memory at d0423000 (32-bit, non-prefetchable) [size=1K]
            Capabilities: <access denied>
            Kernel driver in use: ehci_hcd

     00:19.0 Ethernet controller: Intel Corporation Cougar Point Gigabit Network Connection (rev 05)
            Subsystem: Intel Corporation Device 304e
            Flags: fast devsel, IRQ 42
            Memory at d0400000 (32-bit, non-prefetchable) [size=128K]
            Memory at d0428000 (32-bit, non-prefetchable) [size=4K]
            Memory at d0427000 (32-bit, non-prefetchable) [size=4K]
            I/O ports at 4040 [size=32]
     */
    protected static final String LSPCI_COMMAND = "lspci -v";
    /**
     * The /sbin forms are tried first; the plain commands are used only when that output is empty.
     */
    protected static final String LSPCI_COMMAND_FROM_SBIN = "/sbin/lspci -v";
    protected static final String LSUSB_COMMAND = "lsusb";
    protected static final String LSUSB_COMMAND_FROM_SBIN = "/sbin/lsusb";
    protected static final String IO_PORTS_PHRAZE = "I/O ports at";
    protected static final String BASE_DEVICE_DIRECTORY = "/sys/devices/pci0000:00";
    protected static final String SLOT_DIRECTORY_PREFIX = "0000:";
    protected static final String HOST_WORD = "host";
    /**
     * Added to a parsed port to get the alternate status port. Example: "I/O ports at 4090" gives
     * base 0x4090 and alt 0x4092 in the AHCI path.
     */
    protected static final int ALT_PORT_OFFSET = 2;
    protected static final String SATA_IDE_CONTROLLER_PHRAZE = "SATA IDE Controller";
    protected static final String SATA_AHCI_CONTROLLER_PHRAZE = "SATA AHCI Controller";
    /**
     * The leading ')' keeps this from matching "SATA IDE Controller", so plain IDE and SATA IDE
     * devices are told apart.
     */
    protected static final String IDE_CONTROLLER_PHRAZE = ") IDE Controller";
    protected static final String SIZE_PATTERN = "[size=";
    /**
     * Legacy ATA addresses: the primary channel is at 0x1F0/0x3F6 and the secondary at
     * 0x170/0x376.
     */
    protected static final int IDE_PRIMARY_BASE_PORT = 0x01f0;
    protected static final int IDE_PRIMARY_ALT_PORT = 0x03f6;
    protected static final int IDE_SECONDARY_BASE_PORT = 0x0170;
    protected static final int IDE_SECONDARY_ALT_PORT = 0x0376;
    protected static final String UNAME_LINUX_COMMAND ="uname -a";
    protected static final String DISK_ATTACHED_COMMAND = "cat /sys/bus/pci/drivers/ata_piix/links_status";

    /**
     * Host ids are sorted. The first id serves both devices of the primary channel, and the third
     * serves the secondary. With fewer than 2 hosts no channel is made; with 2 or 3, only the
     * primary.
     */
    protected void CreateIDEChannels(HDDController controller,String slotName, String deviceInfo)
    {
        Integer[] deviceIds = GetDeviceIdentifiers(slotName);
        if (deviceIds.length >= 2)
        {
            HDDChannel primaryChannel =
                    CreateIDEChannel(controller, IDE_PRIMARY_BASE_PORT, IDE_PRIMARY_ALT_PORT, deviceIds[0], deviceIds[0]);
            controller.Channels().add(primaryChannel);
            if (deviceIds.length >= 4)
            {
                HDDChannel secondaryChannel =
                        CreateIDEChannel(controller, IDE_SECONDARY_BASE_PORT, IDE_SECONDARY_ALT_PORT, deviceIds[2], deviceIds[2]);
                controller.Channels().add(secondaryChannel);
            }
        }
    }

    /**
     * Checks if the given string has information about the
     * usb ide bridge
     *
     * @param lsUsbOutput data to check
     * @return true, if device is present; otherwise returns false
     */
    protected boolean IsIdeBridgePresent(String lsUsbOutput)
    {
        // vendor:product id of the USB IDE bridge
        return lsUsbOutput.contains(String.format("%x:%x", 0xa71a, 0x6830));
    }

    /**
     * Always exactly one channel, whatever is attached to the bridge.
     */
    protected HDDController CreateIDEBridgeController()
    {
        IDEBridgeController result = new IDEBridgeController();
        IDEBridgeChannel channel = new IDEBridgeChannel(result);
        result.Channels().add(channel);
        TalvodorLogger.WriteInfo("IDE Bridge device channel is found");
        return result;
    }

    protected HDDChannel CreateIDEChannel(HDDController controller, int basePort, int altPort, int masterId, int slaveId)
    {
        HDDChannel channel = new HDDChannel(controller, basePort, altPort, PortCommutation.IDE);
        ATAUnknownDevice master = new ATAUnknownDevice(channel, ATADeviceLocation.dlMaster, masterId);
        ATAUnknownDevice slave = new ATAUnknownDevice(channel, ATADeviceLocation.dlSlave, slaveId);
        channel.SetMasterDevice(master);
        channel.SetSlaveDevice(slave);
        return channel;
    }

    /**
     * Runs uname on every call and matches substrings of the lowercased output, so "fc" anywhere
     * in the kernel string counts. The answer changes channel order, stops scanning after the
     * first SATA device and skips the IDE scan.
     */
    public static boolean IsUbuntuOrFedora()
    {
        String result = Helper.RunShellCommand(UNAME_LINUX_COMMAND).toLowerCase();
        return result.contains("ubuntu")||result.contains("fc")||result.contains("imba")
               ||result.contains("bandbuntu");
    }

    /**
     * All devices carrying the phrase are gathered into one controller. Each pass cuts deviceInfo
     * to the start of the matching line and takes the slot name. It then reads the "I/O ports at"
     * lines of that device's block, which ends at a blank line.
     */
    protected HDDController CreateController(String controllerPhraze, String deviceInfo, PortCommutation portCommutation) throws ATADeviceException
    {
        int controllerIndex = deviceInfo.indexOf(controllerPhraze);
        boolean isAHCIController = deviceInfo.contains(SATA_AHCI_CONTROLLER_PHRAZE);
        // AHCI is chosen if the AHCI phrase appears anywhere in the listing, not only in this
        // device's block.
        HDDController result = isAHCIController ? new AHCIController(controllerPhraze,controllerPhraze) :
                new HDDController(controllerPhraze,controllerPhraze);
        while(controllerIndex >= 0)
        {
            //Reduce the whole string with everything before the controller
            deviceInfo = TakeSubstringStartingFromId(deviceInfo, controllerIndex);
            //Important: Take the slot before reducing it for working with PCI Command
            String slotName = GetSlotName(deviceInfo);
            //Reduce the string with the slot name
            deviceInfo = deviceInfo.substring(slotName.length());
            int nextDeviceIndex = deviceInfo.indexOf(CommonConstants.NEW_LINE + CommonConstants.NEW_LINE);
            int ioPortsIndex = -1;
            int portsCounter = 0;
            //TODO: Create separate method for this
            if(controllerPhraze.equals(SATA_IDE_CONTROLLER_PHRAZE)|| controllerPhraze.equals(SATA_AHCI_CONTROLLER_PHRAZE))
            {
                ArrayList<String> ports = new ArrayList<String>();
                while((ioPortsIndex = deviceInfo.indexOf(IO_PORTS_PHRAZE)) >= 0 && ioPortsIndex < nextDeviceIndex)
                {
                    portsCounter++;
                    // The +1 skips the space after the phrase. Example: "I/O ports at 4090
                    // [size=8]" gives port "4090", and " [size=8]..." is left for IsPortSizeOK.
                    deviceInfo = deviceInfo.substring(ioPortsIndex + IO_PORTS_PHRAZE.length() + 1);
                    int firstSpaceIndex = deviceInfo.indexOf(" ");
                    if(firstSpaceIndex < 0)
                    {
                        // This aborts the whole controller; CreateControllers catches it and logs
                        // it.
                        throw new ATADeviceException("firstSpaceIndex < 0");
                    }
                    String port = deviceInfo.substring(0, firstSpaceIndex);
                    deviceInfo = deviceInfo.substring(port.length());
                    if(IsPortSizeOK(deviceInfo))
                    {
                        ports.add(port);
                    }
                    // Recomputed because deviceInfo has been shortened past the port just read.
                    nextDeviceIndex = deviceInfo.indexOf(CommonConstants.NEW_LINE + CommonConstants.NEW_LINE);
                }
                if(portsCounter == 0)
                {
                    //No I/O ports: step over this controller's phraze, else it is found again
                    deviceInfo = deviceInfo.substring(deviceInfo.indexOf(controllerPhraze) + controllerPhraze.length());
                }
                // The port list is new for each device, so channels are built from that device's
                // ports only.
                if(isAHCIController)
                {
                    CreateChannelsForAHCI(result, ports, slotName, portCommutation);
                }
                else
                {
                    CreateChannels(result, ports, slotName, portCommutation);
                }
                // On Ubuntu or Fedora only the first matching device is used.
                if(IsUbuntuOrFedora())
                {
                    return result;
                }
            }
            else if(controllerPhraze.equals(IDE_CONTROLLER_PHRAZE))
            {
                // Ports here come from the fixed legacy addresses, so this device's I/O lines are
                // not read.
                CreateIDEChannels(result, slotName, deviceInfo);
                //Take substring starting with controllerPhraze again
                controllerIndex = deviceInfo.indexOf(controllerPhraze);
                deviceInfo = deviceInfo.substring(controllerIndex + controllerPhraze.length());
            }
            else
            {
                throw new UnsupportedOperationException("CreateHDDController: " + controllerPhraze);
            }
            // -1 ends the loop; otherwise the next pass starts at the next matching device.
            controllerIndex = deviceInfo.indexOf(controllerPhraze);
        }
        return result;
    }

    /**
     * Reads the hostN entries under /sys/devices/pci0000:00/0000:<slot> and returns the N values
     * sorted numerically. Example: host1 and host0 give [0, 1]. Entries with a non-numeric suffix
     * are skipped.
     */
    protected Integer[] GetDeviceIdentifiers(String slotName)
    {
        File file = new File(BASE_DEVICE_DIRECTORY + "/" + SLOT_DIRECTORY_PREFIX + slotName);
        String[] children = file.list();
        ArrayList<Integer> deviceIdList = new ArrayList<Integer>();
        for(int i = 0; i < children.length; i++)
        {
            String childFile = children[i];
            //Example: host0
            if(childFile.startsWith(HOST_WORD))
            {
                childFile = childFile.substring(HOST_WORD.length());
                try
                {
                    int deviceId = Integer.parseInt(childFile);
                    deviceIdList.add(deviceId);
                }
                catch(NumberFormatException ne)
                {
                }
            }
        }
        Integer[] deviceIds = Helper.<Integer>ConvertToArray(deviceIdList,Integer.class);
        Arrays.sort(deviceIds);
        return deviceIds;
    }

    /**
     * Text before the first space. Example: "00:1f.2 SATA controller..." gives "00:1f.2".
     */
    protected String GetSlotName(String deviceInfo)
    {
        int firstSpaceIndex = deviceInfo.indexOf(" ");
        return deviceInfo.substring(0, firstSpaceIndex);
    }

    protected String RunLsPciCommand()
    {
        String result = Helper.RunShellCommand(LSPCI_COMMAND_FROM_SBIN);
        if(result.isEmpty())
        {
            // Fall back to the lspci command without /sbin
            result = Helper.RunShellCommand(LSPCI_COMMAND);
        }
        return result;
    }

    protected String RunLsUsbCommand()
    {
        String result = Helper.RunShellCommand(LSUSB_COMMAND_FROM_SBIN);
        if(result.isEmpty())
        {
            // Fall back to the lsusb command without /sbin
            result = Helper.RunShellCommand(LSUSB_COMMAND);
        }
        return result;
    }

    /**
     * AHCI is preferred over SATA IDE, so at most one SATA controller is made. A USB bridge
     * replaces the PCI IDE controller. Any exception is logged, and the controllers built so far
     * are returned.
     */
    protected ATAController[] CreateControllers(String deviceInfo) throws ATADeviceException
    {
        ArrayList<ATAController> list = new ArrayList<ATAController>();
        HDDController sataController;
        try
        {
            sataController = null;
            if(deviceInfo.contains(SATA_AHCI_CONTROLLER_PHRAZE))
            {
                sataController = CreateController(SATA_AHCI_CONTROLLER_PHRAZE, deviceInfo, PortCommutation.SATA);
            }
            else if(deviceInfo.contains(SATA_IDE_CONTROLLER_PHRAZE))
            {
                sataController = CreateController(SATA_IDE_CONTROLLER_PHRAZE, deviceInfo, PortCommutation.SATA);
            }
            if(sataController != null)
            {
                list.add(sataController);
            }
            if(!IsUbuntuOrFedora())
            {
                String lsUsbOutput = RunLsUsbCommand();
                HDDController ideController;
                if(IsIdeBridgePresent(lsUsbOutput))
                {
                    ideController = CreateIDEBridgeController();
                }
                else
                {
                    ideController = CreateController(IDE_CONTROLLER_PHRAZE, deviceInfo, PortCommutation.IDE);
                }
                // Added even when it ends up with no channels.
                list.add(ideController);
            }
        }
        catch(Exception e)
        {
            TalvodorLogger.WriteCritical(e);
        }
        ATAController[] result = new ATAController[list.size()];
        list.toArray(result);
        return result;
    }

    /**
     * Ports are taken in pairs: base, then control, with an odd trailing port ignored. Channel k
     * gets the k-th host id for both master and slave. Channels beyond the host count are dropped.
     * Example: ["4090","4080"] gives base 0x4090 and alt 0x4082.
     */
    protected void CreateChannels(HDDController controller,ArrayList<String> ports, String slotName, PortCommutation port) throws ATADeviceException
    {
        Integer[] deviceIds = GetDeviceIdentifiers(slotName);
        boolean isUbuntuOrFedoraLinux = IsUbuntuOrFedora();
        for(int i = 0; i < ports.size() - 1; i = i + 2)
        {
            String basePortString = ports.get(i);
            String altPortString = ports.get(i + 1);
            int basePort = Integer.parseInt(basePortString, 16);
            int altPort = Integer.parseInt(altPortString, 16) + ALT_PORT_OFFSET;
            HDDChannel channel = new HDDChannel(controller, basePort, altPort, port);
            int deviceIndex = i / 2;
            if(deviceIds.length > deviceIndex)
            {
                if(isUbuntuOrFedoraLinux)
                {
                    controller.Channels().add(channel);
                }
                else
                {
                    // Inserting at the front leaves the channels in reverse port order.
                    controller.Channels().add(0, channel);
                }
                int deviceId = deviceIds[deviceIndex];
                //For Ubuntu (Fedora), Master and Slave will be present in the same channel
                ATAUnknownDevice masterDevice = new ATAUnknownDevice(channel, ATADeviceLocation.dlMaster, deviceId);
                channel.SetMasterDevice(masterDevice);
                TalvodorLogger.WriteInfo("Device with Id=" + deviceId + " was added to channel with port " + channel.BasePort());
                ATAUnknownDevice slaveDevice = new ATAUnknownDevice(channel, ATADeviceLocation.dlSlave, deviceId);
                channel.SetSlaveDevice(slaveDevice);
                if(isUbuntuOrFedoraLinux)
                {
                    TalvodorLogger.WriteInfo("Device (Slave) with Id=" + deviceId + " was added to channel with port " + channel.BasePort());
                }
            }
        }
    }

    /**
     * Each kept port becomes one channel with only a master device, and base and alt come from the
     * same port. More ports than host ids throws, and channels already added stay on the
     * controller.
     */
    protected void CreateChannelsForAHCI(HDDController controller,ArrayList<String> ports, String slotName, PortCommutation port) throws ATADeviceException
    {
        Integer[] deviceIds = GetDeviceIdentifiers(slotName);
        boolean isUbuntuOrFedoraLinux = IsUbuntuOrFedora();
        for(int i = 0; i < ports.size(); i++)
        {
            String basePortString = ports.get(i);
            String altPortString = ports.get(i);
            int basePort = Integer.parseInt(basePortString, 16);
            int altPort = Integer.parseInt(altPortString, 16) + ALT_PORT_OFFSET;
            HDDChannel channel = new HDDChannel(controller, basePort, altPort, port);
            int deviceIndex = i;
            if(deviceIds.length > deviceIndex)
            {
                if(isUbuntuOrFedoraLinux)
                {
                    controller.Channels().add(channel);
                }
                else
                {
                    controller.Channels().add(0, channel);
                }
                int deviceId = deviceIds[deviceIndex];
                ATAUnknownDevice masterDevice = new ATAUnknownDevice(channel, ATADeviceLocation.dlMaster, deviceId);
                channel.SetMasterDevice(masterDevice);
                TalvodorLogger.WriteInfo("Device with Id=" + deviceId + " was added to channel with port " + channel.BasePort());
            }
            else
            {
                throw new ATADeviceException("deviceIds.size() <= deviceIndex");
            }

        }
    }

    /**
     * Removes the information before the information about first device
     *
     * @param deviceInfo String that contains the information about the devices
     * @param controllerPhrazeIndex index of start of controller's phraze
     * @return String with the information about the first device
     */
    protected String TakeSubstringStartingFromId(String deviceInfo, int controllerPhrazeIndex)
    {
        String result = "";
        char ch = deviceInfo.charAt(controllerPhrazeIndex);
        int index = controllerPhrazeIndex;
        char newLineChar = CommonConstants.NEW_LINE.charAt(0);
        while(ch != newLineChar && index >= 0)
        {
            //Go back character by character starting from id index
            index--;
            ch = (index >= 0) ? deviceInfo.charAt(index) : newLineChar;
        }
        result = deviceInfo.substring(index+1);
        return result;
    }

    /**
     * Checks if the size of the given port OK
     * for HardDisk (8) and CD/DVD (4)
     *
     * @param deviceInfo
     * @return
     */
    protected boolean IsPortSizeOK(String deviceInfo)
    {
        deviceInfo = deviceInfo.trim();
        int closingBracketIndex = deviceInfo.indexOf("]");
        String size = deviceInfo.substring(0, closingBracketIndex + 1);
        String portSizeString = size.replace(SIZE_PATTERN, "").replace("]", "");
        int portSize = -1;
        try
        {
            portSize = Integer.parseInt(portSizeString);
        }
        catch(NumberFormatException e)
        {
            TalvodorLogger.WriteWarning(e.getMessage());
        }
        return portSize == 8 || portSize == 4;
    }

    /**
     * Finds the ATA controllers of a system
     *
     * @return array of found controllers
     */
    @Override
    public ATAController[] FindDrives()
    {
        // Empty output from both lspci forms means no controllers, and the parse is skipped.
        String commandResult = RunLsPciCommand();
        if(commandResult.equals(""))
        {
            return new ATAController[0];
        }
        ATAController[] result = new ATAController[0];
        try
        {
            result = CreateControllers(commandResult);
        }
        catch(ATADeviceException ex)
        {
            TalvodorLogger.WriteError("LinuxRecognizer.CreateControllers: " + ex.toString());
        }
        return result;
    }

    /**
     * Looks for the port in lowercase hex without a prefix, e.g. 0x1f0 becomes "1f0". The
     * character two positions after the first match must be '1' or '0'; anything else, or no
     * match, throws.
     */
    public static boolean IsDiskAttached(int diskAtaPort)
    {
        String result = Helper.RunShellCommand(DISK_ATTACHED_COMMAND);
        String ataPort = Integer.toHexString(diskAtaPort);
        int indexOfFirstChar = result.indexOf(ataPort);
        if(indexOfFirstChar >= 0)
        {
            result = result.substring(indexOfFirstChar + ataPort.length()+2);
            char value = result.charAt(0);
            if(value=='1')
                return true;
            else if(value=='0')
                return false;
            else
                throw new UnsupportedOperationException("Unknown format of result for command "+DISK_ATTACHED_COMMAND);
        }
        else
        {
            throw new UnsupportedOperationException("Port "+ataPort+" is not available in the system");
        }
    }
}
