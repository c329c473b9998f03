/*
 * Runs the app end to end for a manual look. It starts a TerminalStandIn, stores its port under
 * terminal_port, builds MainActivity and prints the page, bridge, table and second screen that
 * came up. It then calls the bridge the way the start page's buttons would and waits for the
 * sale's result toast. The terminal is closed in finally, so its port is released even when a step
 * throws.
 */
package com.galvaria.android.pos;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import com.pax.stub.terminal.TerminalStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app under Robolectric the way Android does (MainActivity through create/start/resume),
 * with the terminal stand-in on 127.0.0.1 and a presentation display, and prints what came up.
 * Run: mvn -q test-compile exec:java@start
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Started with port 0, and the real port is read back with getPort() both for the printout
        // and for the preference.
        TerminalStandIn terminal = TerminalStandIn.start("TCP", 0);
        try {
            System.out.println("Terminal stand-in: TCP 127.0.0.1:" + terminal.getPort());
            ShadowDisplayManager.addDisplay("w1280dp-h800dp", 2); // 2: Display.TYPE_HDMI (hidden API)
            // The terminal port setting points at the stand-in
            RuntimeEnvironment.getApplication().getSharedPreferences("RapidMyPreferences", 0).edit()
                    .putString("terminal_port", String.valueOf(terminal.getPort())).commit();

            // commit() writes the port synchronously, so it is stored before setup() runs the
            // activity through its lifecycle.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ShadowWebView web = shadowOf(activity.webView);
            Object bridge = web.getJavascriptInterface("Android");
            System.out.println("Main screen loaded: " + web.getLastLoadedUrl());
            System.out.println("Bridge \"Android\": " + (bridge == null ? "none" : bridge.getClass().getName()));
            try (Cursor c = activity.loginDataBaseAdapter.getDatabaseInstance().rawQuery(
                    "select name from sqlite_master where type = 'table' and name = ?", new String[]{"PRINTERS"})) {
                System.out.println("PRINTERS table: " + (c.getCount() == 1 ? "present" : "missing"));
            }
            // presentation is checked for null before each use, so this line prints false instead
            // of throwing when no second screen came up.
            System.out.println("Second screen showing: " + (activity.presentation != null && activity.presentation.isShowing())
                    + (activity.presentation != null ? " on display " + activity.presentation.getDisplay().getDisplayId() : ""));

            // The start page's "Set terminal" and "Sale" buttons, through the bridge
            WebAppInterface page = (WebAppInterface) bridge;
            // initTerminal must come before processPayment, which needs a terminal address set.
            page.initTerminal("127.0.0.1");
            page.processPayment("SALE", "CREDIT", "100");
            // The result arrives as a toast posted to the main looper. Each round idles the looper
            // and sleeps 10 ms, and the loop stops at the first toast or after 1000 rounds, about
            // 10 s. If no toast appears, the printout shows null.
            for (int i = 0; i < 1000 && ShadowToast.getTextOfLatestToast() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            System.out.println("Sale of 100 on the terminal: " + ShadowToast.getTextOfLatestToast());
        } finally {
            terminal.close();
        }
    }
}
