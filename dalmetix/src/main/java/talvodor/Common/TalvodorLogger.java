/*
 * Static logger that writes timestamped lines to a dated file in a Logs folder under the working
 * folder. Class initialization creates the folders, picks the first part file for the day that is
 * missing or within MAX_FILE_LENGTH, and redirects System.out and System.err into it. Write is the
 * common sink: the other write methods add a prefix or stack trace and end there, and it also
 * echoes each line to an optional console writer. Write and GetLastRecordsOfLog share one lock.
 */
package talvodor.Common;

import dalmetix.BlockOfSectors;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class TalvodorLogger {
	private static final String LOGS_FOLDER_NAME = CommonConstants.WORKING_FOLDER + "/Logs";
	/**
	 * Size in bytes beyond which startup moves on to the next part index.
	 */
	private static final int MAX_FILE_LENGTH = 10000000;
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yy-MM-dd");
	private static final DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");
	private static String __CurrentLogFileName;
	private static BufferedWriter __ConsolerWriter;
	
	private static final Object __FileLock = new Object();
	
	static{
		File directory = new File(CommonConstants.WORKING_FOLDER);
		if(!directory.exists()){
			directory.mkdir();
		}
		
		directory = new File(LOGS_FOLDER_NAME);
		if(!directory.exists()){
			directory.mkdir();
		}
		
		// If part 0 exceeds the limit and part 1 does not exist, one pass creates part 1 and the
		// next pass breaks, since the new empty file is within the limit. The file name, date
		// included, is fixed here once; later writes go to it whatever its size or the day.
		int partIndex = 0;
		while(true){
			__CurrentLogFileName = CreateLogFileName(partIndex);
			String logFileName = GetCurrentLogFileName();
			File logFile = new File(logFileName);
			
			if(!logFile.exists()){
				try {
					logFile.createNewFile();
				} catch (IOException e) {
					System.out.printf(e.toString());
				}
			}
			else if(logFile.length() > MAX_FILE_LENGTH){
				++partIndex;
			}
			else{
				break;
			}
		}
		
		RouteOutputAndErrorStreamToLogFile();
	}

	private static String CreateLogFileName(int partIndex){
		Date date = new Date();
		return DATE_FORMAT.format(date) + " " + partIndex + ".log";
	}
	
	/**
	 * Reads up to symbolsToRead characters from the end by skipping fileSize minus that amount,
	 * then reading into a buffer of the smaller of the two sizes.
	 */
	private static String ReadLastPartOfFile(File file, int symbolsToRead) throws IOException, FileNotFoundException{
		long fileSize = file.length();
		FileReader reader = new FileReader(file);
		long sizeToRead = fileSize > symbolsToRead ? symbolsToRead : fileSize;
		
		String result;
		try{
			try{
				reader.skip(fileSize - sizeToRead);
			}
			catch(IOException ex){
				WriteError(ex);
				String s = "GetLastRecordsOfLog(): Error when trying to skip symbols";
			}
			
			char[] buffer = new char[(int)sizeToRead];
			reader.read(buffer);
	
			result = new String(buffer);
		}
		finally{
			reader.close();
		}
		
		return result;
	}
	
	/**
	 * Opens the file in append mode for both System.out and System.err, so printed output
	 * interleaves with the lines Write appends through its own FileWriter.
	 */
	private static void RouteOutputAndErrorStreamToLogFile(){
		try{
			String logFileName = GetCurrentLogFileName();
			PrintStream st = new PrintStream(new FileOutputStream(logFileName, true));
			System.setErr(st);
			System.setOut(st);
		}
		catch(FileNotFoundException ex){
			System.out.printf(ex.toString());
		}
	}
	
	public static String GetCurrentLogFileName(){
		return LOGS_FOLDER_NAME + "/" + __CurrentLogFileName;
	}
	
	public static void WriteWithTime(String message){
		if(message == null){
			throw new IllegalArgumentException("message");
		}
		
		// Calendar.HOUR is the 12-hour field and the fields are not zero-padded, so 14:05:03.007
		// prints as "2:5:3.7".
		Calendar c = Calendar.getInstance();
		String time = String.format(
				"%d:%d:%d.%d",
				c.get(Calendar.HOUR),
				c.get(Calendar.MINUTE),
				c.get(Calendar.SECOND),
				c.get(Calendar.MILLISECOND));
		
		Write(time + " - " + message);
	}
	
	/**
	 * Opens, appends to and closes the file on each call while holding __FileLock, so concurrent
	 * writers do not interleave. The console copy is written only after the file append succeeds.
	 */
	public static void Write(String message){
		synchronized(__FileLock){
			FileWriter writer = null;
			File file = new File(GetCurrentLogFileName());
			
			String line = String.format("[%s] %s%s", TIME_FORMAT.format(new Date()), message, CommonConstants.NEW_LINE);
			
			try{
				//Set 'true' to append to file.
				writer = new FileWriter(file, true);
				writer.append(line);
				writer.close();
				
				if(__ConsolerWriter != null){
					__ConsolerWriter.write(line);
					__ConsolerWriter.flush();
				}
			}
			catch(IOException e){
				System.out.printf(e.toString());
			}
		}
	}
	
	/**
	 * Console only, without taking the file lock; does nothing if no console writer was set.
	 */
	public static void WriteToConsole(String message){
		String line = String.format("[%s] %s%s", TIME_FORMAT.format(new Date()), message, CommonConstants.NEW_LINE);
		
		try{
			if(__ConsolerWriter != null){
				__ConsolerWriter.write(line);
				__ConsolerWriter.flush();
			}
		}
		catch(IOException e){
			System.out.printf(e.toString());
		}
	}
	
	/**
	 * Builds the exception text followed by one line per stack frame, then logs it after the
	 * prefix in a single Write call, so it lands as one locked append.
	 */
	public static void Write(String prefix, Throwable e){
		if(e == null){
			throw new IllegalArgumentException("e");
		}
		if(prefix == null){
			throw new IllegalArgumentException("prefix");
		}

		StringBuilder sb = new StringBuilder(e.toString() + CommonConstants.NEW_LINE);
		for(StackTraceElement stackTraceElement : e.getStackTrace()){
			sb.append(stackTraceElement.toString() + CommonConstants.NEW_LINE);
		}
		
		Write(prefix + sb.toString());
	}
	
	public static void Write(Throwable e){
		if(e == null){
			throw new IllegalArgumentException("e");
		}
		Write("", e);
	}
	
	/**
	 * Returns before checking block when logIt is false, so a null block is rejected only when
	 * logging is on.
	 */
	public static void Write(boolean logIt, BlockOfSectors block, String message){
		if(!logIt){
			return;
		}
		
		if(block == null){
			throw new IllegalArgumentException("block");
		}
		
		Write(block.toString() + ". " + (message == null ? "" : message));
	}
	
	public static void Write(boolean logIt, long LBA, int LBCount, String message){
		if(!logIt){
			return;
		}
		
		Write("Block (" + LBA + ", " + LBCount + ")" + ". " + (message == null ? "" : message));
	}
	
	public static void WriteCritical(String message){
		if(message == null){
			throw new IllegalArgumentException("message");
		}
		
		Write("CRITICAL! " + message);
	}
	
	public static void WriteError(String message){
		if(message == null){
			throw new IllegalArgumentException("message");
		}
		
		Write("ERROR! " + message);
	}
	
	public static void WriteWarning(String message){
		if(message == null){
			throw new IllegalArgumentException("message");
		}
		
		Write("WARNING! " + message);
	}
	
	public static void WriteCritical(Throwable ex){
		Write("CRITICAL! ", ex);
	}
	
	public static void WriteError(Throwable ex){
		Write("ERROR! ", ex);
	}
	
	public static void WriteWarning(Throwable ex){
		Write("WARNING! ", ex);
	}
	
	public static void WriteInfo(String message){
		Write("INFO: " + message);
	}
	
	/**
	 * Returns at most the last 30000 characters of the current file followed by a separator, or a
	 * fixed message if the file no longer exists.
	 */
	public static String GetLastRecordsOfLog() throws FileNotFoundException, IOException{
		synchronized(__FileLock){
			File file = new File(GetCurrentLogFileName());
			if(!file.exists()){
				return "GetLastRecordsOfLog(): Log file wasn't found";
			}
			
			String result = "";
			int symbolsToRead = 30000;
				result = ReadLastPartOfFile(file, symbolsToRead);
			
			result += "\n\n ******** \n\n";
			return result;
		}
	}
	
	/**
	 * Once set, every Write also goes to this writer, flushed after each line.
	 */
	public static void SetConsoleWriter(BufferedWriter consoleWriter){
		if(consoleWriter == null){
			throw new IllegalArgumentException("consoleWriter");
		}
		
		__ConsolerWriter = consoleWriter;
	}

	public static void WriteUnexpected(Throwable ex) {
		Write("UNEXPECTED! ", ex);
	}
}
