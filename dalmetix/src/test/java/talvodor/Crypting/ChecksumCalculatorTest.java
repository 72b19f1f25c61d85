/*
 * Compares ChecksumCalculator with the JDK's MessageDigest for every HashType on 64 random
 * sectors. One calculator hashes the two halves in turn, and a second one is seeded with the state
 * saved after the first half and then hashes only the second half. Each calculator runs as its own
 * thread: Hash hands it a chunk with Update, notifies the monitor it was built with, and polls
 * IsRunning until the chunk is done.
 */
package talvodor.Crypting;

import static org.junit.Assert.assertEquals;

import dalmetix.Enums.HashType;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class ChecksumCalculatorTest
{
    // Java's names of the HashType values, by ordinal
    private static final String[] JAVA_NAMES = { "MD5", "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512" };
    private static final int SECTOR = 512;

    @Test
    public void DigestOfOnePassAndOfAResumedStateIsJavas() throws Exception
    {
        byte[] sectors = new byte[64 * SECTOR];
        // The fixed seed gives the same data on every run.
        new Random(1).nextBytes(sectors);
        int half = 32 * SECTOR;
        for (HashType type : HashType.values())
        {
            MessageDigest java = MessageDigest.getInstance(JAVA_NAMES[type.ordinal()]);
            String whole = Hex(java.digest(sectors));
            String head = Hex(java.digest(Arrays.copyOf(sectors, half)));
            Object monitor = new Object();
            ChecksumCalculator onePass = Started(type, monitor);
            Hash(onePass, monitor, sectors, 0, half);
            // A checksum read halfway must equal the digest of the first half alone, and hashing
            // must still carry on afterwards.
            assertEquals(type + " half way", head, onePass.GetChecksum());
            DigestState state = onePass.GetState();
            Hash(onePass, monitor, sectors, half, sectors.length);
            assertEquals(type + " one pass", whole, onePass.GetChecksum());
            onePass.Stop();
            // as ATADiskWritingThread does with the state a client saved
            Object resumedMonitor = new Object();
            ChecksumCalculator resumed = Started(type, resumedMonitor);
            // The state bytes taken after the first half must let this new calculator go on
            // exactly from there.
            resumed.SetState(new DigestState(resumed.DigestSize() + 16, state.GetState()));
            Hash(resumed, resumedMonitor, sectors, half, sectors.length);
            assertEquals(type + " resumed", whole, resumed.GetChecksum());
            resumed.Stop();
        }
    }

    private static ChecksumCalculator Started(HashType type, Object monitor)
    {
        ChecksumCalculator calculator = new ChecksumCalculator(type, monitor);
        calculator.start();
        return calculator;
    }

    // hands the sectors [from, to) to the calculator and waits until it has hashed them
    private static void Hash(ChecksumCalculator calculator, Object monitor, byte[] sectors, int from, int to) throws InterruptedException
    {
        calculator.Update(Arrays.copyOfRange(sectors, from, to), to - from);
        synchronized (monitor)
        {
            // Update only hands the chunk over; the notify on the shared monitor is what the test
            // uses to set the work going, and IsRunning turning false marks its end.
            monitor.notify();
        }
        while (calculator.IsRunning())
            Thread.sleep(1);
    }

    private static String Hex(byte[] bytes)
    {
        // Signum 1 makes BigInteger treat the bytes as unsigned, and padding to twice the length
        // keeps leading zero bytes, so a 16-byte MD5 digest always gives 32 hex digits.
        return String.format("%0" + bytes.length * 2 + "x", new BigInteger(1, bytes));
    }
}
