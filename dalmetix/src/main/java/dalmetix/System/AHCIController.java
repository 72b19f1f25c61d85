package dalmetix.System;

import dalmetix.HDDController;

/**
 * The controller for AHCI devices
 */
public class AHCIController extends HDDController
{
    /**
     * Creates new instance of this class and initializes it
     * @param description description
     * @param friendlyName friendly name
     */
    public AHCIController(String description,String friendlyName)
    {
        // Both names go to HDDController unchanged; any checks on them happen there.
        super(description, friendlyName);
    }
}
