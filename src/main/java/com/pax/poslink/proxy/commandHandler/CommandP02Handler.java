package com.pax.poslink.proxy.commandHandler;

import com.pax.poslink.Log;
import com.pax.poslink.proxy.FormatUtil;
import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.proxy.ProxyHostConnection;
import com.pax.poslink.proxy.ProxyPosConnection;
import com.pax.poslink.util.LogStaticWrapper;

public class CommandP02Handler implements CommandHandler {
    @Override
    public boolean shouldHandleTheCommand(final String cmd) {
        return cmd.equals("P02");
    }

    @Override
    public HandleResult handle(final String responseBuf, Proxy.RespondsMsg respondsMsg, ProxyPosConnection posConnection, ProxyHostConnection hostConnection) {
        LogStaticWrapper.getLog().v(Log.Convert2Hex("\u0002" + responseBuf, 1));
        HandleResult ret;
        int sendResult = hostConnection.send(FormatUtil.convertHexToAscii(respondsMsg.hostMessage), respondsMsg.timeout);
        if (Proxy.isError(sendResult)) {
            LogStaticWrapper.getLog().v(" CMD P02, HOST SEND ERROR");
            ret = new HandleResult("HOST_CONNECT_ERROR", 1);
        } else {
            final String replyMsg = Proxy.packRequest("P03", "000000", "Send OK", "");
            LogStaticWrapper.getLog().v(Log.Convert2Hex(replyMsg, 0));
            ret = new HandleResult(replyMsg, 2);
        }
        return ret;
    }
}
