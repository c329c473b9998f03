/*
 * Drives one USB host link to a PAX terminal through the PaxGLComm USB host helper, shared
 * process-wide through getInstance. open finds the PAX device with UsbUtil.getDevice and connects.
 * realSend and realRead, called from the AbstractUsbConnection base, then push and pull bytes, and
 * close cancels the pending receive and disconnects. realRead keeps the unread tail of a packet in
 * recvBuffer and recvOffset between calls, so bytes beyond what one read asks for go to the next
 * read; reset drops them. The lock guards open, close and each refill of recvBuffer, and realRead
 * releases it between polls, so close can run while a read is looping.
 */
package com.pax.poslink.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.SystemClock;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;
import com.pax.gl.commhelper.impl.GLCommDebug;
import com.pax.gl.commhelper.impl.PaxGLComm;
import com.pax.poslink.connection.AbstractUsbConnection;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PaxUsbConnection extends AbstractUsbConnection {

    /**
     * Created once by getInstance; volatile so other threads see the published object.
     */
    private static volatile PaxUsbConnection instance;

    private Context context;
    private IComm comm;

    /**
     * Set only after connect returns without throwing and cleared by close; realRead's loop stops
     * as soon as it turns false.
     */
    private boolean connected;

    /**
     * Last packet returned by recvNonBlocking; recvOffset marks how much of it has been copied
     * out, so a 100-byte packet read 40 bytes at a time serves three calls.
     */
    private byte[] recvBuffer;
    private int recvOffset;

    private Lock lock = new ReentrantLock();

    private PaxUsbConnection(Context context) {
        this.context = context;
    }

    /**
     * Keeps the application context rather than the caller's, so the singleton does not hold an
     * Activity; the context from the first call is the one kept.
     */
    public static synchronized PaxUsbConnection getInstance(Context context) {
        if (instance == null) {
            instance = new PaxUsbConnection(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public int open() {
        int ret = 0;
        try {
            lock.lock();
            // Opening an already open link reports success without touching it.
            if (connected) {
                return 0;
            }
            // A new host object on each open; when no PAX device is found open returns -1 without
            // connecting, although comm has already been replaced.
            ICommUsbHost comm = PaxGLComm.getInstance(context).createUsbHost();
            GLCommDebug.setDebugLevel(GLCommDebug.EDebugLevel.DEBUG_LEVEL_NONE);
            this.comm = comm;
            UsbDevice device = UsbUtil.getDevice(context);
            if (device == null) {
                return -1;
            }
            comm.setUsbDevice(device, null, 0);
            this.comm.connect();
            connected = true;
        } catch (CommException e) {
            e.printStackTrace();
            connected = false;
            ret = -1;
        } finally {
            lock.unlock();
        }
        return ret;
    }

    @Override
    public void reset() {
        // Discards any buffered packet tail as well, so the next realRead starts from a fresh
        // packet; comm must already have been set by open.
        comm.reset();
        recvBuffer = null;
        recvOffset = 0;
    }

    @Override
    protected int realSend(byte[] buffer, int timeout) {
        int ret;
        try {
            comm.setSendTimeout(timeout);
            comm.send(buffer);
            // The whole array counts as sent once send returns without throwing.
            ret = buffer.length;
        } catch (CommException e) {
            e.printStackTrace();
            ret = -1;
        }
        return ret;
    }

    @Override
    protected int realRead(byte[] buffer, int length, int timeout) {
        // Returns length when enough bytes arrived, TIME_OUT_ERROR when fewer arrived before
        // timeout ms passed, and -1 when the link is closed or a CommException is thrown.
        int total = 0;
        int ret = -1;
        comm.setRecvTimeout(timeout);
        try {
            long startMillis = System.currentTimeMillis();
            // Polls until length bytes are copied, the link is closed, or timeout ms have passed
            // since the loop started.
            while (connected && total < length && System.currentTimeMillis() - startMillis < timeout) {
                try {
                    lock.lock();
                    // Fetches a new packet only when the previous one is used up; after each fetch
                    // the link is probed, and a dead link ends the read with -1.
                    if (recvBuffer == null || recvOffset >= recvBuffer.length) {
                        recvBuffer = comm.recvNonBlocking();
                        recvOffset = 0;
                        if (!isConnected()) {
                            return ret;
                        }
                    }
                } finally {
                    lock.unlock();
                }
                // An empty poll clears the buffer and pauses; with timeout Integer.MAX_VALUE the
                // pause is 15 ms, otherwise 1 ms.
                if (recvBuffer == null || recvBuffer.length == 0) {
                    recvBuffer = null;
                    if (timeout == Integer.MAX_VALUE) {
                        SystemClock.sleep(15);
                    } else {
                        SystemClock.sleep(1);
                    }
                } else {
                    // Copies the smallest of the packet's unread bytes, the space left in buffer
                    // and the bytes still wanted: with 30 unread, a 64-byte buffer already holding
                    // 50, and length 60, it copies min(30, 14, 10) = 10.
                    int availableBufferLen = Math.min(recvBuffer.length - recvOffset, buffer.length - total);
                    availableBufferLen = Math.min(availableBufferLen, length - total);
                    System.arraycopy(recvBuffer, recvOffset, buffer, total, availableBufferLen);
                    recvOffset += availableBufferLen;
                    total += availableBufferLen;
                }
            }
            if (connected) {
                // A closed link leaves ret at -1 even when some bytes arrived.
                ret = total >= length ? total : TIME_OUT_ERROR;
            }
        } catch (CommException e) {
            LogStaticWrapper.getLog().d("PaxUsbConnection real Read error");
        }
        return ret;
    }

    @Override
    public void close() {
        LogStaticWrapper.getLog().d("PAX USB close");
        try {
            // Taking the lock keeps cancel and disconnect from interleaving with a buffer refill
            // in realRead.
            lock.lock();
            LogStaticWrapper.getLog().d("PAX USB cancel Recv");
            comm.cancelRecv();
            comm.disconnect();
            LogStaticWrapper.getLog().d("PAX USB disconnect succ");
        } catch (CommException e) {
            e.printStackTrace();
        } finally {
            // connected is cleared even when disconnect throws, which ends any running realRead
            // loop.
            connected = false;
            LogStaticWrapper.getLog().d("PAX USB close finished");
            lock.unlock();
        }
    }

    private boolean isConnected() {
        boolean ret = false;
        try {
            // Sends an empty packet as a probe, then counts any status other than DISCONNECTED as
            // connected; a CommException counts as disconnected.
            comm.send(new byte[]{});
            if (!comm.getConnectStatus().equals(IComm.EConnectStatus.DISCONNECTED)) {
                ret = true;
            }
        } catch (CommException e) {
            e.printStackTrace();
        }
        return ret;
    }
}
