/*
 * Holds a controller's channel array, description and friendly name, which are assigned only in
 * the constructor after checks that reject bad input with IllegalArgumentException naming the
 * parameter.
 */
package dalmetix.Information;

public final class ATAControllerInfo
{
    private ATAChannelInfo[] __Channels;
    private String __Description;
    private String __FriendlyName;

    public ATAControllerInfo(ATAChannelInfo[] channels, String description,String friendlyName)
    {
        // An empty channels array is accepted; only null is rejected.
        if(channels == null)
            throw new IllegalArgumentException("channels");
        if(description == null || description.length() == 0)
            throw new IllegalArgumentException("description");
        if(friendlyName == null || friendlyName.length() == 0)
            throw new IllegalArgumentException("friendlyName");
        __Channels = channels;
        __Description = description;
        __FriendlyName=friendlyName;
    }
}
