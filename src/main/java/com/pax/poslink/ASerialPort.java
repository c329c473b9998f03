/*
 * Declares a serial-port contract that subclasses implement: open a port by label and speed, write
 * string data, read into a caller buffer up to a limit, reset, close.
 */
package com.pax.poslink;

import java.lang.reflect.Method;

public abstract class ASerialPort {
    protected Object mSerialPort = null;
    protected Class<?> SerialCom = null;
    protected Class<?> DeviceCommon = null;
    protected Method method = null;
    /**
     * Static, so this buffer and its length are shared by every instance of every subclass.
     */
    protected static byte[] m_uart_buffer;
    protected static int m_uart_bufferLen=0;

    public abstract int writeData(String data);

    public abstract int readData(byte[] buffer, int maxLen);

    public abstract int open(String portLabel, String speed);

    public abstract void close();

    public abstract void reset();
}
