/*
 * Checks the listener that PosLink(Context) starts on a proxy-enabled Bluetooth setting, and the
 * launcher's restart of a listener that ends. In the first test the terminal begins a host session
 * by itself, and the listener relays it to a TLS host trusted through TrustStoreRule while
 * POSListenerEvent reports one start and one finish. The second test hands the launcher a listener
 * that ends at once and waits for a second start. tearDown stops the launcher, removes the event
 * listener, closes the sockets and clears the port property, so nothing carries into the next
 * test.
 */
package com.pax.poslink.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pax.poslink.CommSetting;
import com.pax.poslink.PosLink;
import com.pax.poslink.bluetooth.PaxBluetoothConnection;
import com.pax.stub.TrustStoreRule;
import com.pax.stub.host.TlsHostStandIn;
import com.pax.stub.terminal.ProxyTerminalStandIn;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The POS listener PosLink(Context) sets up: with the proxy enabled on a Bluetooth link it serves
 * a host session the terminal begins itself, and POSListenerEvent tells its start and finish.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class POSListenerTest {
    /**
     * Supplies the trust store that the TLS host connection is checked against.
     */
    @Rule public TrustStoreRule trust = new TrustStoreRule();
    /**
     * Callbacks may come from a thread other than the test's, so a thread-safe list is used.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Counted down in onFinish, so the test can wait for the session to end.
     */
    private final CountDownLatch finished = new CountDownLatch(1);
    private final POSListenerEvent.POSListenerEventListener listener = new POSListenerEvent.POSListenerEventListener() {
        @Override
        public void onStart(String msg) {
            events.add("start " + msg);
        }

        @Override
        public void onFinish(String msg) {
            events.add("finish " + msg);
            finished.countDown();
        }
    };
    private TlsHostStandIn host;
    private ProxyTerminalStandIn terminal;

    @After
    public void tearDown() throws Exception {
        // Stopped first, so no listener keeps running against sockets or event listeners that are
        // about to be removed.
        POSListenerLauncher.getInstance().stop();
        POSListenerEvent.removeListener(listener);
        // Only the first test sets terminal and host, and it sets them together, so one null check
        // covers both.
        if (terminal != null) {
            terminal.close();
            host.close();
        }
        // Cleared so no later test connects to this test's terminal port.
        System.clearProperty("stub.cable.port");
    }

    @Test
    public void terminalSessionIsRelayedWithStartAndFinishEvents() throws Exception {
        // The cached Bluetooth connection is cleared, so this test gets a new connection instead
        // of one kept from an earlier test.
        ReflectionHelpers.setStaticField(PaxBluetoothConnection.class, "instance", null);
        trust.use(TlsHostStandIn.getTrustStore(), TlsHostStandIn.STORE_PASSWORD);
        host = new TlsHostStandIn(TlsHostStandIn.Mode.ANSWER);
        // The terminal gets the host's loopback address and port and the message HEALTH REPORT;
        // the property then points the cable connection at the terminal's port.
        terminal = new ProxyTerminalStandIn(false, "127.0.0.1", String.valueOf(host.getPort()), "HEALTH REPORT", 0);
        System.setProperty("stub.cable.port", String.valueOf(terminal.getPort()));
        POSListenerEvent.addListener(listener);

        PosLink posLink = new PosLink(RuntimeEnvironment.getApplication());
        CommSetting setting = new CommSetting();
        setting.setType(CommSetting.BT);
        setting.setMacAddr("00:11:22:33:44:55");
        setting.setEnableProxy(true);
        // No transaction is sent: the session is begun by the terminal once this setting is
        // applied.
        posLink.SetCommSetting(setting);

        assertTrue(finished.await(15, TimeUnit.SECONDS));
        assertTrue(terminal.awaitDone(5000)); // the terminal has read the listener's last frame
        // Exactly one start and one finish are expected, in that order, with these messages.
        assertEquals(List.of("start Start handle command from POS", "finish " + Proxy.PROCESS_POS_MESSAGE_SUCCESS), events);
        assertEquals(List.of("HEALTH REPORT"), host.getReceived());
        assertEquals(TlsHostStandIn.reply("HEALTH REPORT"), terminal.getHostReply());
        // P01, P03, P05 (length), P05 (reply), then P07 written by the listener's P06 handler
        assertEquals(5, terminal.getFromPos().size());
        // Fields are separated by the 0x1C character, and the frame written after P06 must start
        // with P07, 1.39 and result 000000.
        assertTrue(terminal.getFromPos().get(4).startsWith("P07\u001c1.39\u001c000000"));
    }

    @Test
    public void aListenerThatEndsAtOnceIsStartedAgain() throws Exception {
        final CountDownLatch twoStarts = new CountDownLatch(2);
        // The overridden start counts each call, so a count of two shows the launcher started it
        // again after the end was reported.
        POSListenerLauncher.getInstance().init(new POSListener(null) {
            @Override
            public void start(Runnable onListenerEnd) {
                twoStarts.countDown();
                onListenerEnd.run(); // its thread ended before start returned
            }
        });
        // Only the first start comes from this call.
        POSListenerLauncher.getInstance().start();
        assertTrue(twoStarts.await(5, TimeUnit.SECONDS)); // the timer starts it again 2 s later
    }
}
