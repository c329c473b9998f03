/*
 * Robolectric tests that build MainActivity with an extra display and take the two JavaScript
 * bridges registered as "Android": one on the main WebView and one on the presentation's WebView.
 * Each test calls bridge methods directly, as a page would, then checks the effects through
 * shadows: the database adapter, toasts, shared preferences, started intents, and the last URL or
 * data each WebView loaded. setUp runs before every test, so each test starts with a fresh
 * activity. One test swaps in WebViews that reject loadUrl off the main thread, to show that the
 * bridges hand WebView work to the main looper.
 */
package com.galvaria.android.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvaria.android.Display.WebAppInterfaceScreen;
import com.pax.neptune.diamond.api.DeviceDal;
import com.pax.neptune.diamond.api.NeptuneDiamondUser;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;

/** The bridge jobs that need no terminal, called as the pages call them. */
@RunWith(RobolectricTestRunner.class)
public class BridgeJobsTest {
    private MainActivity activity;
    private WebAppInterface bridge;
    private WebView second;
    private WebAppInterfaceScreen screenBridge;

    @Before
    public void setUp() {
        // The display has to exist before setup() runs, so that the activity can show its
        // presentation on it. setUp then reads that presentation's WebView.
        ShadowDisplayManager.addDisplay("w1280dp-h800dp", 2); // 2: Display.TYPE_HDMI (hidden API)
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The object registered under "Android" is cast to WebAppInterface so the tests can call
        // its methods like page code.
        bridge = (WebAppInterface) shadowOf(activity.webView).getJavascriptInterface("Android");
        second = activity.presentation.findViewById(R.id.webviewDisplay);
        // The second screen has its own bridge class, WebAppInterfaceScreen, registered under the
        // same name on the presentation's WebView.
        screenBridge = (WebAppInterfaceScreen) shadowOf(second).getJavascriptInterface("Android");
    }

    @Test
    public void printerConfigIsStoredAndListed() throws Exception {
        // The entry is caret-separated as name^addr^location^type. The checks show that name and
        // address are listed, and that the type can be looked up by printer name.
        bridge.saveprinter_config("Kitchen^192.168.0.50^Back^LAN");
        JSONArray printers = activity.loginDataBaseAdapter.getAllEntry("");
        assertEquals(1, printers.length());
        assertEquals("Kitchen", printers.getJSONObject(0).getString("NAME"));
        assertEquals("192.168.0.50", printers.getJSONObject(0).getString("ADDR"));
        assertEquals("LAN", activity.loginDataBaseAdapter.getSinlgeEntry("Kitchen"));

        // The terminal setting is stored as the whole string and read back unchanged.
        bridge.saveterminal_config("TCP^127.0.0.1");
        assertEquals("TCP^127.0.0.1", activity.loginDataBaseAdapter.getPrinterConfig());
    }

