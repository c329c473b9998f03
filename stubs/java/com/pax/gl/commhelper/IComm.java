// Stand-in for the device library com.pax.gl.commhelper (PAX GL comm helper): a byte link.
// Only the members the library's callers use. See impl.PaxGLComm for where the bytes go.
package com.pax.gl.commhelper;

import com.pax.gl.commhelper.exception.CommException;

public interface IComm {
    enum EConnectStatus {
        DISCONNECTED, CONNECTING, CONNECTED
    }

    void setConnectTimeout(int timeoutMs);

    void setSendTimeout(int timeoutMs);

    void setRecvTimeout(int timeoutMs);

    void connect() throws CommException;

    void disconnect() throws CommException;

    EConnectStatus getConnectStatus();

    void send(byte[] data) throws CommException;

    /**
     * Waits up to the receive timeout for data; returns at most len bytes, none on timeout or
     * cancelRecv.
     */
    byte[] recv(int len) throws CommException;

    /**
     * Returns the bytes received so far (possibly none) without waiting.
     */
    byte[] recvNonBlocking() throws CommException;

    void cancelRecv() throws CommException;

    /**
     * Drops received bytes not read yet.
     */
    void reset();
}
