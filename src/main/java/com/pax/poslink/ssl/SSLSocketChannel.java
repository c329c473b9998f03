/*
 * Runs TLS as a client over an existing SocketChannel by feeding bytes through an SSLEngine by
 * hand. doHandShake must finish first: it sets lastResult and leaves the buffers in the state that
 * readDecrypted and write expect. After that, run is meant to loop on its own thread, decrypting
 * incoming data into readBuffer while holding lock, and available and read take bytes out of
 * readBuffer under the same lock. close sets the closed flag under that lock, which makes run stop
 * at its next check.
 */
package com.pax.poslink.ssl;

import com.pax.poslink.Log;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

/**
 * Between calls, netInBuffer and plainBuffer are kept flipped for reading, while readBuffer is
 * kept in write mode, so its position is the number of decrypted bytes waiting.
 */
public class SSLSocketChannel implements Runnable {
    private static final int SO_TIMEOUT_WAIT_TIME = 200;

    private SSLEngine engine;

    private SocketChannel channel = null; // underlying socket channel
    private ByteBuffer emptyBuffer;

    private volatile boolean closed = false;
    private Lock lock = new ReentrantLock();

    private ByteBuffer plainBuffer;
    private ByteBuffer netOutBuffer;
    private ByteBuffer netInBuffer;

    private ByteBuffer readBuffer = null;
    private SSLEngineResult lastResult;

    /**
     * Sets the engine to client mode and sizes the buffers from its session; any failure is logged
     * and rethrown unchecked.
     */
    public SSLSocketChannel(SocketChannel sc, int bufSize, SSLContext jsseContext) {
        emptyBuffer = ByteBuffer.allocate(0);
        readBuffer = ByteBuffer.allocate(bufSize);

        this.channel = sc;
        try {
            engine = jsseContext.createSSLEngine();

            engine.setUseClientMode(true);
            engine.setEnableSessionCreation(true);

            SSLSession session = engine.getSession();
            initBuffers(session, bufSize);
        } catch (Exception e) {
            Log.exceptionLog(e);
            throw sneakyThrow(e);
        }

    }

    /**
     * Returns 0 once the engine reports FINISHED or NOT_HANDSHAKING, and -1 if no handshake data
     * arrives in time or an exception is caught.
     */
    public int doHandShake() {
        int iRet = -1;
        try {
            // Wrapping an empty buffer produces the first handshake message and sets lastResult,
            // which the loop reads.
            channel.write(wrap(emptyBuffer));
            while (lastResult.getHandshakeStatus() != HandshakeStatus.FINISHED) {

                if (lastResult.getHandshakeStatus() == HandshakeStatus.NEED_UNWRAP) {
                    // keeps a partial record left from the last read
                    netInBuffer.compact();
                    //Extra signs to stop reading
                    boolean ssl_read_flag = true;
                    // With 20 ms sleeps, this waits about 4 seconds: 201 empty reads take nTimeout
                    // from 200 to -1, with 200 sleeps in between.
                    int nTimeout = 200;
                    while (channel.read(netInBuffer) < 1) {
                        nTimeout--;

                        if (nTimeout < 0) {
                            ssl_read_flag = false;
                            break;
                        }
                        Thread.sleep(20);
                    }
                    if (!ssl_read_flag) {
                        Thread.sleep(1000);
                        return iRet;
                    }
                    netInBuffer.flip();
                    unwrap(netInBuffer);//notice that use netInBuffer, not plainBuffer.
                    plainBuffer.flip();
                    // Sending an empty wrap answers the peer's flight and also refreshes
                    // lastResult with the engine's next step.
                    if (lastResult.getHandshakeStatus() != HandshakeStatus.FINISHED) {
                        channel.write(wrap(emptyBuffer));
                    }
                    if (lastResult.getHandshakeStatus() == HandshakeStatus.NOT_HANDSHAKING) { //Handshake succeeded
                        break;
                    }

                } else if (lastResult.getHandshakeStatus() == HandshakeStatus.NEED_WRAP) {

                    channel.write(wrap(emptyBuffer));

                } else {
                    // Any other status, such as NEED_TASK, is polled after a pause, because
                    // delegated tasks only run inside unwrap.
                    Thread.sleep(500);
                }
            }
            // Empties plainBuffer in read mode, so the first readDecrypted goes on to netInBuffer
            // rather than handing out handshake leftovers.
            plainBuffer.clear();
            plainBuffer.flip();

            iRet = 0;
        } catch (Exception e) {
            Log.exceptionLog(e);
        }

        return iRet;
    }

    /**
     * Reuses netOutBuffer on each call, so the returned buffer must be written before the next
     * wrap. On BUFFER_OVERFLOW the doubled buffer replaces it for later calls.
     */
    private synchronized ByteBuffer wrap(ByteBuffer b) throws SSLException {
        netOutBuffer.clear();
        lastResult = engine.wrap(b, netOutBuffer);

        if (lastResult.getStatus() == Status.BUFFER_OVERFLOW) { //maybe re alloc
            netOutBuffer = ByteBuffer.allocate(netOutBuffer.capacity() * 2);
        }
        netOutBuffer.flip();
        return netOutBuffer;
    }

