package dalmetix.System;

import dalmetix.ATAController;

import talvodor.Common.Helper;

/**
 * The class that can recognize ATA controllers of a system
 */
public final class DeviceRecognizer
{
    private static final String PROC_CPU_INFO_COMMAND = "cat /proc/cpuinfo";
    private static final String DQ67EP_MOTHERBOARD_CPU = "i3-2100T";

    /**
     * The recognizer to use
     */
    private final IRecognizer __Recognizer;

    public DeviceRecognizer()
    {
        // The recognizer is chosen once, here, from the text of /proc/cpuinfo.
        String cpuInfoResult = Helper.RunShellCommand(PROC_CPU_INFO_COMMAND);
        // A plain substring test, so any CPU line containing this model text selects the DQ67EP
        // recognizer. All other systems get LinuxRecognizer.
        if(cpuInfoResult.contains(DQ67EP_MOTHERBOARD_CPU))
        {
            __Recognizer = new DQ67EPRecognizer();
        }
        else
        {
            __Recognizer = new LinuxRecognizer();
        }
    }

    /**
     * Creates new instance of DeviceRecognizer and initializes it
     *
     * @param recognizer the recognizer to use
     */
    public DeviceRecognizer(IRecognizer recognizer)
    {
        // A null recognizer is rejected here, so Find never has to check for one.
        if(recognizer == null)
        {
            throw new IllegalArgumentException("recognizer");
        }
        __Recognizer = recognizer;
    }

    /**
     * Finds the ATA controllers of a system
     *
     * @return array of found controllers
     */
    public ATAController[] Find()
    {
        // The result comes straight from the chosen recognizer, without copying or filtering.
        return __Recognizer.FindDrives();
    }
}
