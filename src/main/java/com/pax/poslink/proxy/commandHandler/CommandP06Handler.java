package com.pax.poslink.proxy.commandHandler;

import com.pax.poslink.Log;
import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.proxy.ProxyHostConnection;
import com.pax.poslink.proxy.ProxyPosConnection;
import com.pax.poslink.util.LogStaticWrapper;

public class CommandP06Handler implements CommandHandler {
    @Override
    public boolean shouldHandleTheCommand(final String cmd) {
        return cmd.equals("P06");
    }

    @Override
    public HandleResult handle(final String responseBuf, Proxy.RespondsMsg respondsMsg, ProxyPosConnection posConnection, ProxyHostConnection hostConnection) {
        LogStaticWrapper.getLog().v(Log.Convert2Hex("\u0002" + responseBuf, 1));
        hostConnection.disconnect();
        final String msg = Proxy.packRequest("P07", "000000", "Disconnect OK", "");
        LogStaticWrapper.getLog().v(Log.Convert2Hex(msg, 0));
        return new HandleResult(msg, 2);
    }
}
