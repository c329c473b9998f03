package com.pax.poslink.proxy.commandHandler;

/**
 * What a CommandHandler leaves to Proxy.proxyProcess: with action 1 the session ends and msg is
 * its result; with action 2 msg is the next message sent to the terminal.
 */
public class HandleResult {
    public final String msg;
    public final int action;

    public HandleResult(String msg, int action) {
        this.msg = msg;
        this.action = action;
    }
}
