/*
 * Shared constants: line separators, time-unit and primitive-size factors, the working and temp
 * folder paths, a version file name, a 2 MiB buffer size limit, and mount and unmount command
 * templates whose %s slots are filled with String.format.
 */
package talvodor.Common;

public final class CommonConstants
{
	public static final String NEW_LINE = System.getProperty("line.separator").toString();
	public static final String WINDOWS_NEW_LINE = "\r\n";
	
	public static final int NANOSECS_IN_MICROSEC = 1000;
	public static final int MICROSECS_IN_MS = 1000;
	public static final int NANOSECS_IN_MS = 1000 * 1000; 
	
	public static final int INTEGER_SIZE = 4;
	public static final int LONG_SIZE = 8;
	
	public static final String WORKING_FOLDER = "/dev/shm/Talvodor";
	public static final String TEMP_FOLDER = WORKING_FOLDER + "/Temp";

	public static final String VERSION_FILE_NAME = "Version";
	
	public static final int MAX_DS_ETHERNET_DATA_BUFFER_SIZE = 2 * 1024 * 1024;
	
	public static final String MOUNT_COMMAND = "/bin/mount %s %s";
	public static final String UNMOUNT_COMMAND = "/bin/umount %s";
}
