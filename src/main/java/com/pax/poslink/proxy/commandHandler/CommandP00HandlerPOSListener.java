package com.pax.poslink.proxy.commandHandler;

import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.proxy.ProxyHostConnection;
import com.pax.poslink.proxy.ProxyPosConnection;

public class CommandP00HandlerPOSListener extends CommandP00Handler {

    @Override
    public boolean shouldHandleTheCommand(final String cmd) {
        return cmd.equals("P00");
    }

    @Override
    public HandleResult handle(final String responseBuf, Proxy.RespondsMsg respondsMsg, ProxyPosConnection posConnection, ProxyHostConnection hostConnection) {
        // Reply Ack
        posConnection.writeData("\u0006", 300);
        return handleWithoutAckFirst(responseBuf, respondsMsg, posConnection, hostConnection, 2);
    }

    @Override
    public HandleResult handleFirstP00(String responseBuf, Proxy.RespondsMsg respondsMsg, ProxyPosConnection posConnection, ProxyHostConnection hostConnection) {
        return handleWithoutAckFirst(responseBuf, respondsMsg, posConnection, hostConnection, 2);
    }


}
