package com.pax.poslink.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pax.poslink.CommSetting;
import com.pax.poslink.Log;
import com.pax.poslink.LogSetting;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.util.LogStaticWrapper;
import com.pax.poslink.util.RealLog;
import com.pax.stub.SaleRequests;
import com.pax.stub.terminal.TerminalStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

/** The transaction log: one file a day under LogSetting's path, its level, its days kept and its masking. */
@RunWith(RobolectricTestRunner.class)
public class TransactionLogFileTest {
    private static final long DAY = 24L * 3600 * 1000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** restored after each test: a replaced JavaRealLogImpl, once finalized, closes the shared file handler */
    private RealLog realLog;

    @Before
    public void setUp() {
        realLog = ReflectionHelpers.getStaticField(Log.class, "realLog");
        LogSetting.setLogMode(true);
        LogSetting.setLevel(LogSetting.LOGLEVEL.DEBUG);
        LogSetting.setOutputPath(tmp.getRoot().getAbsolutePath());
        LogSetting.setLogFileName("TxnLog");
        LogSetting.setLogDays("30");
    }

    @After
    public void tearDown() {
        Log.setRealLogImpl(realLog);
        LogSetting.setLevel(LogSetting.LOGLEVEL.DEBUG);
        LogSetting.setLogMode(true);
    }

    private static String day(long millis) {
        return new SimpleDateFormat("yyyyMMdd").format(new Date(millis));
    }

    private String todaysLog(String name) throws Exception {
        File f = new File(tmp.getRoot(), name + day(System.currentTimeMillis()) + ".log");
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1) : "";
    }

    private static void write(Log log, int level, String msg) {
        log.writeLog(level, "T.java", 1, "t", msg);
    }

    @Test
    public void saleWritesItsFramesToTheDayFile() throws Exception {
        TerminalStandIn terminal = TerminalStandIn.start("TCP", 0);
        try {
            CommSetting comm = new CommSetting();
            comm.setType(CommSetting.TCP);
            comm.setDestIP("127.0.0.1");
            comm.setDestPort(String.valueOf(terminal.getPort()));
            comm.setTimeOut("5000");
            PosLink posLink = new PosLink();
            posLink.SetCommSetting(comm);
            posLink.PaymentRequest = SaleRequests.creditSale("1234", null);

            ProcessTransResult result = posLink.ProcessTrans();

            assertEquals(ProcessTransResult.ProcessTransResultCode.OK, result.Code);
        } finally {
            terminal.close();
        }
        String log = todaysLog("TxnLog");
        assertTrue(log, log.contains("}DEBUG:["));
        assertTrue(log, log.contains(" :Send Message =[02]T00[1c]"));
        assertTrue(log, log.contains(" :Receive Message =[02]"));
        assertTrue(log, log.contains("[1c]T01[1c]"));
        assertTrue(log, log.contains("Payment_CREDIT_SALE Success!"));
    }

    @Test
    public void everyCardAnswerIsMasked() throws Exception {
        // card answers logged one after another as AckTransProcess logs them, through the one shared Log
        String[] pans = {"5500000000000004", "4000000000000002", "4111111111111111"};
        for (String pan : pans) {
            LogStaticWrapper.getLog().v(Log.Convert2Hex(
                    "\u00020\u001cA31\u001c1.39\u001c000000\u001cOK\u001c0\u001c%B" + pan + "^TEST/CARD^3012101?\u0003", 1));
        }

        String text = todaysLog("TxnLog");
        assertTrue(text, text.contains("[1c]0[1c]**************1111^TEST/CARD^3012101?[03]"));
        for (String pan : pans) {
            assertFalse(text, text.contains(pan));
        }
    }

    @Test
    public void levelAndModeFilterLines() throws Exception {
        LogSetting.setLevel(LogSetting.LOGLEVEL.ERROR);
        Log log = new Log();
        write(log, 1, "debug line");
        write(log, 0, "error line");
        LogSetting.setLogMode(false);
        write(log, 0, "line while off");

        String text = todaysLog("TxnLog");
        assertTrue(text, text.contains("}ERROR:[T.java-1 ] t ["));
        assertTrue(text, text.contains(" :error line"));
        assertFalse(text, text.contains("debug line"));
        assertFalse(text, text.contains("line while off"));
    }

    @Test
    public void writingDeletesOnlyOwnFilesOlderThanTheDaysKept() throws Exception {
        long now = System.currentTimeMillis();
        File expired = tmp.newFile("TxnLog" + day(now - 40 * DAY) + ".log");
        File kept = tmp.newFile("TxnLog" + day(now - 20 * DAY) + ".log");
        File foreign = tmp.newFile("Other" + day(now - 40 * DAY) + ".log");

        write(new Log(), 1, "trigger");

        assertFalse(expired.exists());
        assertTrue(kept.exists());
        assertTrue(foreign.exists());
        assertTrue(todaysLog("TxnLog").contains("trigger"));
    }

    @Test
    public void accountDataIsMasked() throws Exception {
        write(new Log(), 1, Log.Convert2Hex(
                "\u0002T00\u001c1.39\u001c01\u001c1234\u001c4111111111111111\u001f1225\u001c\u0003", 0));
        // A31 whose track field has no '^': the whole field is starred.
        write(new Log(), 1, Log.Convert2Hex(
                "\u00020\u001cA31\u001c1.39\u001c000000\u001cOK\u001c01\u001c5500000000000004\u0003", 1));

        String text = todaysLog("TxnLog");
        assertTrue(text, text.contains("[1c]************1111[1f]1225[1c]"));
        assertTrue(text, text.contains(" :Receive Message =[02]0[1c]A31[1c]1.39[1c]000000[1c]OK[1c]01[1c]****************[03]"));
        assertFalse(text, text.contains("4111111111111111"));
        assertFalse(text, text.contains("5500000000000004"));

        // host data in a P05 chunk cut before its [03], and a P02 with an empty field 3
        write(new Log(), 1, "Send Message =[02]P05[1c]1.39[1c]000000[1c]Recv OK[1c]3031323334353637");
        write(new Log(), 1, "Send Message =[02]P02[1c]1.39[1c]000000[1c][03]");
        text = todaysLog("TxnLog");
        assertTrue(text, text.contains("[1c]Recv OK[1c]***"));
        assertTrue(text, text.contains(":Send Message =[02]P02[1c]1.39[1c]000000[1c][03]"));
    }

    @Test
    public void androidRealLogWritesThroughFileLogger() throws Exception {
        LogSetting.setLogFileName("DroidLog");
        Log.setRealLogImpl(new AndroidRealLog());
        write(new Log(), 0, "android line");

        String text = "";
        for (long end = System.currentTimeMillis() + 5000; !text.contains("android line")
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            text = todaysLog("DroidLog");
        }
        assertTrue(text, text.contains("}ERROR:[T.java-1 ] t [") && text.contains(" :android line"));
    }
}
