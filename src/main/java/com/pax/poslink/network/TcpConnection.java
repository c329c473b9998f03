/*
 * A blocking TCP client. connect opens a Socket that uses timeOut both as the connect limit and as
 * the read limit, and stores the socket's streams in fields. send, receive, ready and reset use
 * those streams, so they require a successful connect first. Strings are sent as ISO-8859-1, one
 * byte per char. HttpConnection extends this class and reuses its protected fields.
 */
package com.pax.poslink.network;

import com.pax.poslink.Log;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class TcpConnection extends IConnection{

    protected final String ip;
    protected final int port;
    protected final int timeOut;
    protected Socket mSocket = null;
    protected OutputStream wStream = null;
    protected InputStream rStream = null;

    public TcpConnection(String ip, int port, int timeOut) {
        this.ip = ip;
        this.port = port;
        this.timeOut = timeOut;
    }

    @Override
    public int connect() {
    	// A new Socket is created on every call, so connect can be repeated after close.
    	mSocket=new Socket();
        int ret = 0;
        try {
            SocketAddress address = new InetSocketAddress(ip, port);
            LogStaticWrapper.getLog().v("ip:" + ip + " port:" + port);
            // timeOut is in milliseconds; under Socket rules, 0 waits without a limit. An
            // unresolvable host throws UnknownHostException here, an IOException, which gives
            // CONNECT_ERROR.
            mSocket.connect(address, timeOut);
            // When a read times out, receive gets a SocketTimeoutException, logs it and returns 0.
            mSocket.setSoTimeout(timeOut);
            wStream = mSocket.getOutputStream();
            rStream = mSocket.getInputStream();
        } catch (IOException e) {
        	e.printStackTrace();
            ret = CONNECT_ERROR;
        } catch (IllegalArgumentException e) {
            // Reached when InetSocketAddress rejects a port outside 0 to 65535.
            ret = IP_FORMAT_ERROR;
        }
        return ret;
    }

    @Override
    public void reset() {
        try {
            // a socket stream has no mark to go back to: drop what is pending instead
            rStream.skip(rStream.available());
        } catch (IOException e) {
        	Log.exceptionLog(e);
        }
    }

    @Override
    public void send(String buf) {
        try {
            byte[] bytes = buf.getBytes("iso-8859-1");
            wStream.write(bytes);
            wStream.flush();
        	// Logged only after the bytes are flushed.
        	LogStaticWrapper.getLog().v(Log.Convert2Hex(buf, 0));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
        	throw new RuntimeException(e);
		}
    }

    @Override
    public int receive(byte[] buffer, int offset, int length) {
        super.receive(buffer, offset, length);
        int readLen = 0;
		try {
			// Returns the bytes read, which may be fewer than length, or -1 at end of stream. A
			// timeout or other read failure is logged and leaves 0.
			readLen = rStream.read(buffer, offset, length);
		} catch (IOException e) {
			Log.exceptionLog(e);
		}
        return readLen;
    }

    @Override
    public boolean ready() {
    	boolean ret = false;
    	try {
			// available() counts only bytes already received, so ready never blocks.
			if(rStream.available()>0)
				ret = true;
		} catch (IOException e) {
			  Log.exceptionLog(e);
		}
    	return ret;
    }


    @Override
    public void close() {
        try {
            // The streams are cleared first, and closing the socket closes them too. An
            // IOException from close is rethrown unchecked.
            rStream = null;
            wStream = null;
            if (mSocket != null) {
            	mSocket.close();
            }
        } catch (IOException e) {
        	throw new RuntimeException(e);
        }

    }
}
