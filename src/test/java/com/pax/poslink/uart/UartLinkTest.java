package com.pax.poslink.uart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pax.poslink.CommSetting;
import com.pax.poslink.ExternalClass;
import com.pax.poslink.ExternalClass.CLASSTYPE;
import com.pax.poslink.PaymentRequest;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.ProcessTransResult.ProcessTransResultCode;
import com.pax.stub.terminal.CableTerminalStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Transactions over UART: UartConnection with the Casio drivers that ExternalClass registers,
 * on a pseudo-terminal served by the terminal stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UartLinkTest {
    private CableTerminalStandIn terminal;

    @Before
    public void setUp() throws Exception {
        terminal = new CableTerminalStandIn();
    }

    @After
    public void tearDown() {
        terminal.close();
        ExternalClass.delExtClass(CLASSTYPE.UART_CASIO_VR100);
        ExternalClass.delExtClass(CLASSTYPE.UART_CASIO_VR7000);
        System.clearProperty("stub.uart.COM1");
    }

    private void register(CLASSTYPE type) {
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
        assertTrue(setting.setBaudRate(baudRate));
        setting.setTimeOut("10000");
        posLink.SetCommSetting(setting);
        PaymentRequest request = new PaymentRequest();
        request.TransType = request.ParseTransType("SALE");
        request.TenderType = request.ParseTenderType("CREDIT");
        request.Amount = "315";
        request.ECRRefNum = "3";
        posLink.PaymentRequest = request;
        return posLink;
    }

    @Test
    public void saleOverEachCasioDriver() throws Exception {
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
    public void saleAt19200Baud() throws Exception {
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
        assertEquals("Loaded Multiple External UART Jar", sale("COM1").ProcessTrans().Msg);
    }

    @Test
    public void absentPortFailsTheSend() {
        register(CLASSTYPE.UART_CASIO_VR100);
        System.setProperty("stub.uart.COM1", "/nonexistent/tty");
        ProcessTransResult result = sale("COM1").ProcessTrans();
        assertEquals(ProcessTransResultCode.ERROR, result.Code);
        assertEquals("SEND DATA ERROR, RET = -1", result.Msg);
    }
}
