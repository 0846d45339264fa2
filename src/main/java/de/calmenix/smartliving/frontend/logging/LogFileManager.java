/*
 * Appends timestamped lines to one text file per day on external storage; it can also list, read
 * and delete those files, and keeps an on/off switch for file logging in SharedPreferences. One
 * instance is shared through getInstance. Its context supplies the package name used for the
 * preferences name, the directory and each file name. Every file path goes through getLogFile and
 * getLogDirectory, so any lookup also creates the directory if it is missing.
 */
package de.calmenix.smartliving.frontend.logging;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Scanner;

/**
 * This class provides functionality to write, get and delete log files.
 * Log files older than LOG_KEEP_TIME_IN_DAYS days can be removed with
 * deleteOldLogs(). The files are saved on the external storage in the
 * directory _Notes/(app id).
 * 
 * The files are saved as txt and named:
 * 
 * (year)-(month)-(day)_(app id).txt
 * 
 * Each line has the format:
 * (timestamp) - (tag) - (message)
 */
public class LogFileManager {

	private static final String DIRECTORY = "_Notes/";
	private static final String FILENAME_EXTENSION = ".txt";
	private static final int LOG_KEEP_TIME_IN_DAYS = 10;
	private static final String KEY_SHARED_PREFERENCES = "LOGGER";
	private static final String KEY_LOG_ACTIVE = "LOG_ACTIVE";
	private SharedPreferences sharedPreferences;
	private Context context;
	private boolean loggingFileEnabled = false;
	/**
	 * Created on the first getInstance call; the context passed then is kept, and contexts passed
	 * in later calls are ignored.
	 */
	private static LogFileManager instance;
	
	/**************************************************************
	 * Constructor and singleton instance
	 **************************************************************/
	
	private LogFileManager(Context c) {
		context = c;
		sharedPreferences = context.getSharedPreferences(getAppId() + "." + KEY_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// File logging stays off until enabled, because the stored flag defaults to the field's
		// initial false.
		loggingFileEnabled = sharedPreferences.getBoolean(getAppId() + "." + KEY_LOG_ACTIVE, loggingFileEnabled);
	}
	
	public static synchronized LogFileManager getInstance(Context c) {
		if (null == instance) {
			instance = new LogFileManager(c);
		}
		return instance;
	}
	
	/****************************************************************
	 * Setter and getter
	 ****************************************************************/
	
	public boolean isLoggingFileEnabled() {
		return loggingFileEnabled;
	}
	
	public boolean setLoggingFileEnabled(boolean enable) {
		loggingFileEnabled = enable;
		persistLoggingFileEnabled();
		return loggingFileEnabled;
	}
	
	public boolean toggleLoggingFileEnabled() {
		loggingFileEnabled = !loggingFileEnabled;
		persistLoggingFileEnabled();
		return loggingFileEnabled;
	}

	private void persistLoggingFileEnabled() {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(getAppId() + "." + KEY_LOG_ACTIVE, loggingFileEnabled);
		editor.apply();
	}
	
	/*********************************************************
	 * Logger methods 
	 *********************************************************/
	
	public synchronized boolean appendToday(String tag, String message) {
		// Returns false without touching the disk while file logging is disabled; the method is
		// synchronized, so lines from concurrent callers are written one after another.
		if (!loggingFileEnabled) {
			return false;
		}
		
		try {
			// Today's file id follows yyyy-MM-dd in the device's default time zone, so a new file
			// starts at local midnight.
			File file = getLogFile(createFileIdToday());
			
			if (!file.exists()) {
			    file.createNewFile();
			}
			//BufferedWriter for performance, true to set append to file flag; closed even when a write fails
	        try (BufferedWriter buf = new BufferedWriter(new FileWriter(file, true))) {
	            buf.append(getTimestamp() + " - " + tag + " - " + message);
	            buf.newLine();
	        }
	        return true;
		} catch (Exception e) {
			Log.e("Logger", "Could not write log!", e);
		}
		return false;
	}
	
	public void deleteOldLogs() {
		try {
			File dir = getLogDirectory();
			if (dir.isDirectory()) {
				for (File f : dir.listFiles()) {
					// Only names containing ".txt" anywhere are considered, and age is judged by
					// last-modified time, not by the date in the name.
					if (f.getName().contains(FILENAME_EXTENSION) && isFileOutOfKeepTime(f)) {
						f.delete();
					}
				}
			}
		} catch (Exception e) {
			Log.e("Logger", "Could not delete log!", e);
		}
	}

	public boolean deleteLogFile(String fileId) {
		try {
			File file = getLogFile(fileId);
			
			if (file.exists()) {
				// Returns true when the file existed, whatever delete reports; a missing file
				// gives false.
				file.delete();
				return true;
			}
		} catch (Exception e) {
			Log.e("Logger", "Could not delete log!", e);
		}
		return false;
	}
	
	public String getLogFileContent(String fileId) {
		try {
			File file = getLogFile(fileId);
			
			// A missing file reads as empty, the same result as an empty file.
			if (!file.exists()) {
				return "";
			}
			// "\\A" matches only the start of the input, so next() returns the whole file as one
			// token. An empty file has none and gives "".
			Scanner scanner = new Scanner(file).useDelimiter("\\A");
			String content = scanner.hasNext() ? scanner.next() : "";
			scanner.close();
			return content;
		} catch (FileNotFoundException e) {
			return "";
		}
	}

	
	public ArrayList<String> getLogFileNames() {
		ArrayList<String> result = new ArrayList<>();
		File dir = getLogDirectory();
		if (dir.isDirectory()) {
			// Returns full file names, which carry the package suffix, so passing one back as a
			// fileId would add the suffix a second time in getLogFile.
			for (File f : dir.listFiles()) {
				if (f.getName().contains(FILENAME_EXTENSION)) {
					result.add(f.getName());
				}
			}
		}
		return result;
	}
	
	public String getLogFilePath(String fileId) {
		File file = getLogFile(fileId);
		return file.getAbsolutePath();
	}
	
	/*********************************************************
	 * Private methods 
	 *********************************************************/
	
	private boolean isFileOutOfKeepTime(File f) {
		Date today = new Date();
		long diff = today.getTime() - f.lastModified();
		// Ten days is 1000 × 60 × 60 × 24 × 10 = 864,000,000 ms; a file modified exactly that long
		// ago is kept, and one modified a millisecond earlier is deleted.
		return diff > (1000L * 60L * 60L * 24L * LOG_KEEP_TIME_IN_DAYS);
	}
	
	private String getTimestamp() {
		Date today = Calendar.getInstance().getTime();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		return dateFormat.format(today);
	}
	
	private String createFileIdToday() {
		Date today = Calendar.getInstance().getTime();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		return dateFormat.format(today);
	}

	private String getAppId() {
		return context.getPackageName();
	}

	private File getLogDirectory() {
		String path = DIRECTORY + getAppId();
		// The directory is _Notes/<package name> under the external storage root.
		File result = new File(Environment.getExternalStorageDirectory(), path);
		if (!result.exists()) {
			result.mkdirs();
		}
		return result;
	}
	
	private File getLogFile(String fileId) {
		File dir = getLogDirectory();
		// A file id of the yyyy-MM-dd form gives <id>_<package name>.txt, the name appendToday
		// writes to.
		String name = fileId + "_" + getAppId() + FILENAME_EXTENSION;
	    return new File(dir, name);
	}
}
