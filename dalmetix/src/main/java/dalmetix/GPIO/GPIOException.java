/*
 * Checked exception for GPIO failures, built empty, from a message, or wrapping another exception.
 */
package dalmetix.GPIO;

@SuppressWarnings("serial")
public class GPIOException extends Exception
{
    public GPIOException()
    {
        super();        
    }
    
    public GPIOException(String msg)
    {
        super(msg);
    }

    public GPIOException(Exception e)
    {
        super(e);
    }
}
