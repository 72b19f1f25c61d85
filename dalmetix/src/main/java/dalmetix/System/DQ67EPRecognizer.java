package dalmetix.System;

import dalmetix.ATAController;
import dalmetix.ATADeviceException;
import dalmetix.ATAUnknownDevice;
import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.PortCommutation;
import dalmetix.HDDChannel;
import dalmetix.HDDController;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The class that is able to recognize ATA devices and controllers in the MotherBoard DQ67EP
 */
public class DQ67EPRecognizer extends LinuxRecognizer
{
    /*
0000:00:14.0 USB Controller: Intel Corporation Cougar Point USB Universal Host Controller (rev 05) (prog-if 00 [UHCI])
	Subsystem: Intel Corporation Cougar Point USB Universal Host Controller
	Flags: bus master, medium devsel, latency 64
	I/O ports at 3000 [size=32]
	Kernel driver in use: uhci_hcd

0000:00:14.1 USB Controller: Intel Corporation Cougar Point USB Universal Host Controller (rev 05) (prog-if 00 [UHCI])
	Subsystem: Intel Corporation Cougar Point USB Universal Host Controller
	Flags: bus master, medium devsel, latency 64
	I/O ports at 3020 [size=32]
	Kernel driver in use: uhci_hcd

0000:00:14.2 SIM Card Reader: Intel Corporation Device 1540
	Flags: fast devsel, IRQ 24
	Memory at d0203000 (64-bit, non-prefetchable) [size=256]

0000:00:14.3 USB Controller: Intel Corporation Cougar Point USB Universal Host Controller (rev 05) (prog-if 00 [UHCI])
	Subsystem: Intel Corporation Cougar Point USB Universal Host Controller
	Flags: bus master, medium devsel, latency 64
	I/O ports at 3040 [size=32]
	Capabilities: <access denied>
	Kernel driver in use: uhci_hcd

0000:00:14.4 PCI bridge: Intel Corporation 82801 Mobile PCI Bridge (rev a5) (prog-if 01 [Subtractive decode])
	Flags: fast devsel
	Bus: primary=00, secondary=02, subordinate=02, sec-latency=32
	I/O behind bridge: 00009000-00009fff
	Memory behind bridge: 92400000-925fffff
	Prefetchable memory behind bridge: 00000000d0500000-00000000d05fffff
	Secondary status: 66MHz+ fast devsel

0000:00:14.5 Multimedia controller: Intel Corporation Cougar Point HD Audio Controller (rev 05)
	Subsystem: Intel Corporation Cougar Point HD Audio Controller
	Flags: bus master, fast devsel, latency 0, IRQ 23
	Memory at d0210000 (64-bit, non-prefetchable) [size=16K]
	Capabilities: <access denied>
	Kernel driver in use: HDA Intel

0000:00:16.0 Communication controller: Intel Corporation Cougar Point MEI Controller #1 (rev 05)

0000:00:16.1 Communication controller: Intel Corporation Cougar Point MEI Controller #2 (rev 05)

0000:00:19.0 Ethernet controller: Intel Corporation Cougar Point Gigabit Network Connection (rev 05)
	Subsystem: Intel Corporation Device 304e
	Flags: fast devsel, IRQ 42
	Memory at d0400000 (32-bit, non-prefetchable) [size=128K]
	Memory at d0428000 (32-bit, non-prefetchable) [size=4K]
	Memory at d0427000 (32-bit, non-prefetchable) [size=4K]
	I/O ports at 4040 [size=32]

0000:00:1a.0 USB Controller: Intel Corporation Cougar Point USB2 Enhanced Host Controller #2 (rev 05) (prog-if 20 [EHCI])
	Subsystem: Intel Corporation Cougar Point USB2 Enhanced Host Controller
	Flags: bus master, medium devsel, latency 0, IRQ 16
	Memory at d0424000 (32-bit, non-prefetchable) [size=1K]
	Capabilities: <access denied>
	Kernel driver in use: ehci_hcd

0000:00:1b.0 Audio device: Intel Corporation Device 1c20 (rev 05)
	Subsystem: Intel Corporation Device 7270
	Flags: fast devsel, IRQ 22
	Memory at d0200000 (64-bit, non-prefetchable) [size=16K]
	Capabilities: <access denied>
	Kernel driver in use: HDA Intel

0000:00:1c.0 PCI bridge: Intel Corporation Cougar Point PCI Express Root Port 1 (rev b5) (prog-if 00 [Normal decode])
	Flags: fast devsel, IRQ 16
	Bus: primary=00, secondary=01, subordinate=01, sec-latency=0
	I/O behind bridge: 0000a000-0000afff
	Memory behind bridge: 92600000-926fffff
	Prefetchable memory behind bridge: 00000000d0300000-00000000d03fffff
	Secondary status: 66MHz- fast devsel
	Capabilities: <access denied>
	Kernel driver in use: pcieport

0000:00:1c.1 PCI bridge: Intel Corporation Cougar Point PCI Express Root Port 2 (rev b5) (prog-if 00 [Normal decode])
	Flags: fast devsel, IRQ 17
	Bus: primary=00, secondary=05, subordinate=05, sec-latency=0
	I/O behind bridge: 00005000-00005fff
	Memory behind bridge: 92200000-922fffff
	Prefetchable memory behind bridge: 00000000d0400000-00000000d04fffff
	Secondary status: 66MHz- fast devsel
	Capabilities: <access denied>
	Kernel driver in use: pcieport

0000:00:1c.4 PCI bridge: Intel Corporation Cougar Point PCI Express Root Port 5 (rev b5) (prog-if 00 [Normal decode])
	Flags: fast devsel, IRQ 28
	Bus: primary=00, secondary=03, subordinate=03, sec-latency=0
	I/O behind bridge: 00005000-00005fff
	Memory behind bridge: 92300000-923fffff
	Prefetchable memory behind bridge: 00000000d0400000-00000000d04fffff
	Secondary status: 66MHz- fast devsel
	Capabilities: <access denied>
	Kernel driver in use: pcieport

0000:00:1c.5 PCI bridge: Intel Corporation Cougar Point PCI Express Root Port 6 (rev b5) (prog-if 00 [Normal decode])
	Flags: fast devsel, IRQ 29
	Bus: primary=00, secondary=04, subordinate=04, sec-latency=0
	Memory behind bridge: 92100000-921fffff
	Secondary status: 66MHz- fast devsel
	Capabilities: <access denied>
	Kernel driver in use: pcieport

0000:00:1c.6 PCI bridge: Intel Corporation Cougar Point PCI Express Root Port 7 (rev b5) (prog-if 00 [Normal decode])
	Flags: fast devsel, IRQ 30
	Bus: primary=00, secondary=06, subordinate=07, sec-latency=0
	Memory behind bridge: 92700000-926fffff
	Prefetchable memory behind bridge: 00000000d0500000-00000000d05fffff
	Secondary status: 66MHz- fast devsel
	Capabilities: <access denied>
	Kernel driver in use: pcieport

0000:00:1d.0 USB Controller: Intel Corporation Cougar Point USB Universal Host Controller (rev 05) (prog-if 00 [UHCI])
	Subsystem: Intel Corporation Cougar Point USB Universal Host Controller
	Flags: bus master, medium devsel, latency 64
	I/O ports at 3060 [size=32]
	Kernel driver in use: uhci_hcd

0000:00:1d.1 USB Controller: Intel Corporation Cougar Point USB Universal Host Controller (rev 05) (prog-if 00 [UHCI])
	Subsystem: Intel Corporation Cougar Point USB Universal Host Controller
	Flags: bus master, medium devsel, latency 64
	I/O ports at 3080 [size=32]
	Kernel driver in use: uhci_hcd

0000:00:1d.2 USB Controller: Intel Corporation Cougar Point USB Universal Host Controller (rev 05) (prog-if 00 [UHCI])
	Subsystem: Intel Corporation Cougar Point USB Universal Host Controller
	Flags: bus master, medium devsel, latency 64
	I/O ports at 30a0 [size=32]
	Kernel driver in use: uhci_hcd

0000:00:1d.7 USB Controller: Intel Corporation Cougar Point USB2 Enhanced Host Controller #1 (rev 05) (prog-if 20 [EHCI])
	Subsystem: Intel Corporation Cougar Point USB2 Enhanced Host Controller
	Flags: bus master, medium devsel, latency 0, IRQ 16
	Memory at d0423000 (32-bit, non-prefetchable) [size=1K]
	Capabilities: <access denied>
	Kernel driver in use: ehci_hcd

0000:00:1e.0 PCI bridge: Intel Corporation 82801 PCI Bridge (rev a5) (prog-if 00 [Normal decode])
	Flags: fast devsel
	Bus: primary=00, secondary=08, subordinate=08, sec-latency=32
	I/O behind bridge: 0000c000-0000cfff
	Memory behind bridge: 92500000-925fffff
	Secondary status: 66MHz- fast devsel

0000:00:1f.0 ISA bridge: Intel Corporation Q67 Express Chipset Family LPC Controller (rev 05)
	Subsystem: Intel Corporation Device 1e49
	Flags: bus master, fast devsel, latency 0
	Capabilities: <access denied>
	Kernel driver in use: xpatch
	Kernel modules: xpatch

0000:00:1f.2 SATA controller: Intel Corporation Cougar Point 6 port SATA AHCI Controller (rev 05) (prog-if 01 [AHCI 1.0])
	Subsystem: Intel Corporation Device 1e49
	Flags: bus master, 66MHz, medium devsel, latency 0, IRQ 19
	I/O ports at 3100 [size=8]
	I/O ports at 3074 [size=4]
	I/O ports at 3078 [size=8]
	I/O ports at 3070 [size=4]
	I/O ports at 3020 [size=32]
	Memory at d0422000 (32-bit, non-prefetchable) [size=2K]
	Capabilities: <access denied>
	Kernel driver in use: ahci

0000:00:1f.3 SMBus: Intel Corporation Cougar Point SMBus Controller (rev 05)
	Subsystem: Intel Corporation Device 1e49
	Flags: medium devsel, IRQ 18
	Memory at d0220400 (64-bit, non-prefetchable) [size=256]
	I/O ports at 3000 [size=32]
	Kernel driver in use: i801_smbus
     */
    protected static final String CONTROLLER_PHRAZE = "00:1f.2";
    
    
    /**
     * Never returns null: if the phrase is absent, the controller comes back with no channels. The
     * portCommutation argument is not read here.
     */
    @Override
    protected HDDController CreateController(String controllerPhraze,String deviceInfo,PortCommutation portCommutation) throws ATADeviceException
    {
        // The first match is used, so with "00:1f.2" only the first occurrence in the listing is
        // considered.
        int controllerIndex= deviceInfo.indexOf(controllerPhraze);
        HDDController result = new HDDController("SATA Controller", "SATA Controller");
        if(controllerIndex>=0)
        {
            deviceInfo=TakeSubstringStartingFromId(deviceInfo, controllerIndex);
            String slotName=GetSlotName(deviceInfo);
            // Drops the first slotName.length() characters, so the text handed on starts just
            // after the slot name.
            deviceInfo= deviceInfo.substring(slotName.length());
            CreateSataChannels(result, slotName, deviceInfo);
        }
        return result;
    }
    
