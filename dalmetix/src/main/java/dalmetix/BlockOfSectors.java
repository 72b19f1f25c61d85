/*
 * Represents an immutable run of logical blocks from LBA up to but not including LBA + LBCount,
 * with an optional access time that equality ignores. Static helpers treat lists of blocks as sets
 * of sectors. Merge joins blocks that overlap or touch, Intersect and NotIntersect split a pair
 * into its shared part and its non-shared parts, and the filter helpers keep only single-sector
 * blocks. Merge(list, block), IntersectAdd and RemoveBlocksWithMoreThanOneSector change the list
 * passed to them. The Create* methods build new lists that hold the same block objects.
 */
package dalmetix;

import java.util.ArrayList;

public final class BlockOfSectors
{
    /**
     * Rejects a negative count or a negative start. A zero count is allowed and gives an empty
     * block whose LastLBA is LBA - 1. The access time is stored without any check.
     */
    public BlockOfSectors(long LBA, long LBCount, long accessTime)
    {
        if (LBCount < 0)
        {
            throw new IllegalArgumentException("LBCount");
        }
        if (LBA < 0)
        {
            throw new IllegalArgumentException("LBA");
        }

        __LBA = LBA;
        __LBCount = LBCount;
        __AccessTime = accessTime;
    }

    public BlockOfSectors(long LBA, long LBCount)
    {
        this(LBA, LBCount, 0);
    }

    /**
     * Blocks can be merged when they overlap or when one ends exactly where the other starts. For
     * example, (0,10) and (10,5) can be merged because 0 + 10 == 10.
     */
    private static final boolean CanBlocksBeMerged(BlockOfSectors thisBlock, BlockOfSectors otherBlock)
    {
        return ((thisBlock.Intersects(otherBlock)) ||
                (thisBlock.LBA() == otherBlock.NextAfterLastLBA()) ||
                (thisBlock.NextAfterLastLBA() == otherBlock.LBA()));
    }

    /**
     * Tests containment against the exclusive end. For example, this (100,8) includes (104,4)
     * because 100 <= 104 and 108 <= 108, but it does not include (104,5).
     */
    public final boolean Includes(final BlockOfSectors readBlock)
    {
        if (readBlock == null)
        {
            throw new IllegalArgumentException("readBlock");
        }

        return ((__LBA <= readBlock.LBA()) && ((readBlock.LBA() + readBlock.LBCount()) <= (__LBA + __LBCount)));
    }

    /**
     * Each list entry is checked on its own, so a block that spans two adjacent entries is not
     * reported as included unless the list was merged first.
     */
    public static final boolean Includes(final ArrayList<BlockOfSectors> arrayOfBlocks, final BlockOfSectors block)
    {
        if (arrayOfBlocks == null)
        {
            throw new IllegalArgumentException("arrayOfBlocks");
        }
        if (block == null)
        {
            throw new IllegalArgumentException("block");
        }

        for (BlockOfSectors blockFromArray : arrayOfBlocks)
        {
            if (blockFromArray.Includes(block))
            {
                return true;
            }
        }

        return false;
    }

    public final long LBA()
    {
        return __LBA;
    }

    private final long __LBA;

    public final long LBCount()
    {
        return __LBCount;
    }

    private final long __LBCount;

    public final long AccessTime()
    {
        return __AccessTime;
    }

    private final long __AccessTime;

    /**
     * This is the exclusive end, one past the last sector.
     */
    public final long NextAfterLastLBA()
    {
        return __LBA + __LBCount;
    }

    public final long LastLBA()
    {
        return __LBA + __LBCount - 1;
    }

    /**
     * Uses LBA and LBCount only, so two blocks that differ only in access time are equal. Remove
     * and equality checks in the list helpers depend on this.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final BlockOfSectors other = (BlockOfSectors) obj;


        if (__LBA != other.__LBA)
        {
            return false;
        }
        if (__LBCount != other.__LBCount)
        {
            return false;
        }

        return true;
    }

    /**
     * Uses the same two fields as equals, and the long result is cut to int. For example, LBA 1
     * and count 2 give 47*7+1 = 330, then 47*330+2 = 15512.
     */
    @Override
    public int hashCode()
    {
        int hash = 7;
        hash = (int) (47 * hash + __LBA);
        hash = (int) (47 * hash + __LBCount);
        return hash;
       
    }

    /**
     * Compares inclusive ends, so blocks that only touch do not intersect. For example, (0,10) and
     * (9,5) intersect at sector 9, while (0,10) and (10,5) do not, because 10 > 9.
     */
    public boolean Intersects(BlockOfSectors otherBlock)
    {
        if (otherBlock == null)
        {
            throw new IllegalArgumentException("otherBlock");
        }

        boolean noIntersection = (__LBA > otherBlock.LastLBA()) || (otherBlock.LBA() > LastLBA());

        return !noIntersection;
    }

