/*
 * Writes log lines to a daily file from a single background thread. Each level method goes through
 * submitLog, which records the caller's frame and thread id on the calling thread and then queues
 * writeLogToFile on the one-thread executor, so lines are written in submission order. This class
 * uses its SimpleDateFormat instances only on that thread. Until init runs with isEnable true,
 * queued writes return without output, and a file that has grown past MAX_SIZE receives no more
 * lines.
 */
package com.pax.poslink.log;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileLogger {

    public static final String FILE_NAME_SUFFIX = ".log";
    public static final int MAX_SIZE = 20 * 1024 * 1024;// 单文件最大20M
    private static boolean enabled;
    private static String tag = "FileLogger";
    private static String logPath = null;
    private static String fileNamePrefix = "";
    public static final SimpleDateFormat DATE_FORMAT_FILE_NAME = new SimpleDateFormat("yyyyMMdd", Locale.US);
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd-HH-mm-ss.SSS", Locale.US);

    /**
     * A single worker keeps lines in submission order and leaves only one writer appending to the
     * file.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * The fields are read when each queued write runs, not when it was submitted, so calling init
     * again also affects lines already waiting in the queue.
     */
    public static void init(boolean isEnable, String path, String filenamePrefix) {
        enabled = isEnable;
        logPath = path;
        fileNamePrefix = filenamePrefix;
    }

    /**
     * Output Verbose to File
     *
     * @param tag -Tag hierarchy
     * @param msg -Message to LOG File
     */
    public static void v(final String tag, final String msg) {
        submitLog("V", tag, msg);
    }

    /**
     * Output Debug to File
     *
     * @param tag -Tag hierarchy
     * @param msg -Message to LOG File
     */
    public static void d(final String tag, final String msg) {
        submitLog("D", tag, msg);
    }

    /**
     * Output Info to File
     *
     * @param tag -Tag hierarchy
     * @param msg -Message to LOG File
     */
    public static void i(final String tag, final String msg) {
        submitLog("I", tag, msg);
    }

    /**
     * Output warning to File
     *
     * @param tag -Tag hierarchy
     * @param msg -Message to LOG File
     */
    public static void w(final String tag, final String msg) {
        submitLog("W", tag, msg);
    }

    /**
     * Output Error to File
     *
     * @param tag -Tag hierarchy
     * @param msg -Message to LOG File
     */
    public static void e(final String tag, final String msg) {
        submitLog("E", tag, msg);
    }

    /**
     * Output Exception
     *
     * @param t -Exception/Throwable to LOG File
     */
    public static void exception(final Throwable t) {
        submitLog("E", "Exception:", Log.getStackTraceString(t));
    }

    private static void submitLog(final String level, final String tagName, final String msg) {
        // Frame 0 is submitLog and frame 1 is the level method (v, d, i, w, e or exception), so
        // frame 2 is the code that called the logger. Calling submitLog from a different stack
        // depth would record the wrong site. These values are captured here because the worker
        // thread's stack does not contain the caller.
        final StackTraceElement[] elements = new Throwable().getStackTrace();
        final String fileName = elements[2].getFileName();
        final int lineNumber = elements[2].getLineNumber();
        final String methodName = elements[2].getMethodName();
        final long threadId = Thread.currentThread().getId();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                writeLogToFile(level, tagName, msg, fileName, lineNumber, methodName, threadId);
            }
        });

    }

    private static void writeLogToFile(String level, String tagName, String msg,
                                       String fileName, int lineNumber, String methodName, long threadId) {
        if (!enabled) {
            return;
        }

        if (logPath == null) {
            Log.e(tag, "logPath == null ，未初始化LogToFile");
            return;
        }

        // The name changes with the local date, so each day starts a new file; for example, prefix
        // "pos" gives "pos", then the eight-digit date, then ".log".
        String fileTimeName = fileNamePrefix
                + DATE_FORMAT_FILE_NAME.format(new Date()) + FILE_NAME_SUFFIX;
        // Each line holds a month-day-hour-minute-second.millis timestamp, a space, the message
        // and a newline.
        String log = String.format(Locale.ENGLISH, "%s %s\n", timeFormat.format(new Date()), msg);
        File folder = new File(logPath);

        // Recreates the folder if it was removed after init.
        if (!folder.exists()) {
            folder.mkdirs();
        }

        String logFilePath = logPath + File.separator + fileTimeName;
        // length() is 0 for a file that does not exist yet, so the first write of the day goes
        // through. Once the file passes 20 MB, later lines for that day are dropped rather than
        // moved to a new file.
        if (new File(logFilePath).length() > FileLogger.MAX_SIZE) {
            return;
        }

        BufferedWriter bufferedWriter = null;
        try {
            // true opens the file in append mode, so earlier lines of the day are kept; the file
            // is opened and closed again for every line.
            FileOutputStream fos = new FileOutputStream(logFilePath, true);
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(fos));
            bufferedWriter.write(log);
        } catch (FileNotFoundException e) {
            // Errors are printed, not rethrown, because this runs on the executor and no caller
            // waits for the result.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the BufferedWriter flushes the line and also closes the underlying
            // FileOutputStream.
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
