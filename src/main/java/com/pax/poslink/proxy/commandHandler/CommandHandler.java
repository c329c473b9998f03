package com.pax.poslink.proxy.commandHandler;

import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.proxy.ProxyHostConnection;
import com.pax.poslink.proxy.ProxyPosConnection;

/**
 * Handles one kind of command the terminal sends during a proxy session.
 */
public interface CommandHandler {
    boolean shouldHandleTheCommand(String cmd);

    HandleResult handle(String responseBuf, Proxy.RespondsMsg respondsMsg, ProxyPosConnection posConnection, ProxyHostConnection hostConnection);
}
