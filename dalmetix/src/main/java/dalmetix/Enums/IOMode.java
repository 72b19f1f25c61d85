package dalmetix.Enums;

/**
 * IDE PIO / DMA режимдери
 * 
 */
public enum IOMode
{
    /**
     * DMA is declared first, so it has ordinal 0 and sorts before PIO.
     */
    DMA,
    PIO
}