    /**
     * Decodes records until the input is used up, the handshake finishes, or only a partial record
     * is left (BUFFER_UNDERFLOW). That partial record stays in b for callers to compact and
     * complete. Delegated tasks run inline on this thread.
     */
    private synchronized ByteBuffer unwrap(ByteBuffer b) throws SSLException {
        plainBuffer.clear();

        while (b.hasRemaining()) {
            lastResult = engine.unwrap(b, plainBuffer);
            if (lastResult.getHandshakeStatus() == HandshakeStatus.NEED_TASK) {
                Runnable runnable;
                while ((runnable = engine.getDelegatedTask()) != null) {
                    runnable.run();
                }
            } else {
                if (lastResult.getHandshakeStatus() == HandshakeStatus.FINISHED) {
                    break;
                }

                if (lastResult.getStatus() == Status.BUFFER_UNDERFLOW) {
                    break;
                }
            }

        }

        return plainBuffer;
    }

    // init the socket buff, which use to encode raw into, both in and out
    private void initBuffers(SSLSession session, int bufSize) {
        int appBufferSize = session.getApplicationBufferSize();
        int packBufferSize = session.getPacketBufferSize();

        // Each buffer gets the larger of the session's size and bufSize.
        appBufferSize = appBufferSize > bufSize ? appBufferSize : bufSize;
        packBufferSize = packBufferSize > bufSize ? packBufferSize : bufSize;

        plainBuffer = ByteBuffer.allocate(appBufferSize);
        netOutBuffer = ByteBuffer.allocate(packBufferSize);
        netInBuffer = ByteBuffer.allocate(packBufferSize);
        // Flipping an empty buffer sets limit to 0, so hasRemaining is false until bytes are read
        // into it.
        netInBuffer.flip(); // empty, ready to be read
    }

    // raw is encode to encrypt to write, send request
    public int write(ByteBuffer raw) {
        try {
            return channel.write(wrap(raw));
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    // encrypt data read to decrypt for raw use
    private int readDecrypted(ByteBuffer raw) throws IOException {
        int ret = 0;
        // hand out already decrypted data first
        if (plainBuffer.hasRemaining()) {
            int len = Math.min(plainBuffer.remaining(), raw.remaining());
            byte[] limited = new byte[len];
            plainBuffer.get(limited, 0, limited.length);
            raw.put(limited);
            ret += len;
        } else {
            // Ciphertext left from an earlier read is decoded before the socket is read again.
            if (netInBuffer.hasRemaining()) {
                unwrap(netInBuffer);
                plainBuffer.flip();

                // plainBuffer was just flipped, so its position is 0 and its limit equals the
                // bytes available.
                int len = Math.min(plainBuffer.limit(), raw.remaining());
                byte[] limited = new byte[len];
                plainBuffer.get(limited, 0, limited.length);
                raw.put(limited);
                ret += len;

                // Anything other than underflow means the leftover input was used, so netInBuffer
                // is emptied; on underflow the partial record is kept and completed by the read
                // below.
                if (lastResult.getStatus() != Status.BUFFER_UNDERFLOW) {
                    netInBuffer.clear();
                    netInBuffer.flip();
                    return ret;
                }
            }

            // if we have data to process
            if (!netInBuffer.hasRemaining()) {
                netInBuffer.clear();
            } else {
                netInBuffer.compact();
            }

            // if no data, attempt to read some
            int readRet = channel.read(netInBuffer);
            if (readRet == -1) {
                netInBuffer.clear();
                netInBuffer.flip();
                return -1;
            }

            // process as much as we can
            netInBuffer.flip();
            unwrap(netInBuffer);
            plainBuffer.flip();

            // copy out decrypted data
            int len = Math.min(plainBuffer.limit(), raw.remaining());
            byte[] limited = new byte[len];
            plainBuffer.get(limited, 0, limited.length);
            raw.put(limited);
            ret += len;
        }

        return ret;
    }

    public int available() {
        lock.lock();
        int p = readBuffer.position();
        lock.unlock();

        return p;
    }

    // reading response
    public byte[] read(int len) {
        byte buf[] = new byte[len];

        lock.lock();
        int pos = readBuffer.position();

        readBuffer.flip();
        readBuffer.get(buf);
        readBuffer.compact();

        // change position and limit after reading
        readBuffer.position(pos - len);
        readBuffer.limit(readBuffer.capacity());
        lock.unlock();

        return buf;
    }

    public void close() {
        try {
            if (channel.isConnected()) {
                lock.lock();
                {
                    closed = true;
                }
                lock.unlock();

                // closeOutbound makes the following empty wrap produce the close_notify message,
                // and the pause gives it time to be sent before the channel is closed. Nothing
                // happens if the channel is no longer connected.
                engine.closeOutbound();
                channel.write(wrap(emptyBuffer));
                try {
                    Thread.sleep(SO_TIMEOUT_WAIT_TIME);
                } catch (InterruptedException e) {
                    Log.exceptionLog(e);
                }
                channel.close();
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void run() {
        while (true) {
            try {
                lock.lock();
                {
                    if (closed) {
                        break;
                    }
                }

                int readRet = readDecrypted(readBuffer);

                if (readRet < 0) {
                    LogStaticWrapper.getLog().d("readRet:" + readRet);
                    break; // the peer closed the connection
                }

            } catch (IOException e) {
                LogStaticWrapper.getLog().debugExceptionPrint(e);
                break;
            } finally {
                lock.unlock();
            }
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
