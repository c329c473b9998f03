/*
 * Tests the WebAppInterface jobs that reach a terminal. Before each test, setUp starts a fresh
 * TerminalStandIn on a free port and builds a MainActivity with a second display, and tearDown
 * closes the terminal. Each test points terminal_port at the port it needs, calls the bridge and
 * waits on the main looper for the resulting toast.
 */
package com.galvaria.android.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;

import com.galvaria.android.Display.WebAppInterfaceScreen;
import com.pax.stub.terminal.TerminalStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

/** The bridge jobs that talk to a terminal: the terminal stand-in listens on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class TerminalJobsTest {
    private TerminalStandIn terminal;
    private MainActivity activity;
    /**
     * Taken from the main WebView's registered "Android" interface, so tests call the same object
     * the page script calls.
     */
    private WebAppInterface bridge;

    @Before
    public void setUp() throws Exception {
        terminal = TerminalStandIn.start("TCP", 0);
        ShadowDisplayManager.addDisplay("w1280dp-h800dp", 2); // 2: Display.TYPE_HDMI (hidden API)
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (WebAppInterface) shadowOf(activity.webView).getJavascriptInterface("Android");
    }

    @After
    public void tearDown() {
        terminal.close();
    }

    /**
     * commit() stores the port synchronously, so it is in place before the next bridge call; tests
     * call this before initTerminal or saveTerminal.
     */
    private void setPort(int port) {
        activity.getSharedPreferences("RapidMyPreferences", 0).edit()
                .putString("terminal_port", String.valueOf(port)).commit();
    }

    /** Runs the main looper until a toast shows (at most 10 s) and returns its text. */
    private static String awaitToast() throws InterruptedException {
        // Returns null when no toast appears within the 1000 rounds of idling and 10 ms sleeps.
        for (int i = 0; i < 1000 && ShadowToast.getTextOfLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void approvedSaleShowsResultTextAndAmount() throws Exception {
        setPort(terminal.getPort());
        bridge.initTerminal("127.0.0.1");
        bridge.processPayment("SALE", "CREDIT", "1250");
        // The dialog is captured right after processPayment returns, while the job is still
        // running, and it must be dismissed once the result toast shows.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The toast joins result code, result text and approved amount, so a sale of 1250 reads
        // "000000 APPROVED 1250".
        assertEquals("000000 APPROVED 1250", awaitToast());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void declinedSaleShowsWhy() throws Exception {
        setPort(terminal.getPort());
        bridge.initTerminal("127.0.0.1");
        // An amount of "0" is declined with 000100 INVALID AMOUNT. Only the prefix is compared, so
        // any text after it does not fail the test.
        bridge.processPayment("SALE", "CREDIT", "0");
        String toast = awaitToast();
        assertNotNull(toast);
        assertTrue(toast, toast.startsWith("000100 INVALID AMOUNT"));
    }

    @Test
    public void inputAccountShowsTerminalAnswer() throws Exception {
        setPort(terminal.getPort());
        // Here the address is set with saveTerminal rather than initTerminal before the
        // input-account job runs.
        bridge.saveTerminal("127.0.0.1");
        bridge.processInputAccount();
        assertEquals("000000 OK", awaitToast());
    }

    @Test
    public void printlocalPrintsOnTheTerminalFromEitherScreen() throws Exception {
        setPort(terminal.getPort());
        bridge.initTerminal("127.0.0.1");
        bridge.printlocal("Kitchen", "Order 12");
        assertEquals("Printed on Kitchen", awaitToast());

        // Clears the kitchen toast; otherwise awaitToast would return it at once instead of
        // waiting for the second screen's toast.
        ShadowToast.reset();
        // The presentation's WebView has its own "Android" interface, a WebAppInterfaceScreen, and
        // it prints through the same terminal_port setting.
        WebView second = activity.presentation.findViewById(R.id.webviewDisplay);
        ((WebAppInterfaceScreen) shadowOf(second).getJavascriptInterface("Android")).printlocal("Bar", "Order 13");
        assertEquals("Printed on Bar", awaitToast());
    }

    @Test
    public void paymentWithoutTerminalSaysSo() {
        // No address is set here, and the toast is read right away without idling the looper,
        // because this message is expected before any terminal work starts.
        bridge.processPayment("SALE", "CREDIT", "100");
        assertEquals("No terminal set", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableTerminalShowsWhy() throws Exception {
        int closedPort;
        // Binding to port 0 and closing the socket at once leaves a local port with no listener,
        // so the job's connect attempt fails.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        setPort(closedPort);
        bridge.initTerminal("127.0.0.1");
        bridge.processPayment("SALE", "CREDIT", "100");
        assertEquals("ERROR: CONNECT ERROR", awaitToast());
    }
}
