/*
 * Gives the library one replaceable logger, reached through getLog. The default LogImpl forwards v
 * and e to Log with the caller's file, line and method, and setLogImpl lets a host app install its
 * own ILog. In LogImpl, d and debugExceptionPrint write nothing, so calls such as those in
 * PaxUsbConnection produce no output unless another ILog is installed.
 */
package com.pax.poslink.util;

import com.pax.poslink.Log;
import com.pax.poslink.LogSetting;

public class LogStaticWrapper {
    private static ILog logImpl;

    static {
        logImpl = new LogImpl();
    }

    public static void setLogImpl(ILog log) {
        logImpl = log;
    }

    public static ILog getLog() {
        return logImpl;
    }

    public static interface ILog {
        void v(String msg);
        void d(String msg);
        void e(String msg);
        void exceptionLog(Throwable t);
        void debugExceptionPrint(Throwable t);
    }

    public static class LogImpl implements ILog {
        private Log log = new Log();
        @Override
        public void v(String msg) {
            // A new Throwable's stack starts at this method, so index getStacktraceCnt() = 1 is
            // the frame that called v, and it is recorded as the message's source.
            StackTraceElement[] stack = new Throwable().getStackTrace();
            int cntStack = getStacktraceCnt();
            String fileName = stack[cntStack].getFileName();
            int lineNumber = stack[cntStack].getLineNumber();
            String methodName = stack[cntStack].getMethodName();
            log.writeLog(LogSetting.LOGLEVEL.DEBUG.ordinal(), fileName, lineNumber, methodName, msg);
        }
        @Override
        public void d(String msg) {

        }
        @Override
        public void e(String msg) {
            StackTraceElement[] stack = new Throwable().getStackTrace();
            int cntStack = getStacktraceCnt();
            String fileName = stack[cntStack].getFileName();
            int lineNumber = stack[cntStack].getLineNumber();
            String methodName = stack[cntStack].getMethodName();
            log.writeLog(LogSetting.LOGLEVEL.ERROR.ordinal(), fileName, lineNumber, methodName, msg);
        }

        @Override
        public void exceptionLog(Throwable t) {
            Log.exceptionLog(t);
        }

        @Override
        public void debugExceptionPrint(Throwable t) {

        }
        /**
         * A subclass that wraps v or e in another call should raise this by one for each extra
         * frame, so the recorded location still points at the original caller.
         */
        protected int getStacktraceCnt() {
            return 1;
        }
    }
}
