package tests;

import talvodor.Communication.Tcp.TcpCommunicationException;

import org.jdesktop.application.FrameView;

/**
 * The main frame of DiskSense2App (nothing launches the application: it is kept for the build).
 */
public class DiskSense2View extends FrameView
{
    public DiskSense2View() throws TcpCommunicationException
    {
        // The frame is bound to the DiskSense2App instance that Application.getInstance returns.
        super(DiskSense2App.getApplication());
    }
}