    /**
     * Returns the span from the smaller start to the larger last sector, or null when the blocks
     * neither overlap nor touch. For example, (0,10) and (10,5) give (0,15). The result always has
     * access time 0.
     */
    public static BlockOfSectors Merge(BlockOfSectors thisBlock, BlockOfSectors otherBlock)
    {
        if (thisBlock == null)
        {
            throw new IllegalArgumentException("thisBlock");
        }
        if (otherBlock == null)
        {
            throw new IllegalArgumentException("otherBlock");
        }

        BlockOfSectors result;

        if (CanBlocksBeMerged(thisBlock, otherBlock))
        {
            long thisLBA = thisBlock.LBA();
            long otherLBA = otherBlock.LBA();
            long thisLastLBA = thisBlock.LastLBA();
            long otherLastLBA = otherBlock.LastLBA();

            long newLBA = (thisLBA < otherLBA) ? thisLBA : otherLBA;
            long newLastLBA = (thisLastLBA < otherLastLBA) ? otherLastLBA : thisLastLBA;

            result = new BlockOfSectors(newLBA, newLastLBA - newLBA + 1);
        }
        else
        {
            result = null;
        }

        return result;
    }

    /**
     * Looks for the first entry, other than one equal to block, that block can merge with. It
     * removes both of them, puts the merged block back, and recurses so the merged block can take
     * in further neighbours. If no entry can be merged, the list is unchanged. Callers add block
     * to the list before calling, so that the removal of block takes it out.
     */
    public static void Merge(ArrayList<BlockOfSectors> arrayOfBlocks, BlockOfSectors block)
    {
        if (block == null)
        {
            throw new IllegalArgumentException("block");
        }
        if (arrayOfBlocks == null)
        {
            throw new IllegalArgumentException("arrayOfBlocks");
        }
        BlockOfSectors mergedBlock;

        for (int i = 0; i < arrayOfBlocks.size(); i++)
        {
            final BlockOfSectors blockFromArray = arrayOfBlocks.get(i);

            // Skips the entry equal to block, because block is already in the list and would
            // otherwise merge with itself.
            if (blockFromArray.equals(block))
            {
                continue;
            }
            else if (CanBlocksBeMerged(block, blockFromArray))
            {
                mergedBlock = Merge(block, blockFromArray);

                arrayOfBlocks.remove(block);
                arrayOfBlocks.remove(blockFromArray);

                // After two removals the list may be shorter than i, and add(i, ...) would then
                // throw. For example, with [B, A] and block B, A matches at i = 1, both are
                // removed, the size becomes 0, and the merged block is appended.
                if (i > arrayOfBlocks.size())
                {
                    arrayOfBlocks.add(mergedBlock);
                }
                else
                {
                    arrayOfBlocks.add(i, mergedBlock);
                }
                // The larger merged block may now overlap or touch entries it did not reach
                // before.
                Merge(arrayOfBlocks, mergedBlock);

                break;
            }
        }
    }

    /**
     * Builds a new list by adding each source block and merging it right away, and leaves the
     * source list unchanged. For example, [(0,5),(5,5),(20,1)] gives [(0,10),(20,1)]. Adding (5,5)
     * merges it with (0,5), while (20,1) neither overlaps nor touches (0,10).
     */
    public static ArrayList<BlockOfSectors> CreateMergedCopy(ArrayList<BlockOfSectors> arrayOfBlocks)
    {
        if (arrayOfBlocks == null)
        {
            throw new IllegalArgumentException("arrayOfBlocks");
        }
        Object[] contents = arrayOfBlocks.toArray();
        Object[] newArray = new Object[contents.length];
        System.arraycopy(contents, 0, newArray, 0, contents.length);
        ArrayList<BlockOfSectors> result = new ArrayList<BlockOfSectors>(newArray.length);

        for(Object newObj:arrayOfBlocks)
        {
            BlockOfSectors newBlock = (BlockOfSectors)newObj;
            result.add(newBlock);
            Merge(result, newBlock);
        }

        return result;
    }
    
    /**
     * Returns a new list with the same block references in the same order. Because blocks are
     * immutable, adding or removing entries in the copy does not affect the source list.
     */
    public static ArrayList<BlockOfSectors> CreateDeepCopy(ArrayList<BlockOfSectors> arrayOfBlocks)
    {
        if (arrayOfBlocks == null)
        {
            throw new IllegalArgumentException("arrayOfBlocks");
        }
        Object[] contents = arrayOfBlocks.toArray();
        Object[] newArray = new Object[contents.length];
        System.arraycopy(contents, 0, newArray, 0, contents.length);
        ArrayList<BlockOfSectors> result = new ArrayList<BlockOfSectors>(newArray.length);

        for(Object newObj:newArray)
        {
            BlockOfSectors newBlock = (BlockOfSectors)newObj;
            result.add(newBlock);
        }

        return result;
    }    

