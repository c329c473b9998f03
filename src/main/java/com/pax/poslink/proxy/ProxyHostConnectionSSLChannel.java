/*
 * Opens a TLS client link to a host over a non-blocking NIO socket and moves ISO-8859-1 text
 * across it. The constructor builds two SSL contexts once: one with the platform's default trust,
 * and one whose trust managers come from two PEM certificates embedded as strings. connect polls
 * the socket until it finishes connecting or times out, picks a context from the host string,
 * wraps the socket in an SSLSocketChannel, performs the handshake and starts that channel on its
 * own thread. send, resend and recv then go through that channel. Every outcome of connect is
 * written into the one shared transResult, and disconnectFlag keeps disconnect from closing the
 * same link twice.
 */
package com.pax.poslink.proxy;

import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.ssl.SSLSocketChannel;
import com.pax.poslink.ssl.SSLUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/* Proxy host connection over an SSL socket channel */
public class ProxyHostConnectionSSLChannel implements ProxyHostConnection {
    /**
     * Returned by recv when the timeout passes while the buffer is still empty; read failures
     * return -1 instead.
     */
    public static final int TIMEOUT_ERROR = -2;
    /**
     * One instance for the object's whole life: connect returns this same object each time, so a
     * result a caller holds changes when connect runs again. The constructor also writes ERROR
     * into it when building the SSL contexts fails.
     */
    protected ProcessTransResult transResult = new ProcessTransResult();
    /**
     * Replaced by each connect once the TCP connection completes. send and recv call it inside
     * their try blocks, so use before any connect comes back as -1 rather than an exception.
     */
    private SSLSocketChannel sslChannel;
    /**
     * Runs the SSLSocketChannel as a Runnable; disconnect stops it by interrupting.
     */
    private Thread readerThread;
    /**
     * Kept so resend can repeat the last send without the caller passing the data again.
     */
    private String lastSentData;
    /**
     * Host and port are stored by connect so reconnect can reuse them.
     */
    private String host;
    private int port;
    /**
     * 0 while a link opened by a successful connect is still open, 1 after disconnect; disconnect
     * acts only when it is 0. It starts at 0, so the disconnect call inside the first connect runs
     * with no channel or thread yet.
     */
    private int disconnectFlag = 0;

