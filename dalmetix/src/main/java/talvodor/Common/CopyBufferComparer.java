/*
 * Compares two copy buffers sector by sector over a block and reports runs of differing sectors as
 * unmatched blocks. Compare first checks both buffers' SCSI results. Only when both are scsiOk
 * does CompareByteBuffers walk the data; otherwise the whole block is recorded as unmatched. Data
 * is read from ByteBuffers or from byte arrays, depending on whether buffer A is static.
 */
package talvodor.Common;

import dalmetix.ATADisk;
import dalmetix.BlockOfSectors;
import dalmetix.Constants;
import dalmetix.CopyBuffer;
import dalmetix.Enums.SCSIResult;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class CopyBufferComparer extends BlockComparer{

	
	/**
	 * Byte-by-byte check of one sector starting at offset, stopping at the first difference.
	 */
	private boolean CompareTwoSectors(int offset, int sectorSize, byte[] arrayA, byte [] arrayB) {
		boolean areEqualSectors = true;
		int lastByte = offset + sectorSize;
		for (int i = offset;i<lastByte;i++) {
			if (GetByteFromArray(arrayA,i)!=GetByteFromArray(arrayB,i)) {
				areEqualSectors = false;
				break;
			}
		}
		return areEqualSectors;
	}

	private byte GetByteFromArray(byte[] array, int i) {
		return array[i];
	}

	/**
	 * Delegates to ATADisk.CompareByteBuffers, passing the sector's start and end offsets each
	 * divided by 8.
	 */
	private boolean CompareTwoSectors(int offset, int sectorSize, ByteBuffer byteBufferA, ByteBuffer byteBufferB) {
		return ATADisk.CompareByteBuffers(byteBufferA, byteBufferB, offset/8, (offset+sectorSize)/8);
	}
	

	
	protected BlockComparisonResult CompareByteBuffers(BlockOfSectors block, CopyBuffer copyBufferA, CopyBuffer copyBufferB) {
		ArrayList<BlockOfSectors> unmatchedBlocks = new ArrayList<BlockOfSectors>();
		
		int sectorSize = Constants.STANDARD_SECTOR_SIZE;
		
		long lastIndex = block.LBCount()*sectorSize;
		
		ByteBuffer byteBufferA = copyBufferA.IsStaticByteBuffer() ? copyBufferA.ByteBuffer() : null;
		ByteBuffer byteBufferB = copyBufferB.IsStaticByteBuffer() ? copyBufferB.ByteBuffer() : null;
		
		// Only buffer A's kind picks the path, so callers must pass two buffers of the same kind.
		// Both positions are rewound to 0 before comparing.
		if (byteBufferA!=null) {
			byteBufferA.position(0);
			byteBufferB.position(0);
		}
		
		byte[] arrayA = copyBufferA.IsStaticByteBuffer() ? null : copyBufferA.ByteData();
		byte[] arrayB = copyBufferB.IsStaticByteBuffer() ? null : copyBufferB.ByteData();
		
		
		long firstWrongLBA = -1;
		
		// firstWrongLBA is -1 outside a run of differing sectors and holds the run's first LBA
		// inside one; a run closes at the next equal sector. Example: a block at LBA 100 with 5
		// sectors whose sectors 1 and 2 differ sets firstWrongLBA to 101. Sector 3 then matches,
		// giving lastLBA 103, so block (101, 2) is added.
		for (int offset = 0;  offset < lastIndex;  offset+= sectorSize) {
			boolean areEqualSectors = true;
			if (byteBufferA!=null) {
				areEqualSectors = CompareTwoSectors(offset, sectorSize, byteBufferA, byteBufferB);
			}
			else {
				areEqualSectors = CompareTwoSectors(offset, sectorSize, arrayA, arrayB);
			}
		
			if (areEqualSectors) {
				if (firstWrongLBA>=0) {
					long lastLBA = block.LBA()+offset/sectorSize;
					unmatchedBlocks.add(new BlockOfSectors(firstWrongLBA,(int) (lastLBA-firstWrongLBA)));
					firstWrongLBA = -1;
				}	
			}	
			else {
				if (firstWrongLBA<0) {
					//Start section with error
					firstWrongLBA =  block.LBA()+offset/sectorSize;
				}	
			}	
		}	

		// A run still open at the block's end is closed up to LBA()+LBCount(); in the example
		// above, if sectors 3 and 4 also differed, the block would be (101, 4).
		if (firstWrongLBA>=0) {
			unmatchedBlocks.add(new BlockOfSectors(firstWrongLBA,(int) (block.LBA()+block.LBCount()-firstWrongLBA)));
		}	
		
		
		BlockComparisonResult result = (unmatchedBlocks.size()>0) ? new BlockComparisonResult(block,unmatchedBlocks) : new BlockComparisonResult(block);
		
		
		return result;
	}
	
	/**
	 * A missing or non-scsiOk SCSI result on either side marks the whole block unmatched without
	 * reading any data.
	 */
	public BlockComparisonResult Compare(CopyBuffer copyBufferA, CopyBuffer copyBufferB, BlockOfSectors block) {
		if(copyBufferA == null)
		{
			throw new IllegalArgumentException("copyBufferA");
		}	
		if(copyBufferB == null)
		{
			throw new IllegalArgumentException("copyBufferB");
		}	
				
		if (copyBufferA.SCSIResultWithData()!=null &&
				copyBufferB.SCSIResultWithData()!=null &&
				copyBufferA.SCSIResultWithData().SCSIResult()==SCSIResult.scsiOk&&
				copyBufferB.SCSIResultWithData().SCSIResult()==SCSIResult.scsiOk) {
	
			BlockComparisonResult result = CompareByteBuffers(block,copyBufferA,copyBufferB);
			return result;
		}
		else {
			BlockComparisonResult result = new BlockComparisonResult(block);
			result.AddError(block);
			return result;
		}
	}
}
