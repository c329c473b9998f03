/*
 * Adapts an IBluetoothConnection to the INormalConnection read/write interface and turns its
 * exceptions into integer codes. The MAC address and connect timeout are fixed at construction and
 * used by open. Reads and writes then pass straight through to the wrapped connection, and reset
 * and close delegate to it.
 */
package com.pax.poslink.bluetooth;

import com.pax.poslink.Log;
import com.pax.poslink.connection.INormalConnection;

import java.io.UnsupportedEncodingException;

public class BluetoohConnection implements INormalConnection {
    private IBluetoothConnection connection;
    private int timeout;
    private String macAddress;

    public BluetoohConnection(IBluetoothConnection connection, String macAddr, int timeout) {
        this.connection = connection;
        this.macAddress = macAddr;
        this.timeout = timeout;
    }

    /**
     * Returns 0 once connect succeeds and -1 when it throws; the error is logged, not rethrown.
     */
    public int open() {
        try {
            connection.connect(this.timeout, macAddress);
        } catch (BluetoothException e) {
            Log.exceptionLog(e);
            return -1;
        }
        return 0;
    }

    /**
     * The timeout argument is not used. At most size bytes are copied into buf, so a 10-byte
     * receive with size 4 returns 4. A receive failure returns 0, the same as receiving no data.
     */
    public int syncRead(byte[] buf, int size, int timeout) {
        int len = 0;
        try {
            byte[] data = connection.recv(size);
            len = Math.min(data.length, size);
            System.arraycopy(data, 0, buf, 0, len);
        } catch (BluetoothException e) {
            e.printStackTrace();
            len = 0;
        }
        return len;
    }

    /**
     * Returns 0 on success, -12 if the send fails and -11 if ISO-8859-1 is unavailable. The timeout is
     * not used.
     */
    public int syncWrite(String data, int timeout) {
        int ret = 0;
        try {
            byte[] bodyData = data.getBytes("iso-8859-1");
            connection.send(bodyData);
        } catch (BluetoothException e) {
            e.printStackTrace();
            ret = -12;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            ret = -11;
        }
        return ret;
    }

    public void reset() {
        connection.reset();
    }

    public void close() {
        connection.disconnect();
    }
}
