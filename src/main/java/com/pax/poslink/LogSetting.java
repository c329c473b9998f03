package com.pax.poslink;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Process-wide log settings. Most accessors synchronize on the class.
 */
public class LogSetting {

    private static boolean modeSet = false;

    /**
     * indicate whether the log is enabled.
     */
    private static boolean loggable = true;

    /**
     * indicate the log level.
     */
    private static Level level = Level.INFO;//default log level is debug

    /**
     * indicate the specified log output path.
     */
    private static String outputPath = ".";//default log path is .

    private static String logFileName = "POSLog";

    /**
     * the days to keep the log
     */
    private static String logDays = "30";//default value is 30 days

    /**
     * java logger object
     */
    private static Logger logger = Logger.getLogger("POSLink");

    static {
        // The logger starts at the default level until a setter changes it.
        logger.setLevel(level);
    }

    /**
     * log level
     */
    public enum LOGLEVEL {
        /**
         * error
         */
        ERROR,
        /**
         * debug
         */
        DEBUG
    }

    /**
     * set whether need log or not.
     *
     * @param bLoggable true means need log, false means dont need log
     * @return true for success, otherwise false
     */
    public static synchronized boolean setLogMode(boolean bLoggable) {
        // Records that some setter has been called. Package code reads this through isModeSet.
        modeSet = true;
        loggable = bLoggable;
        // Turning logging off only sets the logger to OFF and keeps level, so turning it back on
        // restores the earlier level.
        if (bLoggable) {
            logger.setLevel(level);
        } else {
            logger.setLevel(Level.OFF);
        }
        return true;
    }

    /**
     * judge log is enabled or not.
     *
     * @return true means log is enabled, false means not
     */
    public static synchronized boolean isLoggable() {
        return loggable;
    }

    /**
     * set the log level.
     *
     * @param lv the log level. It should be in enum type LOGLEVEL. it can be error or debug.
     * @return true for success, otherwise false
     */
    public static synchronized boolean setLevel(LOGLEVEL lv) {
        boolean bResult = true;

        modeSet = true;
        switch (lv) {
            case ERROR:
                // ERROR maps to SEVERE and DEBUG maps to INFO. getLevel reverses this mapping.
                level = Level.SEVERE;
                break;
            case DEBUG:
                level = Level.INFO;
                break;
            // Not reached for the two current enum values. A null lv throws NullPointerException
            // at the switch.
            default:
                bResult = false;
                return bResult;
        }
        // while logging is off the logger stays OFF; setLogMode(true) applies the level
        if (loggable) {
            logger.setLevel(level);
        }

        return bResult;
    }

    /**
     * get the log level.
     *
     * @return the log level. it can be error or debug
     */
    public static synchronized LOGLEVEL getLevel() {
        // Any level other than SEVERE is reported as DEBUG.
        if (level.equals(Level.SEVERE))
            return LOGLEVEL.ERROR;
        else if (level.equals(Level.INFO))
            return LOGLEVEL.DEBUG;
        else
            return LOGLEVEL.DEBUG;
    }

    /**
     * set the log file path.
     *
     * @param strOutputPath the log file path
     * @return true for success, otherwise false
     */
    public static synchronized boolean setOutputPath(String strOutputPath) {
        boolean bResult = true;

        modeSet = true;
        if (strOutputPath == null || strOutputPath.length() == 0) {
            bResult = false;
        } else {
            outputPath = strOutputPath;
        }

        return bResult;
    }

    /**
     * get the log file path.
     *
     * @return the log file path
     */
    public static synchronized String getOutputPath() {
        return outputPath;
    }

    /**
     * set the log file maximum days to keep.
     *
     * @param strMaxDay the log file maximum days to keep
     * @return true for success, otherwise false
     */
    public static synchronized boolean setLogDays(String strMaxDay) {
        boolean bResult = false;

        modeSet = true;
        try {
            // "-1" and larger are kept as text. "-2" or non-numeric input is rejected and the old
            // value is kept.
            int maxDay = Integer.parseInt(strMaxDay);
            if (maxDay < -1) {
                return bResult;
            }

            logDays = strMaxDay;
            bResult = true;
        } catch (NumberFormatException e) {
            Log.exceptionLog(e);
        }

        return bResult;
    }

    /**
     * get log file names.
     *
     * @return the log file names
     */
    public static String getLogFileName() {
        return logFileName;
    }

    /**
     * set the log file names.
     *
     * @param strFileName the file name
     * @return true for success
     */
    public static boolean setLogFileName(String strFileName) {
        boolean bResult = true;

        modeSet = true;
        if (strFileName == null || strFileName.length() == 0) {
            bResult = false;
        } else {
            logFileName = strFileName;
        }

        return bResult;
    }

    /**
     * get the log file maximum days to keep.
     *
     * @return the log file maximum days to keep
     */
    public static synchronized String getLogDays() {
        return logDays;
    }

    static boolean isModeSet() {
        return modeSet;
    }
}
