/*
 * Records which sub-ranges of a compared sector block failed to match. A result starts either
 * empty, meaning a match, or with a list of mismatching blocks. Further mismatches are folded in
 * through Merge, which combines ranges wherever BlockOfSectors.Merge returns a joined block. IsOK,
 * DifferenceCount and IntervalCount then summarize the list, and Merge and DifferenceCount lock on
 * the list itself.
 */
package talvodor.Common;

import dalmetix.BlockOfSectors;

import java.util.ArrayList;

public final class BlockComparisonResult {
	private final ArrayList<BlockOfSectors> __UnmatchedBlocks;
	private final BlockOfSectors __BlockCompared;
	
	/**
	 * The list is kept by reference, not copied, so later changes the caller makes to it show up
	 * in this result.
	 */
	public BlockComparisonResult(BlockOfSectors blockCompared, ArrayList<BlockOfSectors> unmatchedBlocks){
		if(blockCompared == null){
			throw new IllegalArgumentException("blockCompared");
		}
		if(unmatchedBlocks == null){
			throw new IllegalArgumentException("unmatchedBlocks");
		}
		
		__BlockCompared = blockCompared;
		__UnmatchedBlocks = unmatchedBlocks;
	}
	
	/**
	 * Creates object that signifies data match
	 * */
	public BlockComparisonResult(BlockOfSectors blockCompared){
		__BlockCompared = blockCompared;
		__UnmatchedBlocks = new ArrayList<BlockOfSectors>();
	}
	
	public boolean IsOK(){
		return __UnmatchedBlocks.isEmpty();
	}
	
	/**
	 * Folds another result's unmatched ranges into this one. Each incoming block is tried against
	 * the held blocks. Whenever BlockOfSectors.Merge returns a combined block, the held block is
	 * removed, the combined block replaces the incoming one and the index is reset. The final
	 * block is appended at the end.
	 */
	public void Merge(BlockComparisonResult comparisonResult){
		if(comparisonResult == null){
			throw new IllegalArgumentException("comparisonResult");
		}
		
		synchronized(__UnmatchedBlocks){
			// With nothing held yet, the other result's ranges are copied in as they are, with no
			// merging among themselves.
			if(__UnmatchedBlocks.isEmpty()){
				__UnmatchedBlocks.addAll(comparisonResult.__UnmatchedBlocks);
			}
			else{
				for(BlockOfSectors otherBlock : comparisonResult.__UnmatchedBlocks){
					for(int i = 0; i < __UnmatchedBlocks.size(); i++){
						BlockOfSectors thisBlock = __UnmatchedBlocks.get(i);
						
						BlockOfSectors mergedBlock = BlockOfSectors.Merge(thisBlock, otherBlock);						
						if(mergedBlock != null){
							__UnmatchedBlocks.remove(i);
							
							otherBlock = mergedBlock;
							i = 0;
						}
					}
					
					__UnmatchedBlocks.add(otherBlock);
				}
			}
		}
	}
	
	/**
	 * Sums the sector counts of all unmatched ranges; for example, ranges of 3 and 5 sectors give
	 * 8.
	 */
	public long DifferenceCount(){
		long result = 0;
		
		synchronized(__UnmatchedBlocks){
			for(BlockOfSectors block : __UnmatchedBlocks){
				result += block.LBCount();
			}
		}
		
		return result;
	}

	/**
	 * Wraps the block as a one-element mismatch result, so it goes through the same merging as any
	 * other Merge call.
	 */
	public void AddError(BlockOfSectors block) {
		ArrayList<BlockOfSectors> list = new ArrayList<BlockOfSectors>();
		list.add(block);
		BlockComparisonResult result = new BlockComparisonResult(block, list);
		Merge(result);
	}
	
	public BlockOfSectors BlockCompared(){
		return __BlockCompared;
	}
	
	public int IntervalCount(){
		return __UnmatchedBlocks.size();
	}
	
	public BlockOfSectors[] UnmatchedBlocks(){
		BlockOfSectors[] result = Helper.ConvertToArray(__UnmatchedBlocks, BlockOfSectors.class);
		return result;
	}
}
