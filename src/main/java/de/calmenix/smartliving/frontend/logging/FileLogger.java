/*
 * Logger that sends each message passing the level filter to logcat at debug priority, and to
 * today's log file through the LogFileManager singleton.
 */
package de.calmenix.smartliving.frontend.logging;

import android.content.Context;
import android.util.Log;

public class FileLogger implements Logger {

	private Context context;
	private LogLevel logLevel = LogLevel.WARNING;
	
	public FileLogger(Context c) {
		context = c;
	}
	
	@Override
	public void setLogLevel(LogLevel lv) {
		logLevel = lv;
	}
	
	@Override
	public boolean writeLog(String tag, String message) {
		return writeLog(LogLevel.INFO, tag, message);
	}
	
	@Override
	public boolean writeLog(LogLevel lv, String tag, String message) {
		// A lower ordinal means more severe, so with the default WARNING, FATAL, ERROR and WARNING
		// pass, while INFO, used by the shorter overloads, returns false. True is returned even
		// when LogFileManager drops the line because file logging is off.
		if (logLevel.compareTo(lv) >= 0) {
			Log.d(tag, message);
			LogFileManager.getInstance(context).appendToday(tag, message);
			return true;
		}
		return false;
	}
	
	@Override
	public boolean writeReportingLog(String tag, String scenario, String details) {
		return writeReportingLog(LogLevel.INFO, tag, scenario, details);
	}
	
	@Override
	public boolean writeReportingLog(LogLevel lv, String tag, String scenario, String details) {
		if (logLevel.compareTo(lv) >= 0) {
			Log.d(tag, scenario + " - " + details);
			LogFileManager.getInstance(context).appendToday(tag, scenario + " - " + details);
			return true;
		}
		return false;
	}
}
