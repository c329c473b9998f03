/*
 * Adapts an INormalConnection to the ProxyPosConnection interface. writeData resets the link and
 * writes a whole string, and recvData gives RecvHandler a reader that fills its buffer through
 * syncRead. exchange does a write followed by a read, each bounded by TIMEOUT.
 */
package com.pax.poslink.usb;

import com.pax.poslink.connection.INormalConnection;
import com.pax.poslink.proxy.ProxyPosConnection;
import com.pax.poslink.util.LogStaticWrapper;

public class UsbPosConnection implements ProxyPosConnection {
    /**
     * 15 000 ms, used for both the write and the read in exchange.
     */
    public static final int TIMEOUT = 15 * 1000;
    private final INormalConnection connection;

    public UsbPosConnection(final INormalConnection connection) {
        this.connection = connection;
    }

    @Override
    public int open() {
        return this.connection.open();
    }

    @Override
    public int writeData(final String dataIn, int timeout) {
        // Each write starts with a reset; with PaxUsbConnection this drops any leftover packet
        // tail before the request goes out.
        connection.reset();
        return connection.syncWrite(dataIn, timeout);
    }

    @Override
    public void close() {
        this.connection.close();
    }

    @Override
    public int exchange(final String dataIn, final StringBuffer dataOut) {
        // Returns the first negative result, from the write or the read; the read is skipped when
        // the write fails.
        int result = writeData(dataIn, TIMEOUT);
        if (result < 0) {
            LogStaticWrapper.getLog().v("Send data to pos error when exchanging message.");
        } else {
            result = recvData(dataOut, TIMEOUT);
            if (result < 0) {
                LogStaticWrapper.getLog().v("receive data from pos error ret: " + result);
            }
        }
        return result;
    }

    @Override
    public int recvData(StringBuffer response, int timeout) {
        return RecvHandler.doRecv(response, timeout, new RecvHandlerExecutor() {
            @Override
            public int onDoRecv(byte[] buffer, int length, int timeout) {
                // Always requests buffer.length bytes; the length argument is not used.
                return connection.syncRead(buffer, buffer.length, timeout);
            }
        });
    }
}