    @Override
    protected ATAController[] CreateControllers(String deviceInfo) throws ATADeviceException
    {
        // Any exception below is logged and whatever was added before it is still returned. For
        // example, if lsusb fails, the SATA controller stays in the list.
        ArrayList<ATAController> list = new ArrayList<>();
        try
        {
            HDDController sataController=null;
            // CreateController is only called when the phrase is present, so sataController stays
            // null otherwise.
            if(deviceInfo.contains(CONTROLLER_PHRAZE))
                sataController=CreateController(CONTROLLER_PHRAZE,deviceInfo,PortCommutation.SATA);
            if(sataController!=null)
                list.add(sataController);
            HDDController ideController =null;
            // lsusb runs whether or not a SATA controller was found.
            String lsUsbOutput =RunLsUsbCommand();
            if(IsIdeBridgePresent(lsUsbOutput))
                ideController=CreateIDEBridgeController();
            if(ideController!=null)
                list.add(ideController);
        }
        catch(Exception e)
        {
            TalvodorLogger.WriteCritical(e);
        }
        // Returns an empty array, never null, when nothing was found.
        ATAController[] result =new ATAController[list.size()];
        list.toArray(result);
        return result;
    }

    /**
     * The channel is created first because both devices take it in their constructor; they are
     * then attached to it as master and slave.
     */
    protected HDDChannel CreateSataChannel(HDDController controller,int basePort,int altPort,int masterId,int slaveId)
    {
        HDDChannel channel = new HDDChannel(controller,basePort,altPort,PortCommutation.SATA);
        ATAUnknownDevice master = new ATAUnknownDevice(channel,ATADeviceLocation.dlMaster,masterId);
        ATAUnknownDevice slave = new ATAUnknownDevice(channel,ATADeviceLocation.dlSlave,slaveId);
        channel.SetMasterDevice(master);
        channel.SetSlaveDevice(slave);
        return channel;
    }
    @Override
    protected Integer[] GetDeviceIdentifiers(String slotName)
    {
        // The slot directory path is BASE_DEVICE_DIRECTORY, a slash, SLOT_DIRECTORY_PREFIX and the
        // slot name joined together.
        File file = new File(BASE_DEVICE_DIRECTORY + "/" + SLOT_DIRECTORY_PREFIX + slotName);
        String[] children = file.list();
        ArrayList<Integer> deviceIdList = new ArrayList<Integer>();
        for(int i = 0; i < children.length; i++)
        {
            String childFile = children[i];
            //Example: host0
            if(childFile.startsWith(HOST_WORD))
            {
                // Only the part after HOST_WORD is parsed. An entry whose remainder is not a
                // number is skipped silently.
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
        // Sorting is numeric, not textual. For example, host10, host2 and host0 give [0, 2, 10]
        // rather than [0, 10, 2].
        Arrays.sort(deviceIds);
        return deviceIds;
    }
    
    protected void CreateSataChannels(HDDController controller,String slotName,String deviceInfo)
    {
        // Each id is written to the log on its own line before any channel is built.
        Integer[] deviceIds= GetDeviceIdentifiers(slotName);
        for(Integer id:deviceIds)
        {
            TalvodorLogger.Write(id.toString());
        }
        // With fewer than two ids no channel is added and the controller stays empty. Ids after
        // the second are ignored.
        if(deviceIds.length>=2)
        {
            // The primary channel takes the lowest id and the secondary the next one, in the
            // sorted order.
            HDDChannel primaryChannel=
            CreateSataChannel(controller, IDE_PRIMARY_BASE_PORT, IDE_PRIMARY_ALT_PORT, deviceIds[0], deviceIds[0]);
            controller.Channels().add(primaryChannel);
            HDDChannel secondaryChannel=
            CreateSataChannel(controller, IDE_SECONDARY_BASE_PORT, IDE_SECONDARY_ALT_PORT, deviceIds[1], deviceIds[1]);
            controller.Channels().add(secondaryChannel);
        }
    }
    
}
