package dalmetix.System;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import dalmetix.Enums.PortCommutation;

// Runs inside the appliance stand-in (stubs/appliance): its /sys and uname
public class LinuxRecognizerTest
{
    // lspci lists the SATA controller first, without I/O ports
    @Test(timeout = 10000)
    public void ASataControllerWithoutPortsHasNoChannels() throws Exception
    {
        // The I/O ports line belongs to the SMBus controller listed next, so it must not be
        // counted as the SATA controller's channels.
        String lspci = "00:1f.2 IDE interface: Intel Corporation SATA IDE Controller (rev 05)\n\tFlags: bus master\n\n"
                + "00:1f.3 SMBus: Intel Corporation SMBus Controller (rev 05)\n\tI/O ports at 3000 [size=32]\n";
        assertEquals(0, new LinuxRecognizer().CreateController("SATA IDE Controller", lspci, PortCommutation.SATA).Channels().size());
    }
}
