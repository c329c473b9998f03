/*
 * A checked exception for serial port failures whose code names the failing stage. SerialPort
 * throws it with the connect, send, receive and parameter codes, and getExceptionCode returns the
 * code as given.
 */
package com.pax.serial.api;

public class SerialPortException extends Exception
{
    private static final long serialVersionUID = 0x1L;
    private int   exceptionCode = 0;

    public static final int COMM_ERR_CONNECT = 1;
    public static final int COMM_ERR_SEND = 2;
    public static final int COMM_ERR_RECV = 3;
    public static final int COMM_ERR_DISCONNECT = 4;
    public static final int COMM_ERR_CANCEL = 7;
    public static final int COMM_ERR_PRAMA = 9;

    public SerialPortException(int errCode)
    {
        this.exceptionCode = errCode;
    }

    public int getExceptionCode()
    {
        return this.exceptionCode;
    }
}
