/*
 * Talks to a serial device through an underlying port object and its streams. A caller builds it
 * with a device path and a "baud, data bits, parity, stop bits" string, then calls connect to
 * parse that string and open the port. After that it uses send, plus the blocking recv or
 * recvNonBlocking, and finally disconnect. The receiving flag is volatile, so another thread can
 * end a blocking recv through cancelRecv, reset or disconnect. Failures surface as
 * SerialPortException, with a code for the stage that failed.
 */
package com.pax.serial.api;

import android.util.Log;

import android_serialport_api.SerialPortPax;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
    private String devicePath;
    private String attributes;

    /**
     * These defaults last only until connect, which always overwrites the four line settings from
     * the attribute string or throws.
     */
    private int baudRate;
    private int dataBits;
    /**
     * Parity holds a character code; for example, 'N' is stored as 78 and passed to the port that
     * way.
     */
    private int parity;
    private int stopBits;
    private int connectTimeout;
    private int transTimeout;

    /**
     * Set by recv and cleared by cancelling threads. It is volatile so the polling loop sees a
     * cancel made on another thread.
     */
    private volatile boolean receiving = false;
    private boolean connected = false;

    private SerialPortPax mSerialport;
    private OutputStream mOutputStream;
    private InputStream mInputStream;

    public SerialPort(String devicePath, String attr) {
        this.devicePath = devicePath;
        this.attributes = attr;
        this.baudRate = 115200;
        this.dataBits = 8;
        this.parity = 'N';
        this.stopBits = 1;
        this.connectTimeout = 5000;
        this.transTimeout = 10000;

        this.connected = false;
    }

    public void connect() throws SerialPortException {
        // Parsing runs before opening, so a bad attribute string throws without touching the
        // device.
        parseAttr(attributes);

        try {
            mSerialport        = new SerialPortPax(new File(devicePath), baudRate,dataBits, parity,stopBits,0);
            mOutputStream   = mSerialport.getOutputStream();
            mInputStream    = mSerialport.getInputStream();
            connected = true;
        } catch(SecurityException e) {
            e.printStackTrace();
            Log.e("SerialPort", "connect error - SecurityException");
            throw new SerialPortException(SerialPortException.COMM_ERR_CONNECT);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("SerialPort", "connect error - IOException");
            throw new SerialPortException(SerialPortException.COMM_ERR_CONNECT);
        } catch (Exception e) {
            //Any other exception, set exception.
            throw new SerialPortException(SerialPortException.COMM_ERR_CONNECT);
        }
    }

    //attr: baudrate, databit, parity, stopbit
    private void parseAttr(String attr) throws SerialPortException {
        // Example: "9600, 8, N, 1" trims to 9600, 8, 'N', 1. "9600,8,N" or "9600,8,N," gives three
        // items, because split drops trailing empty strings, and fails with the parameter code. A
        // non-numeric number field throws NumberFormatException instead.
        String[] item = attr.split(",");
        if (item.length != 4) {
            Log.e("SerialPort", "connect error - attr error : " + attr);
            throw new SerialPortException(SerialPortException.COMM_ERR_PRAMA);
        }

        this.baudRate = Integer.parseInt(item[0].trim());
        this.dataBits = Integer.parseInt(item[1].trim());
        this.parity   = item[2].trim().charAt(0);
        this.stopBits = Integer.parseInt(item[3].trim());
    }

    public void disconnect() {
        // The flags are cleared first, so a recv loop running on another thread stops on its next
        // pass.
        connected = false;
        receiving = false;

        // Each close has its own try, so one failure does not keep the other resources open. The
        // fields are nulled so later send and recv fail at once, and a second call finds nothing
        // to close.
        if (mSerialport != null) {
            try {
                mSerialport.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mSerialport = null;

        //close input and output streams
        if (mOutputStream != null) {
            try {
                mOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mOutputStream = null;

        if (mInputStream != null) {
            try {
                mInputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        mInputStream = null;
    }

    //send all bytes data to serial port
    public void send(byte[] sendData) throws SerialPortException {
        if (mOutputStream == null || mSerialport == null) {
            throw new SerialPortException(SerialPortException.COMM_ERR_SEND);
        }

        try
        {
            // The exception thrown inside this try is caught by the catch below and replaced with
            // a new one that carries the same send code.
            if (!mSerialport.isFdValid()) {
                Log.e("SerialPort", "send error - fd is not valid");
                throw new SerialPortException(SerialPortException.COMM_ERR_SEND);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new SerialPortException(SerialPortException.COMM_ERR_SEND);
        }

        try {
            mOutputStream.write(sendData);
        } catch (Exception e) {
            e.printStackTrace();
            throw new SerialPortException(SerialPortException.COMM_ERR_SEND);
        }

    }

    /*blocking*/
    //receive bytes data from serial port
    public byte[] recv(int expLen) throws SerialPortException {
        byte[] recvData;
        // The timeout is read once on entry, so setTransTimeout affects only later calls.
        int timeout = transTimeout; //ms
        long deadLine;
        int idx = 0;

        if (mInputStream == null || mSerialport == null) {
            throw new SerialPortException(SerialPortException.COMM_ERR_RECV);
        }

        recvData = new byte[expLen];

        receiving = true;
        deadLine = System.currentTimeMillis() + timeout;
        // Polls continuously until expLen bytes arrive, the deadline passes or receiving is
        // cleared. With an expLen of 0 it exits at once and returns an empty array.
        while (true) {
            if (!receiving)
                break;
            else if (idx >= expLen)
                break;

            if (System.currentTimeMillis() >= deadLine)
                break;

            //check port is opened or not
            try {
                if (mInputStream == null || mSerialport == null) {
                    throw new SerialPortException(SerialPortException.COMM_ERR_RECV);
                }

                if (!mSerialport.isFdValid()) {
                    Log.e("SerialPort", "recv error - fd is not valid");
                    throw new SerialPortException(SerialPortException.COMM_ERR_RECV);
                }

                //availableLen > 0 then recv data
                int availableLen = mInputStream.available();
                // Each read asks for at most the bytes still missing, so idx never passes expLen
                // even when more are buffered.
                if (availableLen > 0) {
                    //recv data
                    int retLen = mInputStream.read(recvData, idx, (expLen-idx));
                    idx += retLen;
                }
            } catch (IOException e) {
                //IOException continue will be overwhelming
                e.printStackTrace();
                Log.e("SerialPort", "recv IOException");
                // An IOException ends the loop instead of retrying, so whatever was read so far is
                // returned.
                break;
            } catch (Exception e) {
                // This catch also takes the SerialPortException thrown by the port checks above
                // and rethrows one with the receive code.
                e.printStackTrace();
                Log.e("SerialPort", "recv Exception");
                throw new SerialPortException(SerialPortException.COMM_ERR_RECV);
            }
        }
        receiving = false;

        if (idx != expLen) {
            // Example: with an expLen of 10 and 4 bytes read before the deadline, this returns a
            // 4-byte copy. If nothing was read it returns an empty array, so callers must check
            // the length.
            if (idx > 0 && idx < expLen) {
                //return not all data from interface.
                Log.w("SerialPort", "recv not enough data");
                //modify recvData size
                byte[] truncated = new byte[idx];
                System.arraycopy(recvData, 0, truncated, 0, idx);
                return truncated;
            } else if (idx == 0) {
                //return no data
                Log.w("SerialPort", "recv nothing");
                return (new byte[0]);
            } else {
                return (new byte[0]);
            }
        }
        return recvData;
    }

    public boolean isConnected() {
        return this.connected;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getTransTimeout() {
        return transTimeout;
    }

    public void cancelRecv() {
        this.receiving = false;
    }

    /**
     * Stops any recv in progress and discards the bytes buffered at this moment; skip may skip
     * fewer than asked, so some bytes may remain.
     */
    public void reset() {
        this.receiving = false;
        if (mInputStream != null) {
            try {
                int availableLen = mInputStream.available();
                if (availableLen != 0) {
                    mInputStream.skip(availableLen);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setTransTimeout(int transTimeout) {
        this.transTimeout = transTimeout;
    }

    /*non-blocking*/
    //receive bytes data from serial port
    public byte[] recvNonBlocking() throws SerialPortException {
        byte[] recvData;

        int retLen = 0;

        if (mInputStream == null || mSerialport == null) {
            throw new SerialPortException(SerialPortException.COMM_ERR_RECV);
        }

        //check port is opened or not
        try {
            if (!mSerialport.isFdValid()) {
                Log.e("SerialPort", "recv error - fd is not valid");
                throw new SerialPortException(SerialPortException.COMM_ERR_RECV);
            }

            // Reads only what is already buffered and never waits, so the result can be empty.
            int availableLen = mInputStream.available();
            if (availableLen <= 0) {
                //return no data
                return (new byte[0]);
            }
            recvData = new byte[availableLen];

            //recv data
            retLen = mInputStream.read(recvData, 0, availableLen);
            // Example: if 6 bytes are available but read returns 4, this gives a 4-byte copy; a
            // return of 0 or -1 gives an empty array.
            if (retLen != availableLen) {
                if (retLen > 0 && retLen < availableLen) {
                    //return not all data from interface.
                    Log.w("SerialPort", "retLen != availableLen");
                    //modify recvData size
                    byte[] truncated = new byte[retLen];
                    System.arraycopy(recvData, 0, truncated, 0, retLen);
                    return truncated;
                } else {
                    return (new byte[0]);
                }
            }
        } catch (Exception e) {
            // This also catches the fd check's own exception, so every failure here leaves with
            // the receive code.
            e.printStackTrace();
            Log.e("SerialPort", "mInputStream.read Exception");
            throw new SerialPortException(SerialPortException.COMM_ERR_RECV);
        }

        return recvData;
    }
}
