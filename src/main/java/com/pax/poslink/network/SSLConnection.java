/*
 * Opens a TLS 1.2 link over a non-blocking SocketChannel and exchanges ISO-8859-1 strings through
 * SSLSocketChannel. connect polls until the TCP connection completes or timeOut milliseconds pass,
 * performs the handshake, and starts a worker thread that runs the channel. send, ready and
 * receive all use sslChannel, so they need a successful connect first. close stops the worker and
 * releases the channel, after which connect must run again.
 */
package com.pax.poslink.network;

import com.pax.poslink.Log;
import com.pax.poslink.ssl.SSLSocketChannel;
import com.pax.poslink.util.ArrayUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

public class SSLConnection extends IConnection {

	protected final String ip;
    protected final int port;
    protected final int timeOut;

	/**
	 * Null until connect succeeds and again after close.
	 */
	private SSLSocketChannel sslChannel = null;

	private Thread workerThread;

    public SSLConnection(String ip, int port, int timeOut) {
        this.ip = ip;
        this.port = port;
        this.timeOut = timeOut;
    }

    @Override
    public int connect() {
    	int ret = 0;
    	long startTime = System.currentTimeMillis();
    	SocketChannel channel = null;
    	try {
			channel = SocketChannel.open();
			channel.configureBlocking(false);
			channel.connect(new InetSocketAddress(ip, port));
			LogStaticWrapper.getLog().v("ip:" + ip + " port:" + port);
            // In non-blocking mode finishConnect returns at once, so this loop spins until it
            // reports true or the timeout passes. A refused connection makes finishConnect throw,
            // which ends as CONNECT_ERROR.
            while (true) {
                //wait for finish
                if(channel.finishConnect()){
            		break;
            	}
            	// The comparison is strict: with timeOut 5000, the loop gives TIME_OUT only once
            	// more than 5000 ms have passed.
            	if (timeOut < System.currentTimeMillis() - startTime) {
                    ret = TIME_OUT;
                    break;
                }
            }
            if (ret == 0) {
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                // null trust managers: the platform's trust store (javax.net.ssl.trustStore) checks the terminal
                sslContext.init(null, null, new SecureRandom());
                sslChannel = new SSLSocketChannel(channel, 10240 , sslContext);

                //do ssl handshake
                if(sslChannel.doHandShake() < 0) {
                	// Returning here skips the cleanup below, so the raw channel is released only
                	// through sslChannel.close.
                	sslChannel.close();
                	return CONNECT_ERROR;
                }

                workerThread = new Thread(sslChannel);
                workerThread.start();
            }
    	} catch (IOException e) {
    		ret = CONNECT_ERROR;
    		Log.exceptionLog(e);
		} catch (IllegalArgumentException e) {
			ret = IP_FORMAT_ERROR;
			Log.exceptionLog(e);
		} catch (Exception ex){
			ret = CONNECT_ERROR;
			Log.exceptionLog(ex);
		}
    	// Every failure, including a timeout, closes the raw channel; on success the channel stays
    	// open inside sslChannel.
    	if (ret != 0 && channel != null) {
    		try {
    			channel.close();
    		} catch (IOException e) {
    			Log.exceptionLog(e);
    		}
    	}
        return ret;
    }

    @Override
    public void reset() {

    }

    @Override
    public void send(String buf) {
		// The hex dump is logged before the write, so a send that fails is still recorded.
		LogStaticWrapper.getLog().v(Log.Convert2Hex(buf, 0));
    	try {
    		ByteBuffer b = ByteBuffer.wrap(buf.getBytes("iso-8859-1"));
			sslChannel.write(b);
		} catch (IOException e) {
			Log.exceptionLog(e);
			throw new RuntimeException(e);
		}
    }

    @Override
    public int receive(byte[] buffer, int offset, int length) {
        super.receive(buffer, offset, length);
        ArrayList<Byte> readBuf = new ArrayList<Byte>(4096);
        // The result is the number of bytes copied (1 to length), 0 when length is 0, or TIME_OUT
        // or CONNECT_ERROR. On a negative result, buffer is left unchanged. buffer must have room
        // for length bytes starting at offset.
        int ret = receiveInto(length, this.timeOut, readBuf);
        if (ret >= 0) {
            for (int n = 0; n < readBuf.size(); n++)
                buffer[offset + n] = readBuf.get(n).byteValue();
        }

        return ret;
	}

    @Override
    public boolean ready() {
    	return sslChannel.available() > 0;
    }

    //read more wanted length to @param list or timeout
    private int receiveInto(int wantedLength, int timeout, List<Byte> list) {
        if (wantedLength == 0)
            return wantedLength;
        long start = System.currentTimeMillis();
        while (true) {
            // 超时前一直等待，直到读到数据
            if (isTimedOut(start, timeout))
                return TIME_OUT;

            try {
            	int toRead;
            	// Each pass reads whichever is smaller, the bytes available or the bytes still
            	// wanted; for example, wanting 100 with 150 available reads 100 and stops.
            	while((toRead = sslChannel.available()) > 0 && list.size() < wantedLength){
            		if(toRead < wantedLength - list.size()){
            			ArrayUtil.addByteArray(list, sslChannel.read(toRead));
            		} else {
            			ArrayUtil.addByteArray(list, sslChannel.read(wantedLength - list.size()));
            		}
            	}
			} catch (Exception e) {
				LogStaticWrapper.getLog().exceptionLog(e);
				e.printStackTrace();
				return CONNECT_ERROR;
			}

            if (0 != list.size())
            	return list.size();
        }
    }

    private static boolean isTimedOut(long startTime, int timeOut) {
        return (timeOut < System.currentTimeMillis() - startTime);
    }

    @Override
    public void close() {
    	// The worker is interrupted before the channel is closed. Both fields are set to null, so
    	// a second close does nothing.
    	if (workerThread != null) {
    		workerThread.interrupt();
			workerThread = null;
		}

		if (sslChannel != null) {
			sslChannel.close();
			sslChannel = null;
		}
    }
}
