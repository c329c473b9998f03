// Stand-in for the payment host a terminal reaches through the POS's proxy (a server that can't
// be had): a TLS 1.2 server on 127.0.0.1 with a self-signed certificate made at start. Its
// messages carry a two-byte big-endian length before the payload; each one is answered with
// reply(payload). The certificate is also written to a trust store (getTrustStore), which a
// client names in javax.net.ssl.trustStore to trust this host.
package com.pax.stub.host;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class TlsHostStandIn implements Closeable {
    public static final String STORE_PASSWORD = "standin";
    /**
     * ANSWER: answers each message. DROP: resets the link DROP_DELAY_MS after the handshake.
     */
    public enum Mode { ANSWER, DROP }

    static final int DROP_DELAY_MS = 300;

    private static File keyStoreFile;
    private static File trustStoreFile;

    private final ServerSocket server;
    private final SSLContext context;
    private final Mode mode;
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private volatile boolean dropped;

    public TlsHostStandIn(Mode mode) throws Exception {
        this.mode = mode;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore())) {
            keyStore.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, STORE_PASSWORD.toCharArray());
        context = SSLContext.getInstance("TLSv1.2");
        context.init(kmf.getKeyManagers(), null, null);
        server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::acceptLoop, "tls-host");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /**
     * Payloads received so far, as ISO-8859-1 text.
     */
    public List<String> getReceived() {
        return received;
    }

    public boolean isDropped() {
        return dropped;
    }

    /**
     * The host's answer: "00" (approved), an authorisation code worked out from the payload, and
     * the payload itself, "|" between them.
     */
    public static String reply(String payload) {
        CRC32 crc = new CRC32();
        crc.update(payload.getBytes(StandardCharsets.ISO_8859_1));
        return "00|" + String.format("%06d", crc.getValue() % 1000000) + "|" + payload;
    }

    /**
     * Two-byte big-endian length, then the text as ISO-8859-1 bytes.
     */
    public static byte[] withLength(String text) {
        byte[] body = text.getBytes(StandardCharsets.ISO_8859_1);
        byte[] out = new byte[body.length + 2];
        out[0] = (byte) (body.length >> 8);
        out[1] = (byte) body.length;
        System.arraycopy(body, 0, out, 2, body.length);
        return out;
    }

    /**
     * The PKCS12 trust store holding this host's certificate (password STORE_PASSWORD).
     */
    public static synchronized File getTrustStore() throws Exception {
        keyStore();
        return trustStoreFile;
    }

    /**
     * Made once per run with the JDK's keytool: an EC key and a self-signed certificate for
     * 127.0.0.1, valid for two days.
     */
    private static synchronized File keyStore() throws Exception {
        if (keyStoreFile == null) {
            File dir = Files.createTempDirectory("tls-host").toFile();
            dir.deleteOnExit();
            File keys = new File(dir, "host.p12");
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "host", "-keyalg", "EC",
                    "-groupname", "secp256r1", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                    "-validity", "2", "-storetype", "PKCS12", "-keystore", keys.getPath(),
                    "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (!p.waitFor(30, TimeUnit.SECONDS) || p.exitValue() != 0 || !keys.exists()) {
                p.destroyForcibly();
                throw new IOException("keytool made no key store");
            }
            keys.deleteOnExit();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keys)) {
                keyStore.load(in, STORE_PASSWORD.toCharArray());
            }
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("host", keyStore.getCertificate("host"));
            File trustFile = new File(dir, "trust.p12");
            try (OutputStream out = new FileOutputStream(trustFile)) {
                trust.store(out, STORE_PASSWORD.toCharArray());
            }
            trustFile.deleteOnExit();
            trustStoreFile = trustFile;
            keyStoreFile = keys;
        }
        return keyStoreFile;
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                final Socket raw = server.accept();
                clients.add(raw);
                Thread t = new Thread(() -> {
                    try {
                        serve(raw);
                    } catch (IOException | InterruptedException e) {
                        // the POS went away
                    } finally {
                        closeQuietly(raw);
                        clients.remove(raw);
                    }
                }, "tls-host-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket raw) throws IOException, InterruptedException {
        SSLSocket s = (SSLSocket) context.getSocketFactory().createSocket(raw, "127.0.0.1", raw.getPort(), true);
        s.setUseClientMode(false);
        s.setEnabledProtocols(new String[]{"TLSv1.2"});
        s.startHandshake();
        if (mode == Mode.DROP) {
            // the TCP link is reset under the TLS session, with no close_notify
            Thread.sleep(DROP_DELAY_MS);
            raw.setSoLinger(true, 0);
            raw.close();
            dropped = true;
            return;
        }
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        while (true) {
            int length;
            try {
                length = in.readUnsignedShort();
            } catch (EOFException e) {
                return;
            }
            byte[] payload = new byte[length];
            in.readFully(payload);
            String text = new String(payload, StandardCharsets.ISO_8859_1);
            received.add(text);
            out.write(withLength(reply(text)));
            out.flush();
        }
    }

    @Override
    public void close() {
        closeQuietly(server);
        for (Socket s : clients) {
            closeQuietly(s);
        }
    }

    private static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
            // nothing left to release
        }
    }
}
