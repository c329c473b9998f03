package com.pax.poslink.proxy.commandHandler;

import com.pax.poslink.Log;
import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.proxy.ProxyHostConnection;
import com.pax.poslink.proxy.ProxyPosConnection;
import com.pax.poslink.util.LogStaticWrapper;

public class CommandTHandler implements CommandHandler{

    @Override
    public boolean shouldHandleTheCommand(final String cmd) {
        return cmd.charAt(0) == 'T';
    }

    @Override
    public HandleResult handle(final String responseBuf, Proxy.RespondsMsg respondsMsg, ProxyPosConnection posConnection, ProxyHostConnection hostConnection) {
        // log
        LogStaticWrapper.getLog().v(Log.Convert2Hex("\u0002" + responseBuf, 1));
        // Reply Ack
        posConnection.writeData("\u0006", 300);
        posConnection.close();
        return new HandleResult(responseBuf.substring(2, responseBuf.length() - 2), 1);
    }
}
