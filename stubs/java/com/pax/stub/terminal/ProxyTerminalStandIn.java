// Stand-in for the payment terminal at the far end of a cable when it reaches its payment host
// through the POS (proxy session): it asks the POS to connect (P00), send (P02), receive (P04) and
// disconnect (P06), and in a transaction then gives its final answer (TerminalStandIn.answer).
// It listens on 127.0.0.1; the commhelper stand-in's USB and Bluetooth links reach it through the
// system property "stub.cable.port". Host messages carry a two-byte length, as the host stand-in's.
package com.pax.stub.terminal;

import com.pax.stub.host.TlsHostStandIn;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One session on the first link the POS opens. In a transaction the terminal first takes the
 * POS's request (ACK), answers P00 and ends that exchange with EOT once the POS ACKs; for the POS
 * listener it sends P00 as soon as the link is up. A failed step (P01/P03/P05 not 000000) skips to
 * P06, and the final answer then carries result 100001 "HOST ERROR".
 */
public class ProxyTerminalStandIn implements Closeable {
    static final char FS = 0x1c;
    static final int STX = 0x02, ETX = 0x03, EOT = 0x04, ACK = 0x06;
    static final int WAIT_MS = 20000;
    static final String OK = "000000";

    private final ServerSocket server;
    private final boolean transaction;
    private final String hostIp;
    private final String hostPort;
    private final String hostRequest;
    private final int extraRecv;
    private final List<String> fromPos = new CopyOnWriteArrayList<>();
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile String hostReply;
    private volatile Socket client;
    private volatile Runnable beforeSend;
    private final StringBuffer stray = new StringBuffer();

    /**
     * @param transaction true: the session answers the POS's request; false: the terminal begins it
     * @param hostPort    sent as is in P00
     * @param extraRecv   P04s sent after the host's reply is complete, asking for more
     */
    public ProxyTerminalStandIn(boolean transaction, String hostIp, String hostPort, String hostRequest, int extraRecv) throws IOException {
        this.transaction = transaction;
        this.hostIp = hostIp;
        this.hostPort = hostPort;
        this.hostRequest = hostRequest;
        this.extraRecv = extraRecv;
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::run, "proxy-terminal");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /**
     * Bodies (between STX and ETX) of the frames the POS sent, in order.
     */
    public List<String> getFromPos() {
        return fromPos;
    }

    /**
     * The host's reply as relayed in P05, without its length; null when none came.
     */
    public String getHostReply() {
        return hostReply;
    }

    /**
     * Bytes other than ACK and EOT that came outside any frame.
     */
    public String getStray() {
        return stray.toString();
    }

    /**
     * Runs just before the terminal sends P02 (a test waits there for the host's state).
     */
    public void setBeforeSend(Runnable beforeSend) {
        this.beforeSend = beforeSend;
    }

    public boolean awaitDone(long millis) throws InterruptedException {
        return done.await(millis, TimeUnit.MILLISECONDS);
    }

    private void run() {
        try (Socket s = server.accept()) {
            client = s;
            s.setSoTimeout(WAIT_MS);
            serve(s.getInputStream(), s.getOutputStream());
        } catch (IOException e) {
            // the POS went away or the stand-in was closed
        } finally {
            done.countDown();
        }
    }

    private void serve(InputStream in, OutputStream out) throws IOException {
        String request = null;
        String p00 = "0" + FS + "P00" + FS + "1.39" + FS + hostIp + FS + hostPort + FS + "30";
        if (transaction) {
            request = readFrame(in);
            if (request == null) {
                return;
            }
            out.write(ACK);
            send(out, p00);
            if (readByte(in) != ACK) {
                return;
            }
            out.write(EOT);
            out.flush();
        } else {
            send(out, p00);
        }
        boolean ok = isOk(readFrame(in), "P01");
        if (ok) {
            if (beforeSend != null) {
                beforeSend.run();
            }
            send(out, "0" + FS + "P02" + FS + "1.39" + FS + toHex(new String(TlsHostStandIn.withLength(hostRequest), StandardCharsets.ISO_8859_1)));
            ok = isOk(readFrame(in), "P03");
        }
        if (ok) {
            String head = receive(in, out, 2);
            String reply = head == null ? null : receive(in, out, ((head.charAt(0) & 0xff) << 8) | (head.charAt(1) & 0xff));
            hostReply = reply;
            ok = reply != null;
            for (int i = 0; ok && i < extraRecv; i++) {
                ok = receive(in, out, 2) != null;
            }
        }
        send(out, "0" + FS + "P06" + FS + "1.39");
        if (readFrame(in) == null || !transaction) {
            return;
        }
        String answer = TerminalStandIn.answer(request);
        if (!ok) {
            String[] f = answer.split(String.valueOf(FS), -1);
            f[3] = "100001";
            f[4] = "HOST ERROR";
            answer = String.join(String.valueOf(FS), f);
        }
        send(out, answer);
        readByte(in);
    }

    /**
     * Asks with P04 until length bytes came; null when a P05 is not 000000.
     */
    private String receive(InputStream in, OutputStream out, int length) throws IOException {
        StringBuilder got = new StringBuilder();
        while (got.length() < length) {
            send(out, "0" + FS + "P04" + FS + "1.39" + FS + (length - got.length()) + FS + "15000");
            String p05 = readFrame(in);
            if (!isOk(p05, "P05")) {
                return null;
            }
            String[] f = p05.split(String.valueOf(FS), -1);
            got.append(fromHex(f.length > 4 ? f[4] : ""));
        }
        return got.toString();
    }

    private static boolean isOk(String body, String cmd) {
        if (body == null) {
            return false;
        }
        String[] f = body.split(String.valueOf(FS), -1);
        return f[0].equals(cmd) && f.length > 2 && f[2].equals(OK);
    }

    private void send(OutputStream out, String body) throws IOException {
        out.write(TerminalStandIn.frame(body).getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /**
     * Skips bytes until STX and returns the body up to ETX (the LRC is read and checked); null
     * when the link closes, nothing comes in time or the LRC is wrong. Each body is recorded.
     */
    private String readFrame(InputStream in) throws IOException {
        int b;
        do {
            b = readByte(in);
            if (b < 0) {
                return null;
            }
            if (b != STX && b != ACK && b != EOT) {
                stray.append((char) b);
            }
        } while (b != STX);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        while ((b = readByte(in)) != ETX) {
            if (b < 0) {
                return null;
            }
            body.write(b);
        }
        int lrc = readByte(in);
        String text = new String(body.toByteArray(), StandardCharsets.ISO_8859_1);
        if (lrc < 0 || !TerminalStandIn.frame(text).equals(new String(new char[]{STX}) + text + (char) ETX + (char) lrc)) {
            return null;
        }
        fromPos.add(text);
        return text;
    }

    private static int readByte(InputStream in) throws IOException {
        try {
            return in.read();
        } catch (SocketTimeoutException e) {
            return -1;
        }
    }

    static String toHex(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.ISO_8859_1)) {
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }

    static String fromHex(String hex) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            text.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return text.toString();
    }

    @Override
    public void close() throws IOException {
        server.close();
        Socket s = client;
        if (s != null) {
            s.close();
        }
    }
}
