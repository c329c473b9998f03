// Stand-in for the payment terminal at the far end of a cable (USB, Bluetooth, UART): plays the
// terminal's side of the cable dialog that com.pax.poslink.ProcessWithCable expects, answering
// with TerminalStandIn.answer. It listens on 127.0.0.1 (the commhelper stand-in's USB and
// Bluetooth links reach it through the system property "stub.cable.port"); openPty() also serves
// it on a pseudo-terminal, for serial ports, through socat.
package com.pax.stub.terminal;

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
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * For each request frame (STX body ETX LRC, possibly sent in pieces): NAK when the LRC is wrong,
 * else ACK, then the response frame until the POS ACKs it (a NAK gets it again, at most three
 * times in all), then EOT.
 */
public class CableTerminalStandIn implements Closeable {
    static final int STX = 0x02, ETX = 0x03, EOT = 0x04, ACK = 0x06, NAK = 0x15;
    /**
     * How long the terminal waits for the POS's ACK of its response.
     */
    static final int ACK_WAIT_MS = 5000;

    private final ServerSocket server;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final List<Process> bridges = new CopyOnWriteArrayList<>();

    public CableTerminalStandIn() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::acceptLoop, "cable-terminal");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                clients.add(s);
                Thread t = new Thread(() -> {
                    try {
                        serve(s);
                    } catch (IOException e) {
                        // the POS went away
                    } finally {
                        closeQuietly(s);
                        clients.remove(s);
                    }
                }, "cable-terminal-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void serve(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        while (true) {
            s.setSoTimeout(0);
            String frame = readFrame(in);
            if (frame == null) {
                return;
            }
            String body = frame.substring(1, frame.length() - 2);
            if (!TerminalStandIn.frame(body).equals(frame)) {
                write(out, NAK);
                continue;
            }
            write(out, ACK);
            byte[] response = TerminalStandIn.frame(TerminalStandIn.answer(body)).getBytes(StandardCharsets.ISO_8859_1);
            s.setSoTimeout(ACK_WAIT_MS);
            for (int tries = 0; tries < 3; tries++) {
                out.write(response);
                out.flush();
                int reply = readReply(in);
                if (reply == ACK) {
                    write(out, EOT);
                    break;
                } else if (reply != NAK) {
                    // no answer or the link closed: the POS gave up on this frame
                    if (reply < 0) {
                        return;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Skips bytes until STX, then returns STX..ETX LRC as ISO-8859-1 text; null when the link
     * closes.
     */
    private static String readFrame(InputStream in) throws IOException {
        int b;
        do {
            b = in.read();
            if (b < 0) {
                return null;
            }
        } while (b != STX);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(b);
        do {
            b = in.read();
            if (b < 0) {
                return null;
            }
            frame.write(b);
        } while (b != ETX);
        b = in.read();
        if (b < 0) {
            return null;
        }
        frame.write(b);
        return new String(frame.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /**
     * The POS's reply to a response frame: ACK, NAK, 0 when it says nothing in time, -1 when the
     * link closed.
     */
    private static int readReply(InputStream in) throws IOException {
        try {
            int b;
            do {
                b = in.read();
            } while (b >= 0 && b != ACK && b != NAK);
            return b;
        } catch (SocketTimeoutException e) {
            return 0;
        }
    }

    private static void write(OutputStream out, int b) throws IOException {
        out.write(b);
        out.flush();
    }

    /**
     * Serves the dialog on a new pseudo-terminal as well: socat joins its master side to this
     * terminal's port once the POS opens the returned slave path. One session per call; the
     * link ends when the POS closes the device.
     */
    public String openPty() throws IOException {
        Path dir = Files.createTempDirectory("cable-pty");
        dir.toFile().deleteOnExit();
        Path link = dir.resolve("tty");
        Process p = new ProcessBuilder("socat", "PTY,link=" + link + ",rawer,wait-slave",
                "TCP:127.0.0.1:" + getPort())
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start();
        bridges.add(p);
        long deadline = System.currentTimeMillis() + 5000;
        while (!Files.exists(link)) {
            if (!p.isAlive() || System.currentTimeMillis() > deadline) {
                p.destroyForcibly();
                throw new IOException("socat made no pseudo-terminal");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("interrupted", e);
            }
        }
        return link.toString();
    }

    @Override
    public void close() {
        closeQuietly(server);
        for (Socket s : clients) {
            closeQuietly(s);
        }
        for (Process p : bridges) {
            p.destroy();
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
