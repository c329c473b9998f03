package com.pax.poslink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pax.poslink.network.SSLConnection;
import com.pax.stub.SaleRequests;
import com.pax.stub.TrustStoreRule;
import com.pax.stub.terminal.TerminalStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** PosLink.ProcessTrans against the terminal stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, whose trust store javax.net.ssl.trustStore names
public class TerminalTransTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private TerminalStandIn terminal;

    @After
    public void tearDown() {
        if (terminal != null) terminal.close();
    }

    @Rule public TrustStoreRule trust = new TrustStoreRule();

    // SSL and HTTPS check the terminal's certificate against the trust store the run names
    @Before
    public void trustTheTerminal() throws IOException {
        trust.use(TerminalStandIn.getTrustStore(), "standin");
    }

    private PosLink link(String type, int port) {
        CommSetting comm = new CommSetting();
        comm.setType(type);
        comm.setDestIP("127.0.0.1");
        comm.setDestPort(String.valueOf(port));
        comm.setTimeOut("5000");
        PosLink posLink = new PosLink();
        posLink.SetCommSetting(comm);
        return posLink;
    }

    private PosLink linkTo(String mode) throws IOException {
        terminal = TerminalStandIn.start(mode, 0);
        return link(mode, terminal.getPort());
    }

    private static PaymentRequest sale(String amount) {
        return SaleRequests.creditSale(amount, "1");
    }

    private static void assertSaleApproved(PosLink posLink, String amount) {
        posLink.PaymentRequest = sale(amount);
        ProcessTransResult result = posLink.ProcessTrans();
        assertEquals(result.Msg, ProcessTransResult.ProcessTransResultCode.OK, result.Code);
        assertEquals("000000", posLink.PaymentResponse.ResultCode);
        assertEquals(amount, posLink.PaymentResponse.ApprovedAmount);
        assertTrue(posLink.PaymentResponse.RefNum.matches("[0-9]{6}"));
    }

    @Test
    public void saleOverEachLink() throws IOException {
        for (String mode : new String[]{"TCP", "SSL", "HTTP", "HTTPS"}) {
            assertSaleApproved(linkTo(mode), "1234");
            terminal.close();
        }
    }

    @Test
    public void authorizeCardWithoutPinSavesSignature() throws IOException {
        PosLink posLink = linkTo("TCP");
        ManageRequest request = new ManageRequest();
        request.TransType = request.ParseTransType("AUTHORIZECARD");
        request.Amount = "500";
        request.NullPinFlag = "1";
        request.SigSavePath = tmp.getRoot().getPath();
        posLink.ManageRequest = request;
        assertEquals(ProcessTransResult.ProcessTransResultCode.OK, posLink.ProcessTrans().Code);
        assertEquals("000000", posLink.ManageResponse.ResultCode);
        assertEquals("1", posLink.ManageResponse.SignatureFlag);
        assertTrue(posLink.ManageResponse.EMVData.startsWith("9F0206000000000500"));
        File[] files = tmp.getRoot().listFiles();
        assertEquals(1, files.length);
        assertEquals("10,50^30,10^50,10", new String(Files.readAllBytes(files[0].toPath()), "iso-8859-1"));
    }

    @Test
    public void batchCloseAndReportOverTcp() throws IOException {
        PosLink posLink = linkTo("TCP");
        BatchRequest batch = new BatchRequest();
        batch.TransType = batch.ParseTransType("BATCHCLOSE");
        batch.EDCType = batch.ParseEDCType("CREDIT");
        posLink.BatchRequest = batch;
        assertEquals(ProcessTransResult.ProcessTransResultCode.OK, posLink.ProcessTrans().Code);
        assertEquals("000000", posLink.BatchResponse.ResultCode);

        ReportRequest report = new ReportRequest();
        report.TransType = report.ParseTransType("LOCALTOTALREPORT");
        report.EDCType = report.ParseEDCType("CREDIT");
        posLink.BatchRequest = null;
        posLink.ReportRequest = report;
        assertEquals(ProcessTransResult.ProcessTransResultCode.OK, posLink.ProcessTrans().Code);
        assertEquals("000000", posLink.ReportResponse.ResultCode);
        assertNull(posLink.BatchResponse);
    }

    @Test
    public void cancelDuringTransaction() throws Exception {
        final PosLink posLink = linkTo("TCP");
        terminal.setHoldMillis(4000);
        posLink.PaymentRequest = sale("100");
        Thread canceller = new Thread(() -> {
            try {
                Thread.sleep(700);
            } catch (InterruptedException ignored) {
            }
            posLink.CancelTrans();
        });
        canceller.start();
        long start = System.currentTimeMillis();
        posLink.ProcessTrans();
        canceller.join();
        assertEquals("000101", posLink.PaymentResponse.ResultCode);
        assertTrue(System.currentTimeMillis() - start < 3500);
    }

    @Test
    public void reportedStatusBeforeAnswer() throws IOException {
        for (String mode : new String[]{"TCP", "HTTP"}) {
            PosLink posLink = linkTo(mode);
            terminal.setReportedStatus(2);
            terminal.setHoldMillis(500);
            assertSaleApproved(posLink, "700");
            assertEquals(2, posLink.GetReportedStatus());
            terminal.close();
        }
    }

    @Test
    public void statusAndAnswerInOneReadKeepTheAnswer() throws IOException {
        PosLink posLink = linkTo("TCP");
        // shorter than the second of silence after which the stand-in would resend a dropped answer
        posLink.GetCommSetting().setTimeOut("900");
        terminal.setReportedStatus(2);
        assertSaleApproved(posLink, "2750");
    }

    @Test
    public void nonAsciiPrintDataIsAccepted() throws IOException {
        String[][] cases = {{"TCP", "Caf\u00e9 au lait 3.50"}, {"HTTP", "Cr\u00e8me br\u00fbl\u00e9e 6.20"}};
        for (String[] c : cases) {
            PosLink posLink = linkTo(c[0]);
            ManageRequest request = new ManageRequest();
            request.TransType = request.ParseTransType("PRINTER");
            request.PrintData = c[1];
            posLink.ManageRequest = request;
            ProcessTransResult result = posLink.ProcessTrans();
            assertEquals(c[0] + " " + result.Msg, ProcessTransResult.ProcessTransResultCode.OK, result.Code);
            assertEquals("000000", posLink.ManageResponse.ResultCode);
            terminal.close();
        }
    }

    @Test
    public void badLrcIsAnsweredWithNakAndResent() throws IOException {
        PosLink posLink = linkTo("TCP");
        terminal.setBadLrcOnce(true);
        assertSaleApproved(posLink, "42");
    }

    @Test
    public void declinedSaleIsStillUnpacked() throws IOException {
        PosLink posLink = linkTo("TCP");
        posLink.PaymentRequest = sale("0");
        assertEquals(ProcessTransResult.ProcessTransResultCode.OK, posLink.ProcessTrans().Code);
        assertEquals("000100", posLink.PaymentResponse.ResultCode);
        assertEquals("INVALID AMOUNT", posLink.PaymentResponse.ResultTxt);
    }

    @Test
    public void errorsBeforeAndWhileConnecting() throws IOException {
        PosLink noComm = new PosLink();
        noComm.PaymentRequest = sale("1");
        assertEquals("NO COMM SETTING", noComm.ProcessTrans().Msg);

        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        PosLink unknown = link("FOO", closedPort);
        unknown.PaymentRequest = sale("1");
        assertEquals("UNKNOWN COMM TYPE", unknown.ProcessTrans().Msg);

        PosLink unreachable = link("TCP", closedPort);
        assertEquals("REQUESTNOTSET ERROR", unreachable.ProcessTrans().Msg);
        PaymentRequest allTenders = sale("1");
        allTenders.TenderType = allTenders.ParseTenderType("ALL");
        unreachable.PaymentRequest = allTenders;
        assertEquals("PACK ERROR -1001", unreachable.ProcessTrans().Msg);
        unreachable.PaymentRequest = sale("1");
        ProcessTransResult result = unreachable.ProcessTrans();
        assertEquals(ProcessTransResult.ProcessTransResultCode.ERROR, result.Code);
        assertEquals("CONNECT ERROR", result.Msg);
    }

    @Test
    public void cancelIsClearedByACallThatEndsEarly() throws IOException {
        PosLink posLink = linkTo("TCP");
        terminal.setHoldMillis(500);
        posLink.CancelTrans();
        assertEquals("REQUESTNOTSET ERROR", posLink.ProcessTrans().Msg);
        assertSaleApproved(posLink, "300");
    }

    @Test
    public void answerCutOffByTheTimeoutIsNotTaken() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread terminal = new Thread(() -> {
                try (Socket s = server.accept()) {
                    s.getInputStream().read(new byte[4096]);
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n\u00020\u001cT01\u001c1.39\u001c000000\u001cOK\u001c"
                            .getBytes(StandardCharsets.ISO_8859_1));
                    Thread.sleep(2500);
                } catch (Exception ignored) {
                }
            });
            terminal.start();
            PosLink posLink = link("HTTP", server.getLocalPort());
            posLink.GetCommSetting().setTimeOut("1000");
            posLink.PaymentRequest = sale("100");
            ProcessTransResult result = posLink.ProcessTrans();
            assertEquals(result.Msg, ProcessTransResult.ProcessTransResultCode.TimeOut, result.Code);
            assertNull(posLink.PaymentResponse);
            terminal.join();
        }
    }

    @Test
    public void unresolvableHostGivesNoAddress() {
        PosLink posLink = new PosLink();
        assertEquals("127.0.0.1", posLink.getServerIP("127.0.0.1"));
        assertNull(posLink.getServerIP("no-such-host.invalid"));
    }

    @Test
    public void sslToAnUntrustedTerminalDoesNotConnect() throws IOException {
        PosLink posLink = linkTo("SSL");
        for (String key : TrustStoreRule.KEYS) {
            System.clearProperty(key); // the JDK's own trust store, which lacks the stand-in's certificate
        }
        posLink.PaymentRequest = sale("100");
        ProcessTransResult result = posLink.ProcessTrans();
        assertEquals(ProcessTransResult.ProcessTransResultCode.ERROR, result.Code);
        assertEquals("CONNECT ERROR", result.Msg);
    }

    @Test
    public void sslRecordsSplitAcrossReads() throws Exception {
        terminal = TerminalStandIn.start("SSL", 0);
        try (ServerSocket relay = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread t = new Thread(() -> {
                try (Socket pos = relay.accept(); Socket term = new Socket("127.0.0.1", terminal.getPort())) {
                    new Thread(() -> pump(pos, term)).start();
                    pump(term, pos); // the terminal's bytes reach the POS 100 at a time
                } catch (IOException ignored) {
                }
            });
            t.start();
            assertSaleApproved(link("SSL", relay.getLocalPort()), "1500");
        }
    }

    private static void pump(Socket from, Socket to) {
        byte[] piece = new byte[100];
        try {
            for (int n; (n = from.getInputStream().read(piece)) > 0; Thread.sleep(30)) {
                to.getOutputStream().write(piece, 0, n);
            }
            to.shutdownOutput();
        } catch (IOException | InterruptedException ignored) {
        }
    }

    @Test
    public void sslReaderEndsWhenTheTerminalHangsUp() throws Exception {
        terminal = TerminalStandIn.start("SSL", 0);
        SSLConnection connection = new SSLConnection("127.0.0.1", terminal.getPort(), 5000);
        assertEquals(0, connection.connect());
        Thread reader = ReflectionHelpers.getField(connection, "workerThread");
        terminal.close();
        reader.join(5000);
        assertFalse(reader.isAlive());
        connection.close();
    }
}
