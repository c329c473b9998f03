package com.pax.poslink.proxy.commandHandler;

import com.pax.poslink.Log;
import com.pax.poslink.proxy.FormatUtil;
import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.proxy.ProxyHostConnection;
import com.pax.poslink.proxy.ProxyPosConnection;
import com.pax.poslink.util.LogStaticWrapper;

public class CommandP04Handler implements CommandHandler {
    private boolean firstRecv = true;

    @Override
    public boolean shouldHandleTheCommand(final String cmd) {
        return cmd.equals("P04");
    }

    @Override
    public HandleResult handle(final String responseBuf, Proxy.RespondsMsg respondsMsg, ProxyPosConnection posConnection, ProxyHostConnection hostConnection) {
        LogStaticWrapper.getLog().v(Log.Convert2Hex("\u0002" + responseBuf, 1));
        StringBuffer rxDataBuf = new StringBuffer();
        HandleResult ret;
        // The first receive waits longer than the following ones
        if (respondsMsg.expectLen != 0 && respondsMsg.timeout != 0 && Proxy.isError(hostConnection.recv(respondsMsg.expectLen, firstRecv ? 15000 : 7000, rxDataBuf))) {
            LogStaticWrapper.getLog().v(" CMD P04, HOST RECV ERROR");
            String msgError = Proxy.packRequest("P05", "100000", "Recv Error", "");
            LogStaticWrapper.getLog().d("CommandP04Handler error");
            ret = new HandleResult(msgError, 2);
        } else {
            String replyMsg = Proxy.packRequest("P05", "000000", "Recv OK", FormatUtil.convertDspToHex(rxDataBuf.toString()));
            LogStaticWrapper.getLog().v(Log.Convert2Hex(replyMsg, 0));
            LogStaticWrapper.getLog().d("CommandP04Handler ACTION_EXCHANGE");
            firstRecv = false;
            ret = new HandleResult(replyMsg, 2);
        }
        return ret;
    }

    public void clear() {
        firstRecv = true;
    }
}
