/*
 * Shared numeric settings: a 512-byte sector size, a readiness timeout, three error codes that
 * read as the negative ints -3, -11 and -99, and transfer-mode flags.
 */
package dalmetix;

public final class Constants {
    public static final int STANDARD_SECTOR_SIZE = 512;
    public static final int READY_TIMEOUT = 20000;
    public static final int SCSI_UNC_ERROR_CODE = 0xfffffffd;
    public static final int SCSI_ABRT_ERROR_CODE = 0xfffffff5;
    public static final int SCSI_OTHER_ERROR_CODE = 0xffffff9d;

    /**
     * Each UDMA and PIO value is a distinct power of two, so several of them can be combined into
     * one mask with OR and tested with AND.
     */
    public static final int UDMA_MODE0 = 1;
    public static final int UDMA_MODE1 = 2;
    public static final int UDMA_MODE2 = 4;
    public static final int UDMA_MODE3 = 8;
    public static final int UDMA_MODE4 = 16;
    public static final int UDMA_MODE5 = 32;

    public static final int PIO3_SUPPORTED = 1;
    public static final int PIO4_SUPPORTED = 2;
}
