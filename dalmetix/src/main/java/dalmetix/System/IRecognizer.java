package dalmetix.System;

import dalmetix.ATAController;

/**
 * The base interface for all classes that are able to recognize controllers
 */
public interface IRecognizer
{
    /**
     * Finds the ATA controllers of system
     * @return array of found controllers
     */
    ATAController[] FindDrives();
}
