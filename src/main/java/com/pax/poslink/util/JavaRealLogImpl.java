/*
 * Writes POSLink log messages to a dated file through java.util.logging. configure builds the path
 * from LogSetting's output folder, file name and today's date, swaps the shared FileHandler for
 * one on that file and attaches it to the POSLink logger; info and error then go through that
 * logger. deleteExpiredLog removes files matching the same name pattern whose date is more than
 * the configured number of days old. The FileHandler is static, so all instances share the handler
 * from the most recent configure.
 */
package com.pax.poslink.util;

import com.pax.poslink.LogSetting;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class JavaRealLogImpl implements RealLog {
	private static volatile FileHandler fileHandler = null;
	private volatile Logger logger = Logger.getLogger("POSLink");

	public JavaRealLogImpl() {
		logger.setUseParentHandlers(true);
	}

	@Override
	public synchronized void configure() {
		Date dt = new Date(); // current datetime
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String dateStr = sdf.format(dt);
		// Folder logs and name POSLog give logs/POSLogyyyyMMdd.log with today's date, so a
		// configure on a new day moves output to a new file.
		String logPath = LogSetting.getOutputPath() + "/" + LogSetting.getLogFileName() + dateStr + ".log";
		File logFile = new File(logPath);

		if (!logFile.exists()) {
			File logDir = new File(LogSetting.getOutputPath());
			if (!logDir.exists()) {
				// if current dir is not exists, create it
				logDir.mkdirs();
			}

			try {
				logFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// The previous handler is removed and closed before the new one opens, so messages do not
		// also go to the older file.
		if(fileHandler != null){
			logger.removeHandler(fileHandler);
			fileHandler.close();
		}
		try {
			// Limit 0 means no size cap, count 1 a single file, and append true keeps what was
			// already written to that day's file.
			fileHandler = new FileHandler(logPath, 0, 1, true);
		} catch (SecurityException e) {
			e.printStackTrace();
			// The old handler is already removed at this point, so until the next configure
			// messages reach only the parent handlers.
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		fileHandler.setLevel(Level.ALL);
		fileHandler.setFormatter(new TimestampFormatter());
		logger.addHandler(fileHandler);

	}

	static private class TimestampFormatter extends Formatter {
		@Override
		public String format(LogRecord record) {
			// Output is the formatting time in square brackets, then the message and a line
			// separator; the record's level and any Throwable are not written.
			Date dt = new Date(); // current datetime
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			String dateStr = sdf.format(dt);
			return "[" + dateStr + "]" + record.getMessage() + System.lineSeparator();
		}
	}

	@Override
	protected void finalize() throws Throwable {
		if(fileHandler != null){
			logger.removeHandler(fileHandler);
			fileHandler.close();
		}
		super.finalize();
	}

	@Override
	public void info(String msg) {
		logger.log(Level.INFO, msg);
	}

	@Override
	public void error(String msg) {
		logger.log(Level.SEVERE, msg);
	}

	@Override
	public void error(String msg, Throwable tr) {
		logger.log(Level.SEVERE, msg, tr);
	}

	@Override
	public void deleteExpiredLog() {
		deleteExpiredLog(new File(LogSetting.getOutputPath()));
	}

	/**
	 * A file is matched by name: it must start with the log file name and end in .log, and the
	 * eight characters before .log are read as yyyyMMdd.
	 */
	public static void deleteExpiredLog(File pathFile) {
		if (pathFile.isDirectory()) {
			// Get today's Date
			Date today = new Date(); // current datetime

			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			String fileNamePrefix = LogSetting.getLogFileName();

			// Get configured days
			int maxDays = Integer.parseInt(LogSetting.getLogDays());

			// 0 don't delete log files
			if (maxDays == 0) {
				return;
			}

			File[] files = pathFile.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				if (files[i].isDirectory() || !files[i].getName().startsWith(fileNamePrefix) || !files[i].getName().endsWith(".log")) {
					continue;
				}

				Date oldFileDate = null;
				String oldFileDateStr = files[i].getName()
						.substring(files[i].getName().length() - 8 - 4, files[i].getName().length() - 4);
				try {
					oldFileDate = sdf.parse(oldFileDateStr);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// Deletes only files strictly more than maxDays old: with maxDays 7, a file from 8
				// days ago is removed and one from 7 days ago stays.
				if (oldFileDate != null && daysBetween(oldFileDate, today) > maxDays) {
					files[i].delete();
				}
			}
		}
	}

	/**
	 * Truncates both dates to midnight and divides the millisecond gap by 86 400 000, so the
	 * result counts calendar days from smdate to bdate.
	 */
	private static int daysBetween(Date smdate, Date bdate) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(smdate);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(bdate);
		cal2.set(Calendar.HOUR_OF_DAY, 0);
		cal2.set(Calendar.MINUTE, 0);
		cal2.set(Calendar.SECOND, 0);
		cal2.set(Calendar.MILLISECOND, 0);
		long time1 = cal.getTime().getTime();
		long time2 = cal2.getTime().getTime();
		return (int) ((time2 - time1) / (1000 * 3600 * 24));
	}
}
