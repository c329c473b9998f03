/*
 * Drives a request/response exchange with a POS over an IBluetoothConnection. exchange sends the
 * message with writeData and, only if that succeeds, reads the reply through recvData. The framing
 * of that reply is left to ProxyPosConnection.RecvHandler, and each chunk it reads comes from the
 * wrapped connection's recv.
 */
package com.pax.poslink.bluetooth;

import com.pax.poslink.proxy.ProxyPosConnection;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.UnsupportedEncodingException;

public class BluetoothPosConnection implements ProxyPosConnection {
    private final String macAddress;
    private final IBluetoothConnection connection;

    public BluetoothPosConnection(IBluetoothConnection connection, String macAddr) {
        this.connection = connection;
        this.macAddress = macAddr;
    }

    public int open() {
        try {
            // The connect timeout is fixed at 30000 rather than passed in.
            connection.connect(30000, macAddress);
        } catch (BluetoothException e) {
            e.printStackTrace();
            LogStaticWrapper.getLog().exceptionLog(e);
            return -1;
        }
        return 0;
    }

    /**
     * The timeout is not used. The connection is reset before each send. The string is encoded as
     * ISO-8859-1, so each char becomes one byte. Returns 0 on success and -1 on either failure.
     */
    public int writeData(String data, int timeout) {
        int ret = -1;
        connection.reset();
        try {
            byte[] bodyData = data.getBytes("iso-8859-1");
            connection.send(bodyData);
            ret = 0;//success
        } catch (BluetoothException e) {
            LogStaticWrapper.getLog().debugExceptionPrint(e);
        } catch (UnsupportedEncodingException e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
        return ret;
    }

    public void close() {
        connection.disconnect();
    }

    @Override
    public int exchange(String writeMessage, StringBuffer responseMessage) {
        int writeDataReturnCode = writeData(writeMessage, 15 * 1000);
        if (writeDataReturnCode < 0) {
            LogStaticWrapper.getLog().v("Send data to pos error when exchanging message.");
        } else {
            int recvDataReturnCode = recvData(responseMessage, 15 * 1000);
            if (recvDataReturnCode < 0) {
                LogStaticWrapper.getLog().v("receive data from pos error ret: " + recvDataReturnCode);
            }
            return recvDataReturnCode;
        }
        return writeDataReturnCode;
    }

    @Override
    public int recvData(StringBuffer stringBuffer, int timeOut) {
        return ProxyPosConnection.RecvHandler.doRecv(stringBuffer, timeOut, new RecvHandlerExecutor() {
            @Override
            public int onDoRecv(byte[] recv, int size, int timeout) {
                int ret = -1;
                try {
                    byte[] data = connection.recv(size);
                    System.arraycopy(data, 0, recv, 0, data.length);
                    ret = data.length;
                } catch (BluetoothException e) {
                    LogStaticWrapper.getLog().debugExceptionPrint(e);
                }

                return ret;
            }
        });
    }
}
