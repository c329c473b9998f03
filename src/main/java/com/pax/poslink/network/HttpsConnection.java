/*
 * Sends a message over the SSL link as an https URL built from the connection's ip and port. The
 * URL's query is the Base64 encoding of the message's ISO-8859-1 bytes.
 */
package com.pax.poslink.network;

import com.pax.poslink.BASE64Encoder;

import java.io.UnsupportedEncodingException;

public class HttpsConnection extends SSLConnection {
    public HttpsConnection(String ip, int port, int timeOut) {
        super(ip, port, timeOut);
    }

    @Override
    public void send(String buf) {
        try {
            // ISO-8859-1 gives exactly one byte per character. Characters above 255 become '?'.
            String encodeMsg = BASE64Encoder.encode(buf.getBytes("iso-8859-1"));
            encodeMsg = "https://" + ip + ":" + port + "?" + encodeMsg;
            super.send(encodeMsg);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