    /**
     * Returns the shared part, from the larger start to the smaller last sector, or null when the
     * blocks do not intersect. For example, (0,10) and (5,10) give (5,5).
     */
    public static BlockOfSectors Intersect(BlockOfSectors thisBlock, BlockOfSectors otherBlock)
    {
        if (thisBlock == null)
        {
            throw new IllegalArgumentException("thisBlock");
        }
        if (otherBlock == null)
        {
            throw new IllegalArgumentException("otherBlock");
        }

        BlockOfSectors result;

        if (thisBlock.Intersects(otherBlock))
        {
            long thisLBA = thisBlock.LBA();
            long otherLBA = otherBlock.LBA();
            long thisLastLBA = thisBlock.LastLBA();
            long otherLastLBA = otherBlock.LastLBA();

            long newLBA = (thisLBA < otherLBA) ? otherLBA : thisLBA;
            long newLastLBA = (thisLastLBA < otherLastLBA) ? thisLastLBA : otherLastLBA;

            result = new BlockOfSectors(newLBA, newLastLBA - newLBA + 1);
        }
        else
        {
            result = null;
        }

        return result;
    }

    /**
     * Returns the sectors in the span of both blocks that lie outside their overlap: at most a
     * left part and a right part. It returns an empty list both when the blocks do not intersect
     * and when they are identical. For example, (0,10) and (5,10) give (0,5) and (10,5).
     */
    public static ArrayList<BlockOfSectors> NotIntersect(BlockOfSectors thisBlock, BlockOfSectors otherBlock)
    {
        if (thisBlock == null)
        {
            throw new IllegalArgumentException("thisBlock");
        }
        if (otherBlock == null)
        {
            throw new IllegalArgumentException("otherBlock");
        }

        ArrayList<BlockOfSectors> result = new ArrayList<BlockOfSectors>();

        BlockOfSectors intersection = Intersect(thisBlock, otherBlock);

        if (intersection == null)
        {
            return result;
        }
        else
        {
            long firstLBA = Math.min(thisBlock.LBA(), otherBlock.LBA());
            long lastLBA = Math.max(thisBlock.LastLBA(), otherBlock.LastLBA());

            if (firstLBA < intersection.LBA())
            {
                result.add(new BlockOfSectors(firstLBA, intersection.LBA() - firstLBA));
            }
            if (lastLBA > intersection.LastLBA())
            {
                result.add(new BlockOfSectors(intersection.NextAfterLastLBA(), lastLBA - intersection.LastLBA()));
            }

            return result;
        }
    }

    /**
     * The first entry that overlaps block is replaced by their intersection. If none overlaps,
     * block itself is appended. The method returns whatever it added. For example, [(0,10)] with
     * block (5,10) becomes [(5,5)], and (5,5) is returned. Touching blocks do not count as
     * overlapping, so they are appended.
     */
    public static BlockOfSectors IntersectAdd(ArrayList<BlockOfSectors> arrayOfBlocks, BlockOfSectors block)
    {
        if (arrayOfBlocks == null)
        {
            throw new IllegalArgumentException("arrayOfBlocks");
        }
        if (block == null)
        {
            throw new IllegalArgumentException("block");
        }
        BlockOfSectors blockToIntersectWith = null;

        for (BlockOfSectors blockFromArray : arrayOfBlocks)
        {
            if (blockFromArray.Intersects(block))
            {
                blockToIntersectWith = blockFromArray;
                break;
            }
        }

        BlockOfSectors newBlock = block;

        if (blockToIntersectWith != null)
        {
            arrayOfBlocks.remove(blockToIntersectWith);

            newBlock = Intersect(blockToIntersectWith, block);

            if (newBlock.LBCount() == 0)
            {
                newBlock = Merge(blockToIntersectWith, block);
            }
        }

        arrayOfBlocks.add(newBlock);

        return newBlock;
    }

    /**
     * Walks backwards so that each removal shifts only indices that have already been visited.
     * Blocks of zero or one sector are kept.
     */
    public static void RemoveBlocksWithMoreThanOneSector(ArrayList<BlockOfSectors> array)
    {
        if (array == null)
        {
            throw new IllegalArgumentException("array");
        }

        for (int i = array.size() - 1; i >= 0; i--)
        {
            if (array.get(i).LBCount() > 1)
            {
                array.remove(i);
            }
        }
    }

    /**
     * Keeps only blocks of at most one sector, then merges runs of consecutive sectors, and leaves
     * the input unchanged. For example, [(3,1),(4,1),(10,8)] gives [(3,2)].
     */
    public static ArrayList<BlockOfSectors> CreateMergedCopyWithoutLongBlocks(ArrayList<BlockOfSectors> arrayList)
    {
        if (arrayList == null)
        {
            throw new IllegalArgumentException("arrayList");
        }
        ArrayList<BlockOfSectors> sourceCopy = CreateDeepCopy(arrayList);
        RemoveBlocksWithMoreThanOneSector(sourceCopy);
        return CreateMergedCopy(sourceCopy);
    }

    @Override
    public String toString()
    {
        return "Block (" + __LBA + ", " + __LBCount + ")";
    }

}
