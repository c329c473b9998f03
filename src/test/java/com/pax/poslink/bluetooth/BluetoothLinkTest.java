/*
 * Runs credit sales through PosLink with Bluetooth as the communication type, answered by a
 * terminal started fresh for each test. setUp clears PaxBluetoothConnection's static instance and
 * puts the terminal's port in the stub.cable.port property. tearDown closes the terminal and
 * clears the property, so neither carries over into another test.
 */
package com.pax.poslink.bluetooth;

import static org.junit.Assert.assertEquals;

import com.pax.poslink.CommSetting;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.ProcessTransResult.ProcessTransResultCode;
import com.pax.stub.SaleRequests;
import com.pax.stub.terminal.CableTerminalStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Transactions over Bluetooth: BluetoohConnection and PaxBluetoothConnection to a terminal on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLinkTest {
    private CableTerminalStandIn terminal;

    @Before
    public void setUp() throws Exception {
        // Cleared before each test so that the connection is built again for this test's terminal.
        ReflectionHelpers.setStaticField(PaxBluetoothConnection.class, "instance", null);
        terminal = new CableTerminalStandIn();
        // Set only after the terminal exists, because the port is read from it.
        System.setProperty("stub.cable.port", String.valueOf(terminal.getPort()));
    }

    @After
    public void tearDown() {
        terminal.close();
        System.clearProperty("stub.cable.port");
    }

    /**
     * Returns the PosLink without sending it, so a test can change the request first. The sale is
     * for an amount of 700.
     */
    private PosLink sale(String mac) {
        PosLink posLink = new PosLink(RuntimeEnvironment.getApplication());
        CommSetting setting = new CommSetting();
        setting.setType(CommSetting.BT);
        setting.setMacAddr(mac);
        setting.setTimeOut("10000");
        posLink.SetCommSetting(setting);
        posLink.PaymentRequest = SaleRequests.creditSale("700", "2");
        return posLink;
    }

    @Test
    public void saleOverBluetooth() {
        PosLink posLink = sale("00:11:22:33:44:55");
        ProcessTransResult result = posLink.ProcessTrans();
        assertEquals(result.Msg, ProcessTransResultCode.OK, result.Code);
        assertEquals("000000", posLink.PaymentResponse.ResultCode);
        assertEquals("700", posLink.PaymentResponse.ApprovedAmount);
    }

    @Test
    public void saleWithNonAsciiReference() {
        PosLink posLink = sale("00:11:22:33:44:55");
        // Puts a non-ASCII character (an accented e) in the reference, so the frame carries a byte
        // outside ASCII. The sale must still succeed.
        posLink.PaymentRequest.ECRRefNum = "Caf\u00e9-1";
        ProcessTransResult result = posLink.ProcessTrans();
        assertEquals(result.Msg, ProcessTransResultCode.OK, result.Code);
        assertEquals("000000", posLink.PaymentResponse.ResultCode);
    }

    @Test
    public void unreachableTerminalFailsTheSend() {
        // The terminal is closed before the sale, so the send fails and the message carries return
        // code -12. tearDown then closes the terminal a second time.
        terminal.close();
        ProcessTransResult result = sale("00:11:22:33:44:55").ProcessTrans();
        assertEquals(ProcessTransResultCode.ERROR, result.Code);
        assertEquals("SEND DATA ERROR, RET = -12", result.Msg);
    }
}
