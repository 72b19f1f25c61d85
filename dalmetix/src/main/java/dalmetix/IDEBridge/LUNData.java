/*
 * Builds a 12-byte per-LUN record, either from a device's identify data or as an empty entry for a
 * location. FromIdSector packs location and LBA48 bits, CHS geometry, a chosen UDMA mode,
 * command-set bits and the last sector number into public byte fields. Data then serializes those
 * fields in declaration order.
 */
package dalmetix.IDEBridge;

import dalmetix.ATADevice;
import dalmetix.Constants;
import dalmetix.Enums.ATADeviceLocation;

public final class LUNData {
    public byte LunBits;
    public byte NumCylindersMSB;
    public byte NumCylindersLSB;
    public byte NumHeads;
    public byte NumSectPerTrack;
    public byte MaxPIO;
    public byte UdmaTransferMode;
    public byte CommandSetSupport;
    public byte DriveCapacity0;
    public byte DriveCapacity1;
    public byte DriveCapacity2;
    public byte DriveCapacity3;

    /**
     * Transfer-mode codes; FromIdSector only ever picks UDMA2 or UDMA4 from these.
     */
    public static final int TRANSFER_MODE_UDMA0 = 0x40;
    public static final int TRANSFER_MODE_UDMA1 = 0x41;
    public static final int TRANSFER_MODE_UDMA2 = 0x42;
    public static final int TRANSFER_MODE_UDMA3 = 0x43;
    public static final int TRANSFER_MODE_UDMA4 = 0x44;
    public static final int TRANSFER_MODE_UDMA5 = 0x45;

    public static final int TRANSFER_MODE_PIO1 = 0x09;
    public static final int TRANSFER_MODE_PIO2 = 0x0a;
    public static final int TRANSFER_MODE_PIO3 = 0x0b;
    public static final int TRANSFER_MODE_PIO4 = 0x0c;

    public static final byte CONFIG_PIO_MODES = 0x07;
    /**
     * Used as a mask on device.UltraDMA(); 0x14 keeps only bits 2 and 4.
     */
    public static final byte CONFIG_UDMA_MODES = 0x14;

    public static LUNData FromIdSector(ATADeviceLocation location, ATADevice device)
    {
        if(device==null)
            throw  new  IllegalArgumentException("device");
        if(location==null)
            throw  new  IllegalArgumentException("location");

        LUNData res = new LUNData();
        // Bit 0 is always set, the location ordinal is shifted left by one, and bit 4 marks LBA48;
        // for example, ordinal 1 with LBA48 gives 0x13.
        res.LunBits = 1;
        res.LunBits |=(byte)(location.ordinal()<<1);
        res.LunBits |=0 ;//not marked as the last LUN
        if(device.LBA48Supported())
            res.LunBits |= 0x10;


        // Only the low 16 bits of the cylinder count survive the split into two bytes, and heads
        // and sectors per track are cut to one byte each.
        res.NumCylindersLSB =(byte)(device.CylinderCount() & 0xFF);
        res.NumCylindersMSB = (byte)((device.CylinderCount() >> 8) & 0xFF);
        res.NumHeads =(byte) device.HeadCount();
        res.NumSectPerTrack =(byte)device.SectorsPerTrackCount();
        res.MaxPIO = 0;


        res.UdmaTransferMode=0;


        short AvailableUDMA = (short) (device.UltraDMA() & CONFIG_UDMA_MODES);
        // UDMA4 takes priority over UDMA2 when both bits pass the mask; if neither passes, the
        // mode stays 0.
        if((AvailableUDMA&Constants.UDMA_MODE4)!=0)
        {
            res.UdmaTransferMode = (byte) (LUNData.TRANSFER_MODE_UDMA4);
        }
        else if((AvailableUDMA&Constants.UDMA_MODE2)!=0)
        {
            res.UdmaTransferMode = (byte) (LUNData.TRANSFER_MODE_UDMA2);
        }

        res.CommandSetSupport=(byte) (device.CommandSet83()&0xFF);

        // Stores the last sector number rather than the count, as 32 big-endian bits in
        // DriveCapacity0..3; for example, 1000 sectors gives 999, which is 00 00 03 E7.
        long maxSector = device.SectorCount() - 1;
        res.DriveCapacity3 = (byte)(maxSector & 0xFF);
        res.DriveCapacity2 = (byte)((maxSector >> 8) & 0xFF);
        res.DriveCapacity1 = (byte)((maxSector >> 16) & 0xFF);
        res.DriveCapacity0 = (byte)((maxSector >> 24) & 0xFF);



        return res;
    }

    /**
     * An empty entry carries only bit 0 and the location bits; every other field stays 0.
     */
    public static LUNData NoDevice(ATADeviceLocation location)
    {
        if(location==null)
            throw  new  IllegalArgumentException("location");

        LUNData res = new LUNData();
        res.LunBits = 1;
        res.LunBits|=(byte)(location.ordinal()<<1);
        return  res;
    }
    /**
     * Returns a new 12-byte array on each call, with the capacity bytes last and most significant
     * first.
     */
    public byte[] Data()
    {
        return new byte[]{
                LunBits,
                NumCylindersMSB,
                NumCylindersLSB,
                NumHeads,
                NumSectPerTrack,
                MaxPIO,
                UdmaTransferMode,
                CommandSetSupport,
                DriveCapacity0,
                DriveCapacity1,
                DriveCapacity2,
                DriveCapacity3};
    }
}
