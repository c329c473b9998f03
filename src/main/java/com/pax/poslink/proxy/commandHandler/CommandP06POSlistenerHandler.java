/*
 * Handles P06 by letting the parent disconnect from the host and pack the P07 reply, then writes
 * that reply to the POS connection itself. It returns action 1 with a status string instead of the
 * packed reply as the result message.
 */
package com.pax.poslink.proxy.commandHandler;

import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.proxy.ProxyHostConnection;
import com.pax.poslink.proxy.ProxyPosConnection;
import com.pax.poslink.util.LogStaticWrapper;

public class CommandP06POSlistenerHandler extends CommandP06Handler {

    @Override
    public HandleResult handle(final String responseBuf, Proxy.RespondsMsg respondsMsg, ProxyPosConnection posConnection, ProxyHostConnection hostConnection) {
        HandleResult superHandleResult = super.handle(responseBuf, respondsMsg, posConnection, hostConnection);
        final String msg = superHandleResult.msg;
        // A negative return from writeData counts as a failed write, which gives
        // POS_CONNECT_ERROR; the wait passed here is 30000, against 300 for the ACK writes
        // elsewhere.
        if (posConnection.writeData(msg, 30000) < 0) {
            LogStaticWrapper.getLog().v("Send data to pos error when exchanging message.");
            return new HandleResult("POS_CONNECT_ERROR", 1);
        } else {
            return new HandleResult("Process POS Message success", 1);
        }
    }
}
