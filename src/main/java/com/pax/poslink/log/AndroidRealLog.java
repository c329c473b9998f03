/*
 * Connects the RealLog interface to FileLogger on Android. configure reads the output folder and
 * file-name prefix from LogSetting, creates the folder and enables FileLogger. After that, info
 * and error messages are queued to FileLogger, and expired files are removed through
 * JavaRealLogImpl using the same folder.
 */
package com.pax.poslink.log;

import android.text.TextUtils;

import com.pax.poslink.LogSetting;
import com.pax.poslink.util.JavaRealLogImpl;
import com.pax.poslink.util.RealLog;

import java.io.File;

public class AndroidRealLog implements RealLog {

	@Override
	public void configure() {
        String outpath = LogSetting.getOutputPath();
        // Paths of zero or one character skip init, so FileLogger stays disabled and its queued
        // writes return without output.
        if (!TextUtils.isEmpty(outpath) && outpath.length() > 1) {
            File path = new File(LogSetting.getOutputPath());
            if (!path.exists()) {
                path.mkdirs();
            }

            FileLogger.init(true, outpath, LogSetting.getLogFileName());
        }
	}

	@Override
	public void info(String msg) {
		FileLogger.i("", msg);
	}

	@Override
	public void error(String msg) {
		FileLogger.e("", msg);
	}

	@Override
	public void error(String msg, Throwable throwable) {
		FileLogger.exception(throwable);
	}

    @Override
    public void deleteExpiredLog() {
        File path = new File(LogSetting.getOutputPath());
        JavaRealLogImpl.deleteExpiredLog(path);
    }
}
