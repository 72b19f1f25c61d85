/*
 * Checked exception for bridge failures; building it with a null or empty message throws
 * IllegalArgumentException.
 */
package dalmetix.IDEBridge;

public class MSCBOTDeviceException extends Exception {

    public MSCBOTDeviceException(String message) {
        super(message);
        if (message == null || message.length() == 0) {
            throw new IllegalArgumentException("message");
        }
    }
}
