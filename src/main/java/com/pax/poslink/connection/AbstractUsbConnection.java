/*
 * Base for USB connections. Reads pass straight to realRead, and writes encode the string as
 * ISO-8859-1 before realSend, returning -11 if that charset is unavailable.
 */
package com.pax.poslink.connection;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public abstract class AbstractUsbConnection implements INormalConnection {
    public static final int TIME_OUT_ERROR = -2;
    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);

    @Override
    public int syncRead(byte[] buf, int size, int timeout) {
        return realRead(buf, size, timeout);
    }

    @Override
    public int syncWrite(String data, int timeout) {
        int ret = 0;
        try {
            // Subclasses get the timeout unchanged, and their return code is passed back as is.
            ret = realSend(data.getBytes("iso-8859-1"), timeout);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            ret= -11;
        }
        return ret;
    }

    protected abstract int realRead(byte[] buf, int size, int timeout);

    protected abstract int realSend(byte[] data, int timeout);
}
