/*
 * Runs the DiskSense server as a console process. A static block loads and checks the version text
 * once, then main builds one instance whose RunServer reacts to start, stop and exit lines read
 * from standard input. Start builds a DrivesMediator and a CommandPacketRouter and hooks a
 * DSEthernetRouter into that router. Stop shuts the router down. Both report through the console
 * writer that RunServer creates, so RunServer must run before either of them. The __IsStarted flag
 * keeps start and stop from repeating, and tells the final cleanup whether a Stop is still owed.
 */
package quareLio;

import dalmetix.DrivesMediator;

import talvodor.Common.CommonConstants;
import talvodor.Common.TalvodorLogger;
import talvodor.Common.Helper;
import talvodor.Communication.CommandPacketRouter;
import talvodor.Communication.Tcp.TcpCommunicationException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

import org.jdesktop.application.Application;

public class DSEthernetApplication
{
    private static final String NO_START = "no_start";
    private static final String WINDOW_MODE = "window";
    private static final String STOP_COMMAND = "stop";
    private static final String START_COMMAND = "start";
    private static final String EXIT_COMMAND = "exit";

    static private String        __Version = null;

    static private String[]     __StartupParams              = null;
    private       CommandPacketRouter __Router                 = null;
    private       DrivesMediator      __DrivesMediator         = null;
    private       boolean            __IsStarted            = false;
    private       BufferedWriter     __MainWriter               = null;


    /**
     * Runs once, when the class is initialized, and reads the version file from the folder
     * returned by GetApplicationPath. A missing file stores an error text and a read failure
     * leaves null. Both cases reach the exception below, because the error text contains no dot,
     * so class initialization fails and nothing else in the class can run.
     */
    static
    {
        String applicationPath = GetApplicationPath();
        File versionFile = new File(applicationPath + '/' + CommonConstants.VERSION_FILE_NAME);
        if(!versionFile.exists())
        {
            String error = "Version file is not found!";
            TalvodorLogger.WriteCritical(error);
            __Version = error;
        }
        else
        {
            try
            {
                FileReader fileReader = new FileReader(versionFile);
                // The char buffer is sized from the file length in bytes, and a single read call
                // fills at most that many chars.
                char [] versionChars = new char[(int) versionFile.length()];
                fileReader.read(versionChars, 0, versionChars.length);
                __Version = new String(versionChars);

            }
            catch(IOException e)
            {
                TalvodorLogger.WriteCritical(e);
            }

        }
        // Splitting on a literal dot must give exactly three parts. For example "2.1.7" gives 3
        // and passes, while "2.1" gives 2 and throws. A trailing newline stays inside the last
        // part and does not change the count.
        if (__Version == null || __Version.split("[.]").length != 3)
            throw new UnsupportedOperationException("Version must contain 3 numbers!");

    }
    
    
    /**
     * Appends a newline and flushes at once, so each message reaches the console before the next
     * step runs.
     */
    private void WriteToConsole(BufferedWriter writer, String message)throws IOException
    {
        writer.write(message + '\n');
        writer.flush();
    }

    /**
     * Creates the working folder first, then the temp folder inside the same constants. A temp
     * folder that was just created is already empty, so only a temp folder that already existed is
     * emptied through Helper.
     */
    private void ClearTempFolder()
    {
        File folder = new File(CommonConstants.WORKING_FOLDER);
        if(!folder.exists())
            folder.mkdir();


        folder = new File(CommonConstants.TEMP_FOLDER);
        if(!folder.exists())
        {
            folder.mkdir();
            return;
        }

        Helper.EmptyDirectory(CommonConstants.TEMP_FOLDER);
    }