    @Test
    public void shortPrinterEntryIsRefused() {
        // With only two of the four fields, nothing is stored and the toast says which fields are
        // needed.
        bridge.saveprinter_config("Kitchen^192.168.0.50");
        assertEquals(0, activity.loginDataBaseAdapter.getAllEntry("").length());
        assertEquals("Printer needs name^addr^location^type", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bluetoothDevicesComeBackAsJson() throws Exception {
        // Reading bonded devices needs BLUETOOTH_CONNECT on Android 12 and later, so the
        // permission is granted before the bridge is asked.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("Receipt printer");
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(manager.getAdapter()).setBondedDevices(Collections.singleton(device));

        // The bridge answers with a JSON array string holding one object per bonded device, with
        // fields name and address.
        JSONArray devices = new JSONArray(bridge.get_bluetoothdevices());
        assertEquals(1, devices.length());
        assertEquals("Receipt printer", devices.getJSONObject(0).getString("name"));
        assertEquals("00:11:22:33:44:55", devices.getJSONObject(0).getString("address"));
    }

    @Test
    public void secondScreenLoadsInjectedHtml() {
        // Both inject calls put the HTML into the second WebView through loadDataWithBaseURL. The
        // later call replaces the earlier content.
        bridge.inject_second_screen("<p>Total 12.50</p>");
        assertEquals("<p>Total 12.50</p>", shadowOf(second).getLastLoadDataWithBaseURL().data);
        screenBridge.mainscreeninject("<p>Thank you</p>");
        assertEquals("<p>Thank you</p>", shadowOf(second).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void customerScreenEventsCallTheMainPage() {
        // Screen bridge events turn into javascript: URLs loaded on the main WebView, with each
        // argument wrapped in single quotes.
        screenBridge.CustomerTipProcess("12.50");
        assertEquals("javascript:CustomerTipProcess('12.50')", shadowOf(activity.webView).getLastLoadedUrl());
        // Quotes and backslashes get a backslash, so each argument stays a single JavaScript
        // string. For example, it's becomes 'it\'s' and a\b becomes 'a\\b'.
        screenBridge.MainScreenCall("it's", "a\\b");
        assertEquals("javascript:MainScreenCall('it\\'s', 'a\\\\b')", shadowOf(activity.webView).getLastLoadedUrl());
        // Double quotes in the JSON are left alone, because the literal around them uses single
        // quotes.
        screenBridge.paysuccess("{\"id\":1}");
        assertEquals("javascript:paysuccess('{\"id\":1}')", shadowOf(activity.webView).getLastLoadedUrl());
        screenBridge.ratesuccess("5");
        assertEquals("javascript:ratesuccess('5')", shadowOf(activity.webView).getLastLoadedUrl());
        screenBridge.mainexecute("go");
        assertEquals("javascript:mainexecute('go')", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void openDrawerShowsItsMessage() {
        PackageInfo deviceService = new PackageInfo();
        // A package under the device service's name is installed so the device library finds its
        // service. The drawer is read from that same library, so the test can count openings.
        deviceService.packageName = NeptuneDiamondUser.SERVICE_PACKAGE;
        shadowOf(activity.getPackageManager()).installPackage(deviceService);
        DeviceDal.CashDrawer drawer = (DeviceDal.CashDrawer) NeptuneDiamondUser.getInstance().getDal(activity).getCashDrawer();
        // The count is taken before the call, so the check does not depend on earlier openings.
        int opened = drawer.getOpenCount();

        bridge.OpenDrawer();
        assertEquals("OK", ShadowToast.getTextOfLatestToast());
        assertEquals(opened + 1, drawer.getOpenCount());
    }

    @Test
    public void closeSystemDismissesSecondScreenAndFinishes() {
        // One call both dismisses the presentation and finishes the activity.
        bridge.closeSystem();
        assertFalse(activity.presentation.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void preferencesLandInRapidMyPreferences() {
        // Both bridges write into the shared preference file "RapidMyPreferences".
        SharedPreferences prefs = activity.getSharedPreferences("RapidMyPreferences", Context.MODE_PRIVATE);
        // Searching all stored values shows that neither bridge's saveLoginInfo keeps the
        // password, while the email is stored under useremail.
        screenBridge.saveLoginInfo("a@b.c", "pw");
        assertFalse(prefs.getAll().containsValue("pw"));
        bridge.saveLoginInfo("a@b.c", "pw");
        assertFalse(prefs.getAll().containsValue("pw"));
        bridge.savePromoCode("SUMMER");
        bridge.savePromoText("10% off");
        bridge.hex("0A1B");
        bridge.saveRequestJSON("{\"note\":\"it's\"}");
        assertEquals("a@b.c", prefs.getString("useremail", null));
        assertEquals("SUMMER", prefs.getString("promocode", null));
        assertEquals("10% off", prefs.getString("promotext", null));
        assertEquals("0A1B", prefs.getString("hex", null));

        // The saved JSON goes back to the page as the first argument of getRequestData, with its
        // apostrophe escaped the same way as MainScreenCall arguments.
        bridge.getRequestData();
        assertEquals("javascript:getRequestData('{\"note\":\"it\\'s\"}', false)",
                shadowOf(activity.webView).getLastLoadedUrl());
        bridge.deleteRequestJSON();
        // After the delete, requestdata holds an empty string; the null default would be returned
        // if the key were removed.
        assertEquals("", prefs.getString("requestdata", null));
    }

    @Test
    public void secondScreenKeepsToTheAppsOwnPages() {
        WebViewClient client = shadowOf(second).getWebViewClient();
        // An outside URL is refused (the method returns true) and nothing loads, so the second
        // screen stays on the app's pages.
        assertTrue(client.shouldOverrideUrlLoading(second, "https://example.com/"));
        assertNull(shadowOf(second).getLastLoadedUrl());
        // For an asset page, the client loads the URL into the view itself, as the recorded last
        // URL shows.
        client.shouldOverrideUrlLoading(second, "file:///android_asset/index.html#tip");
        assertEquals("file:///android_asset/index.html#tip", shadowOf(second).getLastLoadedUrl());
    }

    /** On a device the page's bridge calls come on a background thread; WebView takes calls on the main thread only. */
    @Test
    public void pageThreadCallsReachTheWebViewOnTheMainThread() throws Exception {
        // The JSON is saved through the original bridge before the swap, so that getRequestData
        // below has "{}" to send.
        bridge.saveRequestJSON("{}");
        WebView main = mainThreadOnlyWebView();
        WebView screen = mainThreadOnlyWebView();
        // The main bridge is rebuilt on a strict view, and the screen bridge's private field is
        // replaced by reflection. Both bridges then load into views that throw off the main
        // thread.
        bridge = new WebAppInterface(activity, main);
        Field field = WebAppInterfaceScreen.class.getDeclaredField("webview");
        field.setAccessible(true);
        field.set(screenBridge, screen);

        // An exception on the page thread would not fail the test on its own. The assertion on the
        // last loaded URL is what catches a load that was made off the main looper.
        onPageThread(() -> bridge.loadNewUrl("file:///android_asset/index.html#orders"));
        assertEquals("file:///android_asset/index.html#orders", shadowOf(main).getLastLoadedUrl());
        onPageThread(() -> bridge.getRequestData());
        assertEquals("javascript:getRequestData('{}', false)", shadowOf(main).getLastLoadedUrl());
        onPageThread(() -> screenBridge.loadNewUrl("file:///android_asset/index.html#tip"));
        assertEquals("file:///android_asset/index.html#tip", shadowOf(screen).getLastLoadedUrl());
        onPageThread(() -> screenBridge.getRequestData());
        assertEquals("javascript:getRequestData('{}', false)", shadowOf(screen).getLastLoadedUrl());
    }

    private WebView mainThreadOnlyWebView() {
        // loadUrl throws unless the current looper is the main looper, just as a real WebView
        // refuses calls from other threads.
        return new WebView(activity) {
            @Override
            public void loadUrl(String url) {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    throw new IllegalStateException("WebView called on " + Thread.currentThread().getName());
                }
                super.loadUrl(url);
            }
        };
    }

    private static void onPageThread(Runnable call) throws InterruptedException {
        Thread page = new Thread(call, "JavaBridge");
        page.start();
        // join waits until the call returns. Idling the main looper afterwards runs whatever the
        // call posted, so the load is done before the assert.
        page.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sendInviteEmailStartsDialViewOrSend() {
        // The intent depends on the scheme: tel gives ACTION_DIAL, https gives ACTION_VIEW, and
        // mailto gives ACTION_SEND with the address in EXTRA_EMAIL. getNextStartedActivity returns
        // the started intents in order.
        bridge.sendInviteEmail("tel:5551234");
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        bridge.sendInviteEmail("https://example.com/invite");
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        bridge.sendInviteEmail("mailto:friend@example.com");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"friend@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void showToastAndLoadNewUrl() {
        bridge.showToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // loadNewUrl loads the given URL into the main WebView as it is.
        bridge.loadNewUrl("file:///android_asset/index.html#orders");
        assertEquals("file:///android_asset/index.html#orders", shadowOf(activity.webView).getLastLoadedUrl());
    }
}
