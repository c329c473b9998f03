// Stand-in for the device library com.pax.gl.commhelper (PAX GL comm helper): the byte link
// behind its USB and Bluetooth comms. The cable is played by TCP to 127.0.0.1 at the port in the
// system property "stub.cable.port" (see PaxGLComm).
package com.pax.gl.commhelper.impl;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.exception.CommException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * A reader thread moves what the peer sends into a buffer that recv and recvNonBlocking take
 * from; the peer closing the link turns the status to DISCONNECTED.
 */
class CableComm implements IComm {
    public static final String PORT_PROPERTY = "stub.cable.port";

    private int connectTimeout = 20000;
    private int sendTimeout = 20000;
    private int recvTimeout = 20000;

    private final Object lock = new Object();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile EConnectStatus status = EConnectStatus.DISCONNECTED;
    private boolean cancelled;
    private Socket socket;

    @Override
    public void setConnectTimeout(int timeoutMs) {
        connectTimeout = timeoutMs;
    }

    @Override
    public void setSendTimeout(int timeoutMs) {
        sendTimeout = timeoutMs;
    }

    @Override
    public void setRecvTimeout(int timeoutMs) {
        recvTimeout = timeoutMs;
    }

    @Override
    public void connect() throws CommException {
        Integer port = Integer.getInteger(PORT_PROPERTY);
        if (port == null) {
            throw new CommException("no peer: " + PORT_PROPERTY + " is not set");
        }
        disconnect();
        status = EConnectStatus.CONNECTING;
        Socket s = new Socket();
        try {
            s.setTcpNoDelay(true);
            s.connect(new InetSocketAddress("127.0.0.1", port), Math.max(connectTimeout, 1));
        } catch (IOException e) {
            status = EConnectStatus.DISCONNECTED;
            closeQuietly(s);
            throw new CommException("connect failed", e);
        }
        synchronized (lock) {
            socket = s;
            received.reset();
            status = EConnectStatus.CONNECTED;
        }
        Thread reader = new Thread(() -> pump(s), "GLComm-reader");
        reader.setDaemon(true);
        reader.start();
    }

    private void pump(Socket s) {
        byte[] buf = new byte[1024];
        try {
            InputStream in = s.getInputStream();
            int n;
            while ((n = in.read(buf)) > 0) {
                GLCommDebug.log("recv", buf, n);
                synchronized (lock) {
                    received.write(buf, 0, n);
                    lock.notifyAll();
                }
            }
        } catch (IOException e) {
            // the link is gone: falls through to DISCONNECTED
        }
        synchronized (lock) {
            if (socket == s) {
                status = EConnectStatus.DISCONNECTED;
            }
            lock.notifyAll();
        }
    }

    @Override
    public void disconnect() throws CommException {
        Socket s;
        synchronized (lock) {
            s = socket;
            socket = null;
            status = EConnectStatus.DISCONNECTED;
            lock.notifyAll();
        }
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                throw new CommException("disconnect failed", e);
            }
        }
    }

    @Override
    public EConnectStatus getConnectStatus() {
        return status;
    }

    @Override
    public void send(byte[] data) throws CommException {
        Socket s;
        synchronized (lock) {
            s = socket;
        }
        if (s == null || status != EConnectStatus.CONNECTED) {
            throw new CommException("not connected");
        }
        long start = System.currentTimeMillis();
        try {
            s.getOutputStream().write(data);
            s.getOutputStream().flush();
        } catch (IOException e) {
            throw new CommException("send failed", e);
        }
        GLCommDebug.log("send", data, data.length);
        if (System.currentTimeMillis() - start > sendTimeout) {
            throw new CommException("send timeout");
        }
    }

    @Override
    public byte[] recv(int len) throws CommException {
        long deadline = System.currentTimeMillis() + recvTimeout;
        synchronized (lock) {
            cancelled = false;
            while (received.size() == 0 && !cancelled) {
                if (status != EConnectStatus.CONNECTED) {
                    throw new CommException("not connected");
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new CommException("recv interrupted", e);
                }
            }
            return take(len);
        }
    }

    @Override
    public byte[] recvNonBlocking() throws CommException {
        synchronized (lock) {
            if (received.size() == 0 && status != EConnectStatus.CONNECTED) {
                throw new CommException("not connected");
            }
            return take(Integer.MAX_VALUE);
        }
    }

    /**
     * Removes and returns up to len buffered bytes; the caller holds lock.
     */
    private byte[] take(int len) {
        byte[] all = received.toByteArray();
        int n = Math.min(len, all.length);
        received.reset();
        received.write(all, n, all.length - n);
        return Arrays.copyOf(all, n);
    }

    @Override
    public void cancelRecv() throws CommException {
        synchronized (lock) {
            cancelled = true;
            lock.notifyAll();
        }
    }

    @Override
    public void reset() {
        synchronized (lock) {
            received.reset();
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
            // nothing left to release
        }
    }
}
