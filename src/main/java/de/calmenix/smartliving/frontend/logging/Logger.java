package de.calmenix.smartliving.frontend.logging;

/**
 * This interface represents a logger which will write and replace
 * all log calls from the app. 
 * The methods return true if the log was written and false if it was
 * filtered out by the configured log level.
 */
public interface Logger {
	
	/**
	 * Messages passing the level check are those whose level is declared at or before lv in
	 * LogLevel. Both implementations shown start at WARNING.
	 */
	public void setLogLevel(LogLevel lv);
	
	/*
	 * Writes a log. The tag is the package/method name where the log came from.
	 * The message is free text to give more information to the 
	 * log.
	 */
	public boolean writeLog(String tag, String message);

	/*
	 * Same method as writeLog() but with additional LogLevel parameter. 
	 */
	public boolean writeLog(LogLevel lv, String tag, String message);

	/*
	 * Writes a reporting log. The tag is the package/method name where the log 
	 * came from. The scenario and details are written as "scenario - details".
	 */
	public boolean writeReportingLog(String tag, String scenario, String details);

	/*
	 * Same method as writeReportingLog() but with additional LogLevel parameter. 
	 */
	public boolean writeReportingLog(LogLevel lv, String tag, String scenario, String details);
}
