/*
 * Runs sales and raw reads over UartConnection with the drivers that ExternalClass registers, on
 * pseudo-terminals opened by CableTerminalStandIn. Each test registers drivers by CLASSTYPE, sets
 * the system property stub.uart.COM1 to the port path to use, then sends a sale or raw frames.
 * tearDown closes the terminal, removes both driver types and clears the property, so no
 * registration carries over. The tests also cover the errors for no driver, two drivers and a port
 * path that does not exist.
 */
package com.pax.poslink.uart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pax.poslink.CommSetting;
import com.pax.poslink.ExternalClass;
import com.pax.poslink.ExternalClass.CLASSTYPE;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.ProcessTransResult.ProcessTransResultCode;
import com.pax.stub.SaleRequests;
import com.pax.stub.terminal.CableTerminalStandIn;
import com.pax.stub.terminal.TerminalStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/**
 * Transactions over UART: UartConnection with the Casio drivers that ExternalClass registers,
 * on a pseudo-terminal served by the terminal stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UartLinkTest {
    /**
     * A new terminal is made for each test; openPty is called once per port needed, and each path
     * it returns goes into stub.uart.COM1.
     */
    private CableTerminalStandIn terminal;

    @Before
    public void setUp() throws Exception {
        terminal = new CableTerminalStandIn();
    }

    @After
    public void tearDown() {
        terminal.close();
        // Both types are removed whether or not the test registered them, so every test starts
        // with no driver.
        ExternalClass.delExtClass(CLASSTYPE.UART_CASIO_VR100);
        ExternalClass.delExtClass(CLASSTYPE.UART_CASIO_VR7000);
        System.clearProperty("stub.uart.COM1");
    }

    private void register(CLASSTYPE type) {
        // The driver for the given type is loaded through the test's own class loader.
        ExternalClass.addExtClass(new ExternalClass(getClass().getClassLoader(), type));
    }

    private PosLink sale(String port) {
        return sale(port, "9600");
    }

    private PosLink sale(String port, String baudRate) {
        PosLink posLink = new PosLink();
        CommSetting setting = new CommSetting();
        setting.setType(CommSetting.UART);
        setting.setSerialPort(port);
        // setBaudRate reports whether the rate was accepted, so a rejected rate fails here instead
        // of during the sale.
        assertTrue(setting.setBaudRate(baudRate));
        setting.setTimeOut("10000");
        posLink.SetCommSetting(setting);
        // The amount 315 is what ApprovedAmount must echo back.
        posLink.PaymentRequest = SaleRequests.creditSale("315", "3");
        return posLink;
    }

    @Test
    public void saleOverEachCasioDriver() throws Exception {
        // One driver at a time, because with two registered the sale fails with the
        // multiple-driver message; each type is removed before the next is registered.
        for (CLASSTYPE type : CLASSTYPE.values()) {
            register(type);
            System.setProperty("stub.uart.COM1", terminal.openPty());
            PosLink posLink = sale("COM1");
            ProcessTransResult result = posLink.ProcessTrans();
            assertEquals(type + " " + result.Msg, ProcessTransResultCode.OK, result.Code);
            assertEquals("000000", posLink.PaymentResponse.ResultCode);
            assertEquals("315", posLink.PaymentResponse.ApprovedAmount);
            ExternalClass.delExtClass(type);
        }
    }

    @Test
    public void longReplyReadInPieces() throws Exception {
        // A reply over half the drivers' 1 KB buffer, read as its first byte, then all but its
        // last; the byte still unread at close must not come back after the port is opened again.
        String body = WindowsSerialPortTest.SALE + "7".repeat(700);
        String response = TerminalStandIn.frame(TerminalStandIn.answer(body));
        // The framed response is n + 1 characters long, so n covers all of it but the last byte.
        int n = response.length() - 1;
        byte[] buf = new byte[n];
        for (CLASSTYPE type : CLASSTYPE.values()) {
            register(type);
            // 96OO is written with letter O's, so the baud rate is not a number and open must fail
            // for every driver type.
            assertTrue(type.toString(), new UartConnection("COM1", "96OO").open() < 0);
            System.setProperty("stub.uart.COM1", terminal.openPty());
            UartConnection link = new UartConnection("COM1", "9600");
            assertEquals(0, link.open());
            assertEquals(0, link.syncWrite(TerminalStandIn.frame(body), 1000));
            Thread.sleep(500); // ACK and response are both waiting
            // One byte is read on its own, then n bytes that must match the response without its
            // last byte, which stays unread.
            assertEquals(1, link.syncRead(buf, 1, 5000));
            assertEquals(type.toString(), n, link.syncRead(buf, n, 5000));
            assertEquals(response.substring(0, n), new String(buf, 0, n, StandardCharsets.ISO_8859_1));
            link.close();
            // The same link is reopened on a new pseudo-terminal, and a 200 ms read must return 0,
            // so the byte left unread before close does not come back.
            System.setProperty("stub.uart.COM1", terminal.openPty());
            assertEquals(0, link.open());
            assertEquals(0, link.syncRead(buf, 1, 200));
            link.close();
            ExternalClass.delExtClass(type);
        }
    }

    @Test
    public void saleAt19200Baud() throws Exception {
        // Only UART_CASIO_VR7000 is tried at 19200.
        register(CLASSTYPE.UART_CASIO_VR7000);
        System.setProperty("stub.uart.COM1", terminal.openPty());
        ProcessTransResult result = sale("COM1", "19200").ProcessTrans();
        assertEquals(result.Msg, ProcessTransResultCode.OK, result.Code);
    }

    @Test
    public void driverChoiceErrors() {
        // Off Windows and with no Casio driver registered there is no port to use.
        assertEquals("Machine not support UART", sale("COM1").ProcessTrans().Msg);
        register(CLASSTYPE.UART_CASIO_VR100);
        register(CLASSTYPE.UART_CASIO_VR7000);
        // Registering both types gives a different error from registering none.
        assertEquals("Loaded Multiple External UART Jar", sale("COM1").ProcessTrans().Msg);
    }

    @Test
    public void absentPortFailsTheSend() {
        register(CLASSTYPE.UART_CASIO_VR100);
        // A path that cannot be opened fails the send with RET = -1, not with a driver-choice
        // error.
        System.setProperty("stub.uart.COM1", "/nonexistent/tty");
        ProcessTransResult result = sale("COM1").ProcessTrans();
        assertEquals(ProcessTransResultCode.ERROR, result.Code);
        assertEquals("SEND DATA ERROR, RET = -1", result.Msg);
    }
}
