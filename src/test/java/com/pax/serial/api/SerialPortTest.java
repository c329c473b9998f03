package com.pax.serial.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.pax.stub.terminal.CableTerminalStandIn;
import com.pax.stub.terminal.TerminalStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** SerialPort through SerialPortPax on a pseudo-terminal served by the terminal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SerialPortTest {
    private static final String SALE = "T00\u001c1.39\u001c01\u001c100\u001c\u001c1";
    private CableTerminalStandIn terminal;

    @Before
    public void setUp() throws Exception {
        terminal = new CableTerminalStandIn();
    }

    @After
    public void tearDown() {
        terminal.close();
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void openWriteReadClose() throws Exception {
        SerialPort port = new SerialPort(terminal.openPty(), "115200,8,N,1");
        port.setTransTimeout(5000);
        port.connect();
        try {
            port.send(bytes(TerminalStandIn.frame(SALE)));
            assertArrayEquals(new byte[]{0x06}, port.recv(1));
            byte[] response = bytes(TerminalStandIn.frame(TerminalStandIn.answer(SALE)));
            assertArrayEquals(response, port.recv(response.length));
            port.send(new byte[]{0x06});
            assertArrayEquals(new byte[]{0x04}, port.recv(1));
            // Nothing more comes: recv gives up at the transfer timeout with what it has.
            port.setTransTimeout(300);
            assertEquals(0, port.recv(1).length);
        } finally {
            port.disconnect();
        }
        assertEquals(false, port.isConnected());
    }

    @Test
    public void errorCodes() throws Exception {
        // This setting has only three fields, so it fails as a parameter error even though the
        // path also does not exist: the setting is checked before the device is opened.
        assertCode(SerialPortException.COMM_ERR_PRAMA, new SerialPort("/nonexistent/tty", "115200,8,N"), null);
        // A complete setting with a missing device fails at connect instead.
        assertCode(SerialPortException.COMM_ERR_CONNECT, new SerialPort("/nonexistent/tty", "9600,8,N,1"), null);
        SerialPort port = new SerialPort(terminal.openPty(), "9600,8,E,1");
        port.connect();
        port.disconnect();
        // Once disconnected, send fails with the send code.
        assertCode(SerialPortException.COMM_ERR_SEND, port, new byte[]{1});
    }

    /** connect (data null) or send data must fail with code. */
    private static void assertCode(int code, SerialPort port, byte[] data) {
        try {
            if (data == null) {
                port.connect();
            } else {
                port.send(data);
            }
            // Reached only when no exception was thrown; the AssertionError from fail is not a
            // SerialPortException, so the catch below lets it through.
            fail("no error");
        } catch (SerialPortException e) {
            assertEquals(code, e.getExceptionCode());
        }
    }
}
