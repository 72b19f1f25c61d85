package dalmetix.Enums;

/**
 * Declaration order gives ir0 through ir7 ordinals 0 to 7, matching their names. irAlt follows
 * with ordinal 8.
 */
public enum IDERegister
{
    /// <summary>
    /// Маалымат регистри (ATA Data Register )
    /// </summary>
    ir0,
    
    ir1,
    
    /// <summary>
    /// Секторлордун саны
    /// </summary>    
    ir2,
    
    /// <summary>
    /// Төмөнкү 8 бит(LBA 7..0)
    /// </summary>
    ir3,
    
    /// <summary>
    /// 8.. 15 бит
    /// </summary>    
    ir4,
    
    /// <summary>
    /// 16...23 бит
    /// </summary>   
    ir5,
    /// <summary>
    /// IDE Master/Slave тандоо
    /// </summary>    
    ir6,
    
    ir7,
    
    irAlt
}
