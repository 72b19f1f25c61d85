package dalmetix.Enums;

/**
 * Секторлорду сканерлөө жолдору
 *
 */
public enum MediaScanType
{
    /**
     * Башынан диск аягына чейин сканерлөө
     */
    Linear,
    
    /**
     * Диск аягынан башына чейин сканерлөө
     */
    Backward,
    
    /**
     * Reordering these constants changes their ordinal values and their natural ordering.
     */
    Fast
}
