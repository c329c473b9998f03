/*
 * Implements IBluetoothConnection as a process-wide singleton over a PaxGLComm Bluetooth channel.
 * connect creates the comm object and must run before any other method, since comm starts null.
 * send, recv and reset then use that object. disconnect clears the connected flag, so the next
 * connect builds a new channel. Library exceptions either become BluetoothException or are logged.
 */
package com.pax.poslink.bluetooth;

import android.content.Context;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.exception.CommException;
import com.pax.gl.commhelper.impl.PaxGLComm;
import com.pax.poslink.Log;
import com.pax.poslink.util.LogStaticWrapper;

public class PaxBluetoothConnection implements IBluetoothConnection {
    private Context context;
    private IComm comm = null;
    private boolean isConnected = false;
    private static volatile PaxBluetoothConnection instance;

    private PaxBluetoothConnection(Context context) {
        this.context = context;
    }

    /**
     * The Context from the first call is kept; later calls return that instance and ignore their
     * argument.
     */
    public static synchronized PaxBluetoothConnection getInstance(Context context) {
        if (instance == null) {
            instance = new PaxBluetoothConnection(context);
        }
        return instance;
    }

    public void setRecvTimeout(int timeout) {
        comm.setRecvTimeout(timeout);
    }

    public void setSendTimeout(int timeout) {
        comm.setSendTimeout(timeout);
    }

    public void connect(int timeout, String addr) throws BluetoothException {
        // While connected, a second connect returns at once, even for a different address or
        // timeout.
        if (isConnected) {
            return;
        }
        comm = PaxGLComm.getInstance(context).createBt(addr);
        comm.setConnectTimeout(timeout);
        try {
            comm.connect();
            isConnected = true;
        } catch (CommException e) {
            Log.exceptionLog(e);
            isConnected = false;
            throw new BluetoothException("connect error");
        }
    }

    public void disconnect() {
        LogStaticWrapper.getLog().d("PAX BT close start");
        try {
            comm.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            Log.exceptionLog(e);
        } finally {
            // This is in finally so the flag is cleared even when disconnect throws.
            isConnected = false;
            LogStaticWrapper.getLog().d("PAX BT close finish");
        }
    }

    public void reset() {
        try {
            comm.reset();
        } catch (Exception e) {
            Log.exceptionLog(e);
        }
    }

    public void send(byte[] data) throws BluetoothException {
        try {

            comm.send(data);
        } catch (Exception e) {
            e.printStackTrace();
            throw new BluetoothException("send error");
        }
    }

    /**
     * Returns what comm.recv gives for the requested size. Any failure becomes a
     * BluetoothException with a fixed message, and the cause is dropped.
     */
    public byte[] recv(int size) throws BluetoothException {
        try {
            return comm.recv(size);
        } catch (Exception e) {
            e.printStackTrace();
            throw new BluetoothException("recv error");
        }
    }
}