    /**
     * Used for every host that matches no entry in trustedHosts.
     */
    private SSLContext defaultSslContext;
    /**
     * Built from the two embedded certificates; chosen in connect for hosts that match
     * trustedHosts.
     */
    private SSLContext certSslContext;
    // hosts that are verified against the bundled certificates as well as the platform's default certificates
    private static final String[] trustedHosts = {"t.payhost.example", "192.168.6.18", "g1.payhost.example"};
    /**
     * Builds both SSL contexts once per instance so connect does no certificate parsing. A failure
     * sets transResult to ERROR with "SSL CONNECT ERROR" but does not throw, so the object is
     * still created.
     */
    public ProxyHostConnectionSSLChannel (){
        InputStream inputStream0;
        InputStream inputStream1;
        try {
            // The PEM text becomes bytes through ISO-8859-1, one byte per character, for SSLUtil
            // to parse from the stream.
            inputStream0 = new ByteArrayInputStream(("-----BEGIN CERTIFICATE-----\n" +
                    "MIID7jCCA1egAwIBAgIJAI0XutN4rHA9MA0GCSqGSIb3DQEBBQUAMIGhMQswCQYD\n" +
                    "VQQGEwJVUzERMA8GA1UECBMITmV3IFlvcmsxETAPBgNVBAcTCE5ldyBZb3JrMSAw\n" +
                    "HgYDVQQKExdQQVhEYXRhIFRlY2hub2xvZ3kgQ29ycDESMBAGA1UECxMJUEFYRGF0\n" +
                    "YUNBMRIwEAYDVQQDEwlQQVhEYXRhQ0ExIjAgBgkqhkiG9w0BCQEWE3N1cHBvcnRA\n" +
                    "cGF4ZGF0YS5jb20wHhcNMTEwOTAyMDIxNjUzWhcNMzEwODI4MDIxNjUzWjCBoTEL\n" +
                    "MAkGA1UEBhMCVVMxETAPBgNVBAgTCE5ldyBZb3JrMREwDwYDVQQHEwhOZXcgWW9y\n" +
                    "azEgMB4GA1UEChMXUEFYRGF0YSBUZWNobm9sb2d5IENvcnAxEjAQBgNVBAsTCVBB\n" +
                    "WERhdGFDQTESMBAGA1UEAxMJUEFYRGF0YUNBMSIwIAYJKoZIhvcNAQkBFhNzdXBw\n" +
                    "b3J0QHBheGRhdGEuY29tMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDSUHb3\n" +
                    "ov6KsYBp4mFiJmL9zMCBf20Cn9ZVntjmeCVg/a0z01ldR4wr1ZaHTsm9yScVEz9a\n" +
                    "YJkpKP8SoK/aZOQJYE5OS0M5VYXKxft1oeXa+dbDSsEuDA3iGDJ+Aq2V+0klLgZN\n" +
                    "wx2oM39mWqDK5pgKSCiwGJY6Vc0tIwpJo+dQwwIDAQABo4IBKjCCASYwHQYDVR0O\n" +
                    "BBYEFPRw4sZ83KIYoxiWMbcbJ4FwmIQ7MIHWBgNVHSMEgc4wgcuAFPRw4sZ83KIY\n" +
                    "oxiWMbcbJ4FwmIQ7oYGnpIGkMIGhMQswCQYDVQQGEwJVUzERMA8GA1UECBMITmV3\n" +
                    "IFlvcmsxETAPBgNVBAcTCE5ldyBZb3JrMSAwHgYDVQQKExdQQVhEYXRhIFRlY2hu\n" +
                    "b2xvZ3kgQ29ycDESMBAGA1UECxMJUEFYRGF0YUNBMRIwEAYDVQQDEwlQQVhEYXRh\n" +
                    "Q0ExIjAgBgkqhkiG9w0BCQEWE3N1cHBvcnRAcGF4ZGF0YS5jb22CCQCNF7rTeKxw\n" +
                    "PTAMBgNVHRMEBTADAQH/MAsGA1UdDwQEAwIBBjARBglghkgBhvhCAQEEBAMCAQYw\n" +
                    "DQYJKoZIhvcNAQEFBQADgYEAwz60r76GYmdA34BZKtzAN734lrbGwy+NyT6tl/9x\n" +
                    "vs4xbauve7Srl2rYBL+tXsPU6WsP1z2CEqrYCEa5uv62fq8mR5pLhyoID3Tly6j8\n" +
                    "2gRm5B96mcQoFN3pLBNElax/gkS4gophkO0rNXm4Y8gl9gqTVvRL1gBFRJXyF/oE\n" +
                    "Rvo=\n" +
                    "-----END CERTIFICATE-----").getBytes("ISO-8859-1"));

            // The second embedded certificate is read the same way; both streams feed the trust
            // managers for certSslContext.
            inputStream1 = new ByteArrayInputStream(("-----BEGIN CERTIFICATE-----\n" +
                    "MIID7jCCA1egAwIBAgIJALql3ILn/dqmMA0GCSqGSIb3DQEBBQUAMIGhMQswCQYD\n" +
                    "VQQGEwJVUzERMA8GA1UECBMITmV3IFlvcmsxETAPBgNVBAcTCE5ldyBZb3JrMSAw\n" +
                    "HgYDVQQKExdQQVhEYXRhIFRlY2hub2xvZ3kgQ29ycDESMBAGA1UECxMJUEFYRGF0\n" +
                    "YUNBMRIwEAYDVQQDEwlQQVhEYXRhQ0ExIjAgBgkqhkiG9w0BCQEWE3N1cHBvcnRA\n" +
                    "cGF4ZGF0YS5jb20wHhcNMTExMTE2MDgxMTU0WhcNMzExMTExMDgxMTU0WjCBoTEL\n" +
                    "MAkGA1UEBhMCVVMxETAPBgNVBAgTCE5ldyBZb3JrMREwDwYDVQQHEwhOZXcgWW9y\n" +
                    "azEgMB4GA1UEChMXUEFYRGF0YSBUZWNobm9sb2d5IENvcnAxEjAQBgNVBAsTCVBB\n" +
                    "WERhdGFDQTESMBAGA1UEAxMJUEFYRGF0YUNBMSIwIAYJKoZIhvcNAQkBFhNzdXBw\n" +
                    "b3J0QHBheGRhdGEuY29tMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCuJAQ8\n" +
                    "JP/87hIfPJRo9SEs/2qMxl30V8byfHVz4xirYpeEAfAAZ9PvOTH7ez+qF28g41s0\n" +
                    "8AOobHVEUbt3orj5fy+CSUpk4YG8LQXJNYTDBdJmZEdJReEgkATL3EcWtkbaTuLA\n" +
                    "sAqouRjm81IhZAQqIgTlmtmBXByQyTAJlzhIbwIDAQABo4IBKjCCASYwHQYDVR0O\n" +
                    "BBYEFGoZ7N8w0n/E9Ck55i72egQOAJyFMIHWBgNVHSMEgc4wgcuAFGoZ7N8w0n/E\n" +
                    "9Ck55i72egQOAJyFoYGnpIGkMIGhMQswCQYDVQQGEwJVUzERMA8GA1UECBMITmV3\n" +
                    "IFlvcmsxETAPBgNVBAcTCE5ldyBZb3JrMSAwHgYDVQQKExdQQVhEYXRhIFRlY2hu\n" +
                    "b2xvZ3kgQ29ycDESMBAGA1UECxMJUEFYRGF0YUNBMRIwEAYDVQQDEwlQQVhEYXRh\n" +
                    "Q0ExIjAgBgkqhkiG9w0BCQEWE3N1cHBvcnRAcGF4ZGF0YS5jb22CCQC6pdyC5/3a\n" +
                    "pjAMBgNVHRMEBTADAQH/MAsGA1UdDwQEAwIBBjARBglghkgBhvhCAQEEBAMCAQYw\n" +
                    "DQYJKoZIhvcNAQEFBQADgYEAP9ehQlY1fEP/w/trAh0SN0168LyRFiwOulSdxNm3\n" +
                    "T5yVD9qxPZTTIc6/2Y4snisyXsPLknHiaIuunxcR1+/rMGM1M4mR2XSZ+9+3ndv3\n" +
                    "l47xR0k01m/fjULiyCJ7syLbv3hRKzgZMyni4xQP1Cfss6FVvNq4omsU6eGqXkBw\n" +
                    "h/M=\n" +
                    "-----END CERTIFICATE-----").getBytes("ISO-8859-1"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Fallback path: the same two PEM texts, this time encoded with the platform default
            // charset instead of ISO-8859-1.
            inputStream0 = new ByteArrayInputStream(("-----BEGIN CERTIFICATE-----\n" +
                    "MIID7jCCA1egAwIBAgIJAI0XutN4rHA9MA0GCSqGSIb3DQEBBQUAMIGhMQswCQYD\n" +
                    "VQQGEwJVUzERMA8GA1UECBMITmV3IFlvcmsxETAPBgNVBAcTCE5ldyBZb3JrMSAw\n" +
                    "HgYDVQQKExdQQVhEYXRhIFRlY2hub2xvZ3kgQ29ycDESMBAGA1UECxMJUEFYRGF0\n" +
                    "YUNBMRIwEAYDVQQDEwlQQVhEYXRhQ0ExIjAgBgkqhkiG9w0BCQEWE3N1cHBvcnRA\n" +
                    "cGF4ZGF0YS5jb20wHhcNMTEwOTAyMDIxNjUzWhcNMzEwODI4MDIxNjUzWjCBoTEL\n" +
                    "MAkGA1UEBhMCVVMxETAPBgNVBAgTCE5ldyBZb3JrMREwDwYDVQQHEwhOZXcgWW9y\n" +
                    "azEgMB4GA1UEChMXUEFYRGF0YSBUZWNobm9sb2d5IENvcnAxEjAQBgNVBAsTCVBB\n" +
                    "WERhdGFDQTESMBAGA1UEAxMJUEFYRGF0YUNBMSIwIAYJKoZIhvcNAQkBFhNzdXBw\n" +
                    "b3J0QHBheGRhdGEuY29tMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDSUHb3\n" +
                    "ov6KsYBp4mFiJmL9zMCBf20Cn9ZVntjmeCVg/a0z01ldR4wr1ZaHTsm9yScVEz9a\n" +
                    "YJkpKP8SoK/aZOQJYE5OS0M5VYXKxft1oeXa+dbDSsEuDA3iGDJ+Aq2V+0klLgZN\n" +
                    "wx2oM39mWqDK5pgKSCiwGJY6Vc0tIwpJo+dQwwIDAQABo4IBKjCCASYwHQYDVR0O\n" +
                    "BBYEFPRw4sZ83KIYoxiWMbcbJ4FwmIQ7MIHWBgNVHSMEgc4wgcuAFPRw4sZ83KIY\n" +
                    "oxiWMbcbJ4FwmIQ7oYGnpIGkMIGhMQswCQYDVQQGEwJVUzERMA8GA1UECBMITmV3\n" +
                    "IFlvcmsxETAPBgNVBAcTCE5ldyBZb3JrMSAwHgYDVQQKExdQQVhEYXRhIFRlY2hu\n" +
                    "b2xvZ3kgQ29ycDESMBAGA1UECxMJUEFYRGF0YUNBMRIwEAYDVQQDEwlQQVhEYXRh\n" +
                    "Q0ExIjAgBgkqhkiG9w0BCQEWE3N1cHBvcnRAcGF4ZGF0YS5jb22CCQCNF7rTeKxw\n" +
                    "PTAMBgNVHRMEBTADAQH/MAsGA1UdDwQEAwIBBjARBglghkgBhvhCAQEEBAMCAQYw\n" +
                    "DQYJKoZIhvcNAQEFBQADgYEAwz60r76GYmdA34BZKtzAN734lrbGwy+NyT6tl/9x\n" +
                    "vs4xbauve7Srl2rYBL+tXsPU6WsP1z2CEqrYCEa5uv62fq8mR5pLhyoID3Tly6j8\n" +
                    "2gRm5B96mcQoFN3pLBNElax/gkS4gophkO0rNXm4Y8gl9gqTVvRL1gBFRJXyF/oE\n" +
                    "Rvo=\n" +
                    "-----END CERTIFICATE-----").getBytes());

            inputStream1 = new ByteArrayInputStream(("-----BEGIN CERTIFICATE-----\n" +
                    "MIID7jCCA1egAwIBAgIJALql3ILn/dqmMA0GCSqGSIb3DQEBBQUAMIGhMQswCQYD\n" +
                    "VQQGEwJVUzERMA8GA1UECBMITmV3IFlvcmsxETAPBgNVBAcTCE5ldyBZb3JrMSAw\n" +
                    "HgYDVQQKExdQQVhEYXRhIFRlY2hub2xvZ3kgQ29ycDESMBAGA1UECxMJUEFYRGF0\n" +
                    "YUNBMRIwEAYDVQQDEwlQQVhEYXRhQ0ExIjAgBgkqhkiG9w0BCQEWE3N1cHBvcnRA\n" +
                    "cGF4ZGF0YS5jb20wHhcNMTExMTE2MDgxMTU0WhcNMzExMTExMDgxMTU0WjCBoTEL\n" +
                    "MAkGA1UEBhMCVVMxETAPBgNVBAgTCE5ldyBZb3JrMREwDwYDVQQHEwhOZXcgWW9y\n" +
                    "azEgMB4GA1UEChMXUEFYRGF0YSBUZWNobm9sb2d5IENvcnAxEjAQBgNVBAsTCVBB\n" +
                    "WERhdGFDQTESMBAGA1UEAxMJUEFYRGF0YUNBMSIwIAYJKoZIhvcNAQkBFhNzdXBw\n" +
                    "b3J0QHBheGRhdGEuY29tMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCuJAQ8\n" +
                    "JP/87hIfPJRo9SEs/2qMxl30V8byfHVz4xirYpeEAfAAZ9PvOTH7ez+qF28g41s0\n" +
                    "8AOobHVEUbt3orj5fy+CSUpk4YG8LQXJNYTDBdJmZEdJReEgkATL3EcWtkbaTuLA\n" +
                    "sAqouRjm81IhZAQqIgTlmtmBXByQyTAJlzhIbwIDAQABo4IBKjCCASYwHQYDVR0O\n" +
                    "BBYEFGoZ7N8w0n/E9Ck55i72egQOAJyFMIHWBgNVHSMEgc4wgcuAFGoZ7N8w0n/E\n" +
                    "9Ck55i72egQOAJyFoYGnpIGkMIGhMQswCQYDVQQGEwJVUzERMA8GA1UECBMITmV3\n" +
                    "IFlvcmsxETAPBgNVBAcTCE5ldyBZb3JrMSAwHgYDVQQKExdQQVhEYXRhIFRlY2hu\n" +
                    "b2xvZ3kgQ29ycDESMBAGA1UECxMJUEFYRGF0YUNBMRIwEAYDVQQDEwlQQVhEYXRh\n" +
                    "Q0ExIjAgBgkqhkiG9w0BCQEWE3N1cHBvcnRAcGF4ZGF0YS5jb22CCQC6pdyC5/3a\n" +
                    "pjAMBgNVHRMEBTADAQH/MAsGA1UdDwQEAwIBBjARBglghkgBhvhCAQEEBAMCAQYw\n" +
                    "DQYJKoZIhvcNAQEFBQADgYEAP9ehQlY1fEP/w/trAh0SN0168LyRFiwOulSdxNm3\n" +
                    "T5yVD9qxPZTTIc6/2Y4snisyXsPLknHiaIuunxcR1+/rMGM1M4mR2XSZ+9+3ndv3\n" +
                    "l47xR0k01m/fjULiyCJ7syLbv3hRKzgZMyni4xQP1Cfss6FVvNq4omsU6eGqXkBw\n" +
                    "h/M=\n" +
                    "-----END CERTIFICATE-----").getBytes());
        }
        try {
            // getInstance throws when no provider offers TLSv1.2, which lands in the catch below.
            defaultSslContext = SSLContext.getInstance("TLSv1.2");
            // Null key and trust managers make the context use the installed default managers.
            defaultSslContext.init(null, null, new SecureRandom());

            // Each PEM stream may yield several trust managers; all are collected in order, the
            // first certificate's first, then handed over as one array.
            List<TrustManager> trustManagers = new ArrayList<TrustManager>();
            InputStream[] streams = new InputStream[] { inputStream0, inputStream1 };
            for (InputStream stream : streams) {
                Collections.addAll(trustManagers, SSLUtil.getSpecificTrustManagersFromPem(stream));
            }
            certSslContext = SSLUtil.createSSLContextSpecificCertAndDefaultCert(trustManagers.toArray(new TrustManager[trustManagers.size()]));
        } catch (Exception e) {
            // sslChannel is still null here, so handleError only marks ERROR and logs.
            transResult.Msg = "SSL CONNECT ERROR";
            handleError(e);
        }
    }

    @Override
    public boolean isNetworkAvailable() {
        // No check is made; it is always true, and network problems show up as errors from connect
        // instead.
        return true;
    }

    @Override
    public ProcessTransResult connect(String host, int port, int connectTimeout) {
        // Stored before anything can fail, so reconnect retries the same endpoint even after a
        // failed connect.
        this.host = host;
        this.port = port;
        // a connection still open from an earlier call is closed first
        disconnect();
        // Stays null if open itself throws, which closeQuietly in the catch blocks allows for.
        SocketChannel rawChannel = null;
        try {
            rawChannel = SocketChannel.open();
            // Non-blocking mode makes connect return at once; completion is polled below so
            // connectTimeout can be enforced.
            rawChannel.configureBlocking(false);
            // A null host or a port outside 0–65535 makes InetSocketAddress throw
            // IllegalArgumentException. An unresolvable name makes connect throw
            // UnresolvedAddressException, a subclass of it, so both are reported as IP FORMAT
            // ERROR.
            rawChannel.connect(new InetSocketAddress(host, port));
            LogStaticWrapper.getLog().v("url:" + host + "  port:" + port);

            long startTime = System.currentTimeMillis();
            // finishConnect is polled with no pause until it returns true or the timeout passes; a
            // refused connection makes it throw IOException, reported as SSL CONNECT ERROR. With
            // connectTimeout 3000 it gives up once more than 3000 ms have elapsed.
            while (!rawChannel.finishConnect()) {
                if (isTimedOut(startTime, connectTimeout)) {
                    transResult.Msg = "SSL CONNECT TIMEOUT";
                    // No SSLSocketChannel wraps this socket yet, so it is closed here; handleError
                    // only reaches the sslChannel left from an earlier connect.
                    closeQuietly(rawChannel);
                    handleError(null);
                    LogStaticWrapper.getLog().v(transResult.Msg);
                    return transResult;
                }
            }
            // This is a substring match: a host string that contains any listed entry anywhere,
            // even with text added before or after, selects certSslContext. Any other host gets
            // defaultSslContext.
            boolean useCertSSLContext = false;
            for (String trustedHost : trustedHosts) {
                if(host.contains(trustedHost)) {
                    useCertSSLContext = true;
                    break;
                }
            }
            SSLContext sslContext = useCertSSLContext ? certSslContext : defaultSslContext;

            // From here on, error paths close this new sslChannel through handleError.
            sslChannel = new SSLSocketChannel(rawChannel, 25600, sslContext);

            // A negative return means the handshake failed. It runs before the reader thread
            // starts, so nothing else reads the channel during it.
            if (sslChannel.doHandShake() < 0) {
                transResult.Msg = "SSL HANDSHAKE ERROR";
                handleError(null);
                return transResult;
            }

            readerThread = new Thread(sslChannel);
            readerThread.start();
            transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
            // Clearing the flag lets the next disconnect, including the one at the start of a
            // later connect, close this link.
            disconnectFlag = 0;
        } catch (IOException e) {
            transResult.Msg = "SSL CONNECT ERROR";
            closeQuietly(rawChannel);
            handleError(e);
            return transResult;
        } catch (IllegalArgumentException e) {
            transResult.Msg = "IP FORMAT ERROR";
            closeQuietly(rawChannel);
            handleError(e);
            return transResult;
        } catch (Exception e) {
            transResult.Msg = "SSL CONNECT ERROR";
            closeQuietly(rawChannel);
            handleError(e);
            return transResult;
        }
        return transResult;
    }

    /**
     * Accepts null and logs close failures instead of throwing, so the error paths can still
     * return transResult.
     */
    private static void closeQuietly(SocketChannel channel) {
        try {
            if (channel != null) {
                channel.close();
            }
        } catch (IOException e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }

    /**
     * Marks transResult as ERROR and closes sslChannel. During connect, before a new channel is
     * built, sslChannel is still the one left from the previous connect, already closed there.
     */
    private void handleError(Exception e) {
        transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
        LogStaticWrapper.getLog().v(transResult.Msg);
        if (e != null) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
        if (sslChannel != null) {
            sslChannel.close();
        }
    }

    @Override
    public ProcessTransResult reconnect(int connectTimeout) {
        // Reuses the host and port kept from the last connect. Before any connect these are null
        // and 0, so the call ends in IP FORMAT ERROR.
        return connect(host, port, connectTimeout);
    }

    @Override
    public int send(String data, int timeoutMillis) {
        // Saved before the write, so resend repeats it even when this write fails.
        lastSentData = data;
        int result = -1;
        try {
            // Each char becomes one ISO-8859-1 byte, and write's return value is passed back to
            // the caller. A write that throws, including one made before any connect, returns -1.
            result = sslChannel.write(ByteBuffer.wrap(data.getBytes("iso-8859-1")));
            // A fixed 50 ms pause follows each write; timeoutMillis is not used by send.
            sleepMillis(50);
        } catch (Exception e) {
            e.printStackTrace();
            LogStaticWrapper.getLog().exceptionLog(e);
            return result;
        }
        return result;
    }

    @Override
    public int resend(int timeoutMillis) {
        // -1 matches send's failure value when nothing has been sent yet.
        if (lastSentData == null) {
            return -1;
        } else {
            return send(lastSentData, timeoutMillis);
        }
    }

    // returns the number of characters buffered, TIMEOUT_ERROR on timeout, -1 on read error
    @Override
    public int recv(int length, int timeoutMillis, StringBuffer dataReadable) {
        // A length of 0 returns 0 at once without touching the channel.
        int result = length;
        if (result != 0) {
            long startTime = System.currentTimeMillis();
            while (true) {
                // The timeout is checked before each read pass, so a negative timeout returns
                // TIMEOUT_ERROR before any read.
                if (isTimedOut(startTime, timeoutMillis)) {
                    result = TIMEOUT_ERROR;
                    break;
                }
                try {
                    // Drains what the channel reports as available, never reading past length.
                    // Example: length 10 with an empty buffer and 4 available reads 4, then stops
                    // when nothing more is available; with 15 available it reads only 10.
                    while (true) {
                        int readable = sslChannel.available();
                        if (readable <= 0 || dataReadable.length() >= length) {
                            break;
                        } else {
                            if (readable < length - dataReadable.length()) {
                                dataReadable.append(new String(sslChannel.read(readable), Charset.forName("iso-8859-1")));
                            } else {
                                dataReadable.append(new String(sslChannel.read(length - dataReadable.length()), Charset.forName("iso-8859-1")));
                            }
                        }
                    }
                } catch (Exception e) {
                    LogStaticWrapper.getLog().exceptionLog(e);
                    e.printStackTrace();
                    result = -1;
                    return result;
                }
                // Returns as soon as anything is buffered, so the count can be below length and
                // callers wanting all length characters must call again. A buffer that was already
                // non-empty on entry counts as well.
                if (dataReadable.length() != 0) {
                    result = dataReadable.length();
                    break;
                }
            }
        }
        return result;
    }

    /**
     * An interruption is only logged; the sleep ends early and the caller carries on.
     */
    private static void sleepMillis(int timeoutMillis) {
        try {
            Thread.sleep(timeoutMillis);
        } catch (InterruptedException e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }

    @Override
    public int disconnect() {
        // Only the first call after a successful connect closes anything; later calls just return
        // 0.
        if (disconnectFlag == 0) {
            if (readerThread != null) {
                readerThread.interrupt();
            }
            if (sslChannel != null) {
                try {
                    sslChannel.close();
                } catch (Exception e) {
                    // the host already dropped the link, so the closing message could not be written
                    LogStaticWrapper.getLog().exceptionLog(e);
                }
            }
        }
        // Set even when nothing was open. After a failed connect, the channel has already been
        // closed on its error path.
        disconnectFlag = 1;
        return 0;
    }

    /**
     * True only once the elapsed time is strictly greater than the timeout: with a timeout of
     * 5000, 5000 ms elapsed is not yet a timeout but 5001 is.
     */
    private boolean isTimedOut(long start, int timeout) {
        return timeout < (System.currentTimeMillis() - start);
    }
}
