package talvodor.Common;

import dalmetix.Constants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;

/**
 * Stores one Java-serialized object in raw sectors of the boot device, starting at byte offset lba
 * * STANDARD_SECTOR_SIZE.
 */
public final class ObjectToSectorSerializer
{
	private static final String DEVICE_FOLDER_PREFIX = "/dev/";

	private ObjectToSectorSerializer()
	{
	}
	
	public static final void Serialize(Serializable object, long lba, int sectorCount) throws FileNotFoundException, IOException
	{
		if (object == null)
			throw new IllegalArgumentException("settings");
		
		// Sectors below 50 and sector 63 itself are refused. Deserialize applies the same check.
		if (lba < 50 || lba == 63)
			throw new IllegalArgumentException("lba < 50 || lba == 63: " + lba);

		// A range that starts below 63 must end before it: lba 60 with 2 sectors passes (60 + 2 =
		// 62), but lba 61 with 2 sectors is refused (61 + 2 = 63).
		if (lba < 63 && lba + sectorCount >= 63)
			throw new IllegalArgumentException("lba < 63 && lba + sectorCount >= 63: " + lba);
		
		if (sectorCount < 0)
			throw new IllegalArgumentException("sectorCount < 0");

		String bootDevice = DEVICE_FOLDER_PREFIX + Helper.FindBootDevice();

		File f = new File(bootDevice);
		RandomAccessFile file = new RandomAccessFile(f, "rw");

		try
		{
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			ObjectOutputStream stream = new ObjectOutputStream(byteStream);
			stream.writeObject(object);

			// The size check runs before anything is written to the device, so an oversized object
			// leaves the sectors unchanged.
			if (byteStream.toByteArray().length > sectorCount * Constants.STANDARD_SECTOR_SIZE)
				throw new UnsupportedOperationException("Bytes array > @sectorCount. It's necessary to implement serialization/deserialization of more than @sectorCount bytes");
			
			stream.flush();
			stream.close();

			// lba is long, so this offset is computed in long arithmetic.
			file.seek(Constants.STANDARD_SECTOR_SIZE * lba);
			file.write(byteStream.toByteArray());
			byteStream.close();
		}
		finally
		{
			file.close();
		}
	}
	
	public static final void Serialize(Serializable object, long lba) throws FileNotFoundException, IOException
	{
		// The default is two sectors, the same as Deserialize(long).
		Serialize(object, lba, 2);
	}
	
	public static final Object Deserialize(long lba, int sectorCount) throws FileNotFoundException, IOException, ClassNotFoundException
	{
		if (lba < 50 || lba == 63)
			throw new IllegalArgumentException("lba < 50 || lba == 63: " + lba);

		if (sectorCount < 0)
			throw new IllegalArgumentException("sectorCount < 0");

		String bootDevice = DEVICE_FOLDER_PREFIX + Helper.FindBootDevice();

		Object result = null;

		File f = new File(bootDevice);
		RandomAccessFile file = new RandomAccessFile(f, "r");
		// The full sectorCount sectors are always read. readObject stops at the end of the object,
		// so the trailing bytes do not matter.
		byte[] sectorBytes = new byte[sectorCount * Constants.STANDARD_SECTOR_SIZE];

		try
		{
			file.seek(Constants.STANDARD_SECTOR_SIZE * lba);
			file.read(sectorBytes);

			ByteArrayInputStream byteStream = new ByteArrayInputStream(sectorBytes);
			ObjectInputStream stream = new ObjectInputStream(byteStream);
			result = stream.readObject();

			stream.close();
			byteStream.close();
		}
		finally
		{
			file.close();
		}

		return result;
	}
	
	public static final Object Deserialize(long lba) throws FileNotFoundException, IOException, ClassNotFoundException
	{
		return Deserialize(lba, 2);
	}
}
