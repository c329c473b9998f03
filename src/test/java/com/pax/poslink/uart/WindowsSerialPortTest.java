package com.pax.poslink.uart;

import static org.junit.Assert.assertEquals;

import com.pax.stub.terminal.CableTerminalStandIn;
import com.pax.stub.terminal.TerminalStandIn;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

/** The Windows port class (gnu.io through nrjavaserial) against a pseudo-terminal. */
public class WindowsSerialPortTest {
    /** A credit sale of 1.00 as the POS packs it (command, version, trans type, amount, account, ref). */
    static final String SALE = "T00\u001c1.39\u001c01\u001c100\u001c\u001c1";

    /** Reads until n bytes came or 5 s passed. */
    private static String read(WindowsSerialPort port, int n) throws InterruptedException {
        byte[] buf = new byte[n];
        int got = 0;
        long end = System.currentTimeMillis() + 5000;
        while (got < n && System.currentTimeMillis() < end) {
            byte[] part = new byte[n];
            int len = port.readData(part, n - got);
            assertEquals(true, len >= 0);
            System.arraycopy(part, 0, buf, got, len);
            got += len;
            Thread.sleep(5);
        }
        return new String(buf, 0, got, StandardCharsets.ISO_8859_1);
    }

    @Test
    public void requestAndResponseOverPty() throws Exception {
        try (CableTerminalStandIn terminal = new CableTerminalStandIn()) {
            String tty = terminal.openPty();
            // gnu.io lists only the usual device names, plus those named here (read at each lookup).
            System.setProperty("gnu.io.rxtx.SerialPorts", tty);
            WindowsSerialPort port = new WindowsSerialPort();
            assertEquals(0, port.open(tty, "9600"));
            try {
                String request = TerminalStandIn.frame(SALE);
                assertEquals(0, port.writeData(request));
                assertEquals("\u0006", read(port, 1));
                String response = TerminalStandIn.frame(TerminalStandIn.answer(SALE));
                assertEquals(response, read(port, response.length()));
                port.reset();
                assertEquals(0, port.writeData("\u0006"));
                assertEquals("\u0004", read(port, 1));
            } finally {
                port.close();
            }
        }
    }

    @Test
    public void longReplyReadInPieces() throws Exception {
        // A reply longer than the 1 KB leftover buffer, read as its first byte, then all but its
        // last; the byte still unread at close must not come back after the port is opened again.
        String body = SALE + "7".repeat(1100);
        String response = TerminalStandIn.frame(TerminalStandIn.answer(body));
        int n = response.length() - 1;
        try (CableTerminalStandIn terminal = new CableTerminalStandIn()) {
            WindowsSerialPort port = new WindowsSerialPort();
            for (int pass = 0; pass < 2; pass++) {
                String tty = terminal.openPty();
                System.setProperty("gnu.io.rxtx.SerialPorts", tty);
                assertEquals(0, port.open(tty, "9600"));
                try {
                    if (pass == 0) {
                        assertEquals(0, port.writeData(TerminalStandIn.frame(body)));
                        Thread.sleep(500); // ACK and response are both waiting
                        assertEquals("\u0006", read(port, 1));
                        assertEquals(response.substring(0, n), read(port, n));
                    } else {
                        assertEquals(0, port.readData(new byte[1], 1));
                    }
                } finally {
                    port.close();
                }
            }
        }
    }

    @Test
    public void openErrors() {
        assertEquals(-4, new WindowsSerialPort().open("/nonexistent/tty", "9600"));
    }
}
