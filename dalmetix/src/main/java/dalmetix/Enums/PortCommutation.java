package dalmetix.Enums;

public enum PortCommutation
{
    /// <summary>
    /// SATA түзмөктөрү
    /// </summary>
    SATA,
    
    /// <summary>
    /// PATA түзмөктөрү
    /// </summary>
    IDE,
    
    /// <summary>
    /// Прибор туташтырылбаган
    /// </summary>
    None
}
