/*
 * Copy-buffer comparison for a second buffer that carries no SCSI result. Only buffer A's result
 * must be present and scsiOk before both buffers' data is compared sector by sector through the
 * inherited CompareByteBuffers. Otherwise the whole block is reported as unmatched.
 */
package talvodor.Common;

import dalmetix.BlockOfSectors;
import dalmetix.CopyBuffer;
import dalmetix.Enums.SCSIResult;

public class CopyBufferWithoutResultComparer extends CopyBufferComparer{

	@Override
	public BlockComparisonResult Compare(CopyBuffer copyBufferA, CopyBuffer copyBufferWithoutResult, BlockOfSectors block) {
		if(copyBufferA == null)
		{
			throw new IllegalArgumentException("copyBufferA");
		}	
		if(copyBufferWithoutResult == null)
		{
			throw new IllegalArgumentException("copyBufferB");
		}	
				
		if (copyBufferA.SCSIResultWithData()!=null &&
		    copyBufferA.SCSIResultWithData().SCSIResult()==SCSIResult.scsiOk) {
	
			BlockComparisonResult result = CompareByteBuffers(block,copyBufferA,copyBufferWithoutResult);
			return result;
		}
		else {
			BlockComparisonResult result = new BlockComparisonResult(block);
			result.AddError(block);
			return result;
		}
	}

}
