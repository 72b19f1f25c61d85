package dalmetix;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class CopyBuffersAndBlocksTest
{
    @Test
    public void AMergedCopyJoinsTheBlocksThatALaterBlockBridges()
    {
        // The third block, 10 to 20, fills the gap between 0 to 10 and 20 to 30, so all three
        // merge into one block of 30 sectors from 0.
        ArrayList<BlockOfSectors> blocks = new ArrayList<BlockOfSectors>(Arrays.asList(
                new BlockOfSectors(0, 10), new BlockOfSectors(20, 10), new BlockOfSectors(10, 10)));
        assertEquals(Arrays.asList(new BlockOfSectors(0, 30)), BlockOfSectors.CreateMergedCopy(blocks));
    }

    @Test
    public void APatternBufferIsFilledAtTheGivenPosition()
    {
        // 2048 * 1024 = 2,097,152 bytes; bytes outside the filled range stay 0.
        PatternBuffer buffer = new PatternBuffer(2048 * 1024);
        buffer.Fill(512, new byte[] { 7, 8 });
        assertEquals(0, buffer.Buffer().ByteBuffer().get(0));
        assertEquals(7, buffer.Buffer().ByteBuffer().get(512));
        assertEquals(8, buffer.Buffer().ByteBuffer().get(513));
    }

    @Test
    public void FreeAllFreesABufferAllocatedForSeveralUsers() throws Exception
    {
        CopyBufferManager manager = new CopyBufferManager(512);
        // One allocation made for two users must still be released by a single FreeAll.
        manager.Allocate(2);
        manager.FreeAll();
        assertFalse(manager.IsAnyBufferAllocated());
    }

    @Test
    public void AResultWithoutSCSIResultCanBePrinted()
    {
        // With no SCSIResult set, toString gives the text null instead of throwing.
        assertEquals("null", new SCSIResultWithData(5, 0).toString());
    }
}
