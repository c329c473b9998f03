package com.pax.poslink.proxy;

import com.pax.poslink.ProcessTransResult;

import java.io.IOException;

/**
 * The host side of a proxy session: the link the POS opens to the payment host a terminal names
 * in P00, and the data it carries for P02 (send) and P04 (receive).
 */
public interface ProxyHostConnection {
    boolean isNetworkAvailable();

    // opens the link to host:port; the result's Code is OK when it is up
    ProcessTransResult connect(String host, int port, int connectTimeout) throws IOException;

    // connects again to the host and port of the last connect
    ProcessTransResult reconnect(int connectTimeout);

    // returns a negative value on failure
    int send(String data, int timeoutMillis);

    // sends the data of the last send again
    int resend(int timeoutMillis);

    // appends up to length characters to dataReadable; returns a negative value on error or timeout
    int recv(int length, int timeoutMillis, StringBuffer dataReadable);

    int disconnect();
}
