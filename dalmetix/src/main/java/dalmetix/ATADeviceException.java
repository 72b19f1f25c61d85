/*
 * Checked exception for device failures, built empty, from a message or from another exception.
 */
package dalmetix;

public class ATADeviceException extends Exception
{
    public ATADeviceException() { super(); }

    public ATADeviceException(String message) { super(message); }

    public ATADeviceException(Exception innerException) { super(innerException); }
}
