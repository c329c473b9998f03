package com.pax.poslink.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.pax.poslink.CommSetting;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.ProcessTransResult.ProcessTransResultCode;
import com.pax.poslink.bluetooth.PaxBluetoothConnection;
import com.pax.stub.SaleRequests;
import com.pax.stub.TrustStoreRule;
import com.pax.stub.host.TlsHostStandIn;
import com.pax.stub.terminal.ProxyTerminalStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A Bluetooth transaction whose terminal answers P00: AbstractPosLink.filterResponse relays the
 * terminal's host session over TLS (the host is trusted through the platform trust store).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ProxyTransactionTest {
    @Rule public TrustStoreRule trust = new TrustStoreRule();
    private TlsHostStandIn host;
    private ProxyTerminalStandIn terminal;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(PaxBluetoothConnection.class, "instance", null);
        trust.use(TlsHostStandIn.getTrustStore(), TlsHostStandIn.STORE_PASSWORD);
    }

    @After
    public void tearDown() throws Exception {
        if (terminal != null) {
            terminal.close();
        }
        if (host != null) {
            host.close();
        }
        System.clearProperty("stub.cable.port");
    }

    private PosLink sale(String hostPort, int extraRecv) throws Exception {
        terminal = new ProxyTerminalStandIn(true, "127.0.0.1", hostPort, "AUTH 1250", extraRecv);
        System.setProperty("stub.cable.port", String.valueOf(terminal.getPort()));
        PosLink posLink = new PosLink(RuntimeEnvironment.getApplication());
        CommSetting setting = new CommSetting();
        setting.setType(CommSetting.BT);
        setting.setMacAddr("00:11:22:33:44:55");
        setting.setTimeOut("20000");
        posLink.SetCommSetting(setting);
        posLink.PaymentRequest = SaleRequests.creditSale("1250", "7");
        return posLink;
    }

    // the command and result code of each frame the POS sent after the request
    private List<String> posFrames() {
        List<String> out = new ArrayList<>();
        for (String body : terminal.getFromPos().subList(1, terminal.getFromPos().size())) {
            String[] f = body.split("\u001c");
            out.add(f[0] + " " + f[2] + " " + f[3].trim());
        }
        return out;
    }

    @Test
    public void hostSessionIsRelayedAndTheFinalAnswerBecomesTheResponse() throws Exception {
        host = new TlsHostStandIn(TlsHostStandIn.Mode.ANSWER);
        PosLink posLink = sale(String.valueOf(host.getPort()), 0);
        ProcessTransResult result = posLink.ProcessTrans();
        assertEquals(result.Msg, ProcessTransResultCode.OK, result.Code);
        assertEquals("000000", posLink.PaymentResponse.ResultCode);
        assertEquals("1250", posLink.PaymentResponse.ApprovedAmount);
        assertEquals(List.of("AUTH 1250"), host.getReceived());
        assertEquals(TlsHostStandIn.reply("AUTH 1250"), terminal.getHostReply());
        assertEquals(List.of("P01 000000 Connect OK", "P03 000000 Send OK", "P05 000000 Recv OK",
                "P05 000000 Recv OK", "P07 000000 Disconnect OK"), posFrames());
    }

    @Test
    public void unreachableHostAnswersConnectFailed() throws Exception {
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        PosLink posLink = sale(String.valueOf(closedPort), 0);
        ProcessTransResult result = posLink.ProcessTrans();
        assertEquals(result.Msg, ProcessTransResultCode.OK, result.Code);
        assertEquals("100001", posLink.PaymentResponse.ResultCode);
        assertEquals(List.of("P01 000100 Connect Failed", "P07 000000 Disconnect OK"), posFrames());
    }

    @Test
    public void hostDroppingTheLinkFailsTheSend() throws Exception {
        host = new TlsHostStandIn(TlsHostStandIn.Mode.DROP);
        PosLink posLink = sale(String.valueOf(host.getPort()), 0);
        terminal.setBeforeSend(() -> {
            long end = System.currentTimeMillis() + 5000;
            while (!host.isDropped() && System.currentTimeMillis() < end) {
                Thread.yield();
            }
        });
        ProcessTransResult result = posLink.ProcessTrans();
        assertEquals(ProcessTransResultCode.ERROR, result.Code);
        assertEquals("PROXY HOST_CONNECT_ERROR", result.Msg);
        assertEquals(List.of("P01 000000 Connect OK"), posFrames());
    }

    @Test
    public void receiveTimeoutSendsOneRecvErrorFrame() throws Exception {
        host = new TlsHostStandIn(TlsHostStandIn.Mode.ANSWER);
        // after the whole reply the terminal asks once more: the host has nothing, the wait ends
        PosLink posLink = sale(String.valueOf(host.getPort()), 1);
        ProcessTransResult result = posLink.ProcessTrans();
        assertEquals(result.Msg, ProcessTransResultCode.OK, result.Code);
        assertEquals("100001", posLink.PaymentResponse.ResultCode);
        assertEquals(List.of("P01 000000 Connect OK", "P03 000000 Send OK", "P05 000000 Recv OK",
                "P05 000000 Recv OK", "P05 100000 Recv Error", "P07 000000 Disconnect OK"), posFrames());
        assertEquals("", terminal.getStray());
    }

    @Test
    public void p00WithAPortThatDoesNotParseEndsTheSession() throws Exception {
        PosLink posLink = sale("12ab", 0);
        ProcessTransResult result = posLink.ProcessTrans();
        assertEquals(ProcessTransResultCode.ERROR, result.Code);
        assertEquals("PROXY HOST_CONNECT_ERROR", result.Msg);
        assertTrue(terminal.awaitDone(5000));
        assertEquals(List.of(), posFrames());
    }

    @Test
    public void anEmptyReadInsideAFrameAddsNothing() {
        Iterator<String> reads = List.of("\u0002", "P", "", "0", "\u0003", "", "L").iterator();
        StringBuffer frame = new StringBuffer();
        assertEquals(0, ProxyPosConnection.RecvHandler.doRecv(frame, 1000, (buf, size, timeout) -> {
            String next = reads.next(); // "" is a quiet poll that read nothing
            if (next.isEmpty()) {
                return 0;
            }
            buf[0] = (byte) next.charAt(0);
            return 1;
        }));
        assertEquals("P0\u0003L", frame.toString());
    }

    @Test
    public void failedHostConnectsLeaveNoSocketOpen() throws Exception {
        // the host's accept queue is full, so a further connect stays pending until its timeout
        try (ServerSocket full = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
             Socket queued1 = new Socket("127.0.0.1", full.getLocalPort());
             Socket queued2 = new Socket("127.0.0.1", full.getLocalPort())) {
            ProxyHostConnectionSSLChannel connection = new ProxyHostConnectionSSLChannel();
            long open = openSockets();
            assertEquals(ProcessTransResultCode.ERROR, connection.connect("127.0.0.1", full.getLocalPort(), 300).Code);
            assertEquals(ProcessTransResultCode.ERROR, connection.connect("127.0.0.1", 70000, 300).Code);
            long now = openSockets();
            for (int i = 0; i < 20 && now != open; i++) { // another test's socket may still be closing
                Thread.sleep(100);
                now = openSockets();
            }
            assertEquals(open, now);
        }
    }

    private static long openSockets() throws Exception {
        long n = 0;
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                n += Files.readSymbolicLink(fd.toPath()).toString().startsWith("socket:") ? 1 : 0;
            } catch (NoSuchFileException e) {
                // the listing's own descriptor, closed by now
            }
        }
        return n;
    }
}
