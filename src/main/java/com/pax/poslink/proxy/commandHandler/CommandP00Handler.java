package com.pax.poslink.proxy.commandHandler;

import com.pax.poslink.Log;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.proxy.ProxyHostConnection;
import com.pax.poslink.proxy.ProxyPosConnection;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;

public class CommandP00Handler implements CommandHandler {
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

    public static HandleResult handleWithoutAckFirst(String responseBuf, Proxy.RespondsMsg respondsMsg, ProxyPosConnection posConnection, ProxyHostConnection hostConnection, int actionConnectFail) {
        LogStaticWrapper.getLog().v(Log.Convert2Hex("\u00020\u001c" + responseBuf, 1));
        if (!hostConnection.isNetworkAvailable()) {
            LogStaticWrapper.getLog().v("Network is not available. Please check whether your network is connected");
            return connectFailed(actionConnectFail);
        }
        try {
            ProcessTransResult connectResult = hostConnection.connect(respondsMsg.url, respondsMsg.urlPort, respondsMsg.timeout);
            if (connectResult.Code.equals(ProcessTransResult.ProcessTransResultCode.OK)) {
                final String msg = Proxy.packRequest("P01", "000000", "Connect OK", "");
                LogStaticWrapper.getLog().v(Log.Convert2Hex(msg, 0));
                return new HandleResult(msg, 2);
            } else {
                return connectFailed(actionConnectFail);
            }
        } catch (IOException e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            return new HandleResult("HOST_CONNECT_ERROR", 1);
        }
    }

    private static HandleResult connectFailed(int actionConnectFail) {
        final String msg = Proxy.packRequest("P01", "000100", "Connect Failed", "");
        LogStaticWrapper.getLog().v(Log.Convert2Hex(msg, 0));
        return new HandleResult(msg, actionConnectFail);
    }

    public HandleResult handleFirstP00(String responseBuf, Proxy.RespondsMsg respondsMsg, ProxyPosConnection posConnection, ProxyHostConnection hostConnection) {
        return handleWithoutAckFirst(responseBuf, respondsMsg, posConnection, hostConnection, 2);
    }
}
