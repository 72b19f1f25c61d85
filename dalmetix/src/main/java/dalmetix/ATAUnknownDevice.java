/*
 * An ATADevice for a device on a channel location that has no working operations. It reports that
 * it is not registered in the OS and not in disk-to-disk copy mode. Its getters return empty
 * arrays or null, and its other operations do nothing.
 */
package dalmetix;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.HashType;

public class ATAUnknownDevice extends ATADevice {
    public ATAUnknownDevice(ATAChannel channel, ATADeviceLocation location, int deviceId) {
        // Passes an empty array as the base class's fourth constructor argument.
        super(channel, location, deviceId, new byte[0]);
    }

    ;

    @Override
    boolean IsRegisteredInOS() {
        return false;
    }

    ;

    @Override
    void Uninstall() {
    }

    ;

    @Override
    byte[] StopDiskToDiskCopying() {
        return new byte[0];
    }

    ;

    /**
     * Returns null rather than a result set, so callers must check for null before using it.
     */
    @Override
    SCSIWritingResultSet FlushDiskToDiskCopyModeState() {
        return null;
    }

    ;

    @Override
    void UpdateChecksumCalculationState(byte[] checksumState) {
    }

    ;

    @Override
    byte[] GetChecksumCalculationState() {
        return new byte[0];
    }

    ;

    @Override
    void InitializeDiskToDiskCopying(String unreadableSectorsPattern, boolean calculateChecksum,
                                     HashType hashType) {
    }

    ;

    @Override
    void Stop() {
    }

    ;

    @Override
    boolean IsInDiskToDiskCopyMode() {
        return false;
    }

    ;
}
