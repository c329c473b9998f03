package com.pax.poslink.util;

/**
 * The sink Log writes through. JavaRealLogImpl writes to a java.util.logging file per day,
 * AndroidRealLog through FileLogger; Log.setRealLogImpl switches between them.
 */
public interface RealLog {
	/**
	 * Opens the day's log file under LogSetting's output path and file name.
	 */
	void configure();

	void info(String msg);

	void error(String msg);

	void error(String msg, Throwable tr);

	/**
	 * Deletes log files older than LogSetting's days kept.
	 */
	void deleteExpiredLog();
}
