/*
 * Kinds of fill applied to sectors: Pattern, LBANumber, SecurityErase, NIST and DoD.
 */
package dalmetix.Enums;

public enum FillType
{
    Pattern,
    LBANumber,
    SecurityErase,
    NIST,
    DoD
}