    /**
     * Prints the banner and starts once before reading any input. It then handles each line until
     * "exit" or end of input. A failure in that first Start leaves the loop through the catch
     * blocks, while a failed restart is reported and reading continues. Unknown lines are ignored,
     * and start or stop act only when the flag shows they would change state.
     */
    private void RunServer() throws IOException
    {
        String command = "";
        
        InputStreamReader inReader = new InputStreamReader(System.in);
        BufferedReader reader = new BufferedReader(inReader);
        OutputStreamWriter outWriter = new OutputStreamWriter(System.out);
        // Kept in a field because Start and Stop write their status messages through it.
        __MainWriter =  new BufferedWriter(outWriter);
        
        __MainWriter.write("DS Ethernet, Version " + __Version + '\n');
        __MainWriter.write("Initializing DiskSense..." + '\n');
        
        __MainWriter.flush();
        try
        {
            Start();
            while(!command.equals(EXIT_COMMAND))
            {
                command = reader.readLine();
                // end of input is treated like the exit command
                if(command == null)
                    break;
                // Restarts only when stopped. A TcpCommunicationException here is printed without
                // a newline, and the loop waits for the next line instead of ending.
                if(command.equals(START_COMMAND) && !__IsStarted)
                    try
                    {
                        Start();
                    }
                    catch (TcpCommunicationException e)
                    {
                        TalvodorLogger.WriteCritical(e);
                        __MainWriter.write(e.getMessage());
                        continue;
                    }
                if(command.equals(STOP_COMMAND) && __IsStarted)
                    Stop();
            }
        }
        catch(IOException e)
        {
            __MainWriter.write(e.getMessage());
            TalvodorLogger.WriteError(e);
        }
        catch(TcpCommunicationException e)
        {
            __MainWriter.write(e.getMessage());
            TalvodorLogger.WriteError(e);
        }
        finally
        {
            // Runs after exit, end of input or a caught error. It also runs when Start throws its
            // unchecked exception for zero controllers; __IsStarted is already true in that case,
            // so the router is still stopped before the streams close and the application exits.
            if(__IsStarted)
                Stop();
            __MainWriter.flush();
            reader.close();
            __MainWriter.close();
            Application.getInstance().exit();
        }


    }


    /**
     * Each call clears temp files, then builds a fresh DrivesMediator and router. __Router is
     * assigned before DSEthernetRouter is constructed because that constructor may call Stop,
     * which uses __Router, and then end the process.
     */
    public void Start() throws TcpCommunicationException, IOException
    {
            ClearTempFolder();
            __DrivesMediator = new DrivesMediator();
            String message = "DiskSense has started succesfully.";
            __Router = new CommandPacketRouter(__DrivesMediator);
            __Router.OtherRouter = new DSEthernetRouter(this,__Router.GPIOMediator());

            // A router that failed to initialize ends the process with status 0 once the message
            // has been printed.
            if(!__Router.IsInitialized())
            {
                message = "DiskSense has encountered an initialization error";
                TalvodorLogger.WriteCritical(message);
                WriteToConsole(__MainWriter, message);
                System.exit(0);
            }
            // The flag is set before the controller check. If no controllers are found, the
            // exception below escapes and RunServer's finally block still calls Stop.
            this.__IsStarted = true;

            if (__DrivesMediator.GetControllers().length>0)
            {
                message = "DiskSense has started succesfully.";
                TalvodorLogger.WriteInfo(message);
                WriteToConsole(__MainWriter, message);
            }
            else
            {
                message = "DiskSense didn't find any SATA controllers.";
                TalvodorLogger.WriteCritical(message);
                WriteToConsole(__MainWriter, message);
                throw new UnsupportedOperationException(message);
            }

    }

    /**
     * Stops the current router and reports it. It relies on Start having set __Router and on
     * RunServer having created __MainWriter.
     */
    public void Stop() throws IOException
    {
        this.__Router.Stop();
        this.__IsStarted = false;

        String message = "DiskSense has been stopped.";
        TalvodorLogger.WriteInfo(message);
        
        __MainWriter.write(message + '\n');
        __MainWriter.flush();
    }
    public static String GetVersion()
    {
        return __Version;
    }

    /**
     * Turns the class resource URL into the folder that holds the class file or its jar, keeping
     * the trailing separator. Example with "/" as separator:
     * "file:/opt/ds/app.jar!/quareLio/DSEthernetApplication.class" loses "file:". It is then cut
     * after ".jar" to "/opt/ds/app.jar". Finally it is cut after the last separator to "/opt/ds/".
     */
    public static String GetApplicationPath()
    {
        URL loc = DSEthernetApplication.class.getResource("DSEthernetApplication.class");
        try 
        {
            // Decoding turns escapes such as %20 back into characters before the path is searched
            // and cut.
            String pathString = URLDecoder.decode(loc.getPath(), "UTF-8");
            
            if(pathString.startsWith("file:"))
                pathString = pathString.substring("file:".length());
            
            int jarIndex = pathString.indexOf(".jar!");
            if(jarIndex > -1)
                pathString = pathString.substring(0, jarIndex+".jar".length());
            String sep = System.getProperty("file.separator");
            int pathSepIndex = pathString.lastIndexOf(sep);
            if(pathSepIndex > -1)
                pathString = pathString.substring(0, pathSepIndex + sep.length());
            
            return pathString;
        }
        catch (UnsupportedEncodingException uee) 
        {
            TalvodorLogger.WriteError(uee);
            return "";
        }
    }

    /**
     * Entry point: one instance runs the console loop until that loop ends.
     */
    public static void main(String[] args) throws IOException
    {
       
        DSEthernetApplication application = new DSEthernetApplication();
        application.RunServer();
    }    
}
