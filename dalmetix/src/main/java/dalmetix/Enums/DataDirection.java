/*
 * Direction of a data transfer: in, out, or no data at all.
 */
package dalmetix.Enums;

/**
 * Маалымат багыты
 * 
 */
public enum DataDirection
{
    ddIn,
    ddOut,
    ddNone
}
