package talvodor.Common;

/// The base of the comparers of blocks of sectors
public abstract class BlockComparer
{
}
