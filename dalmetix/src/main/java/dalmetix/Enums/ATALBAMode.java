package dalmetix.Enums;

/**
 * lbamUnknown is declared first, so it has ordinal 0 and sorts before both bit widths.
 */
public enum ATALBAMode
{
    /// <summary>
    /// Белгисиз
    /// </summary>
    lbamUnknown,
    
    /// <summary>
    /// 28 битке иштейт
    /// </summary>
    lbam28,
    
    /// <summary>
    /// 48 битке иштейт
    /// </summary>
    lbam48
}
