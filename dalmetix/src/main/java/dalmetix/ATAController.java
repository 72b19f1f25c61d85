/*
 * Named holder for a controller's channels and sub-controllers. Channels and SubControllers return
 * the live lists, so callers add or remove entries directly. ATAChannel.IsTarget depends on the
 * order of Channels.
 */
package dalmetix;

import java.util.ArrayList;

public abstract class ATAController
{
    public ATAController(String description, String friendlyName)
    {
        __Description = description;
        __FriendlyName = friendlyName;
        __SubControllers = new ArrayList<ATAController>();
    }

    public String FriendlyName() { return __FriendlyName; }

    public String Description()
    {
        return __Description;
    }

    public final ArrayList<ATAChannel> Channels() { return __Channels; }

    public ArrayList<ATAController> SubControllers() { return __SubControllers; }

    private ArrayList<ATAChannel> __Channels = new ArrayList<ATAChannel>();
    private ArrayList<ATAController> __SubControllers;
    private String __Description;
    private String __FriendlyName;

    /**
     * Empty in this class.
     */
    public void RescanDevices()
    {
    	
    }
}
