/*
 * Abstract Runnable base that holds a command's result object; subclasses must override run,
 * because this default throws.
 */
package dalmetix.Commands;

public abstract class CommandBase implements Runnable
{
    protected Object __Result = null;
    
    public Object Result() 
    {
        return __Result;
    }
    
    public void run() 
    {
    	throw new UnsupportedOperationException("Implement in child classes.");
    }
}
