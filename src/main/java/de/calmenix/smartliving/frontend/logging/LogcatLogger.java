/*
 * Logger that writes only to logcat, choosing the Log priority from the message's level, after the
 * same ordinal filter as the file logger, with WARNING as the default.
 */
package de.calmenix.smartliving.frontend.logging;

import android.util.Log;

public class LogcatLogger implements Logger {

	private LogLevel logLevel = LogLevel.WARNING;
	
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
		// Passes when lv is at least as severe as the configured level; setting EVERYTHING, the
		// last constant, lets every level through.
		if (logLevel.compareTo(lv) >= 0) {
			writeByLogLevel(lv, tag, message);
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
			writeByLogLevel(lv, tag, scenario + " - " + details);
			return true;
		}
		return false;
	}

	/**
	 * Calls the followings Log methods depending on the given LogLevel parameter:
	 * 
	 * - Log.wtf
	 * - Log.e
	 * - Log.w
	 * - Log.d 
	 * - Log.i
	 * - Log.v
	 */
	private void writeByLogLevel(LogLevel lv, String tag, String message) {
		// VERBOSE and EVERYTHING both go to Log.v, and INFO falls into the default branch with
		// Log.i.
		switch (lv) {
		case FATAL:
			Log.wtf(tag, message);
			break;
		case ERROR:
			Log.e(tag, message);
			break;
		case WARNING:
			Log.w(tag, message);
			break;
		case DEBUG:
			Log.d(tag, message);
			break;
		case VERBOSE:
			Log.v(tag, message);
			break;
		case EVERYTHING:
			Log.v(tag, message);
			break;
		case INFO:
		default:
			Log.i(tag, message);
		}
	}
}
